package prinovia;

/**
 * Source of masker signal fragments for the sound generator. A fragment is indexed
 * [channel][sample] with amplitudes in -1..1.
 */
public abstract class GeneratorMaskera {

    public abstract boolean czyDostepnyFragmentMaskera();

    public abstract double[][] podajFragmentSygnaluMaskera();

    public abstract PoziomMaskera podajPoziomMaskera();

    /**
     * Level of the loudest sample in dB relative to full scale (amplitude 1 gives 0 dB, 0.1 gives
     * -20 dB).
     */
    public static double obliczMaksymalneNatezenie(double[][] sygnal) {
        double max = 0;
        for (double[] kanal : sygnal)
            for (double probka : kanal)
                max = Math.max(max, Math.abs(probka));
        return 20 * Math.log10(max);
    }
}
