package prinovia;

/**
 * Level of the masker that GeneratorMaskera hands to the sound generator with each fragment; the
 * generator passes it on to its listeners.
 */
public class PoziomMaskera {
}
