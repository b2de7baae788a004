package prinovia;

/**
 * Listener of an audiogram: told when its picture changed, when one of its curves changed, and
 * when its test ended. The sender is the audiogram itself.
 */
public interface PodsluchAudiogramu {

    public void uaktualniono(Object nadawca);

    public void zmienionoWidmo(Object nadawca);

    public void zmienionoKrzywaProgowa(Object nadawca, int ind, int strona);

    public void zmienionoPoziomWyrownaniaGlosnosci(Object nadawca, int ind);

    public void zmienionoKrzywaZrozMowy(Object nadawca, int ind, int strona);

    public void zakonczonoBadanie(Object nadawca);
}
