package prinovia;

/**
 * Listener of an audiogram: told when its picture changed and when its test ended. The sender is
 * the audiogram itself.
 */
public interface PodsluchAudiogramu {

    public void uaktualniono(Object nadawca);

    public void zakonczonoBadanie(Object nadawca);
}
