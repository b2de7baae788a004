/*
 * Runs a Bekesy-style tracking audiometry as a headphone calibration, then turns the tracked curve
 * into per-frequency reference zeros and stores them. onCreate sets static start values on
 * AudiometriaBekesyego, configures the inherited audiometria for a single curve without masking
 * noise, and restores rodzajWspKalib and the question flag from saved state or arguments. After
 * every audiometry update, the first drop below -20 dB asks the user whether they hear the
 * modulated signal or the noise. When saving, konwertujWynikiNaWspKalib takes the median of the
 * samples in an octave band around each calibration frequency. A complete set is written by the
 * ZapisWspKalib background task; otherwise an error dialog is shown.
 */
package mobile.prinovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import prinovia.AudiogramBekesyego;
import prinovia.klient.AudiometriaBekesyego;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import mobile.prinovia.baza.BazaDanychSerwer;

/**
 * Fragment umożliwiający wykonanie kalibracji.
 */
public class KalibracjaBekesyegoFragment extends AudiometriaBekesyegoFragment {

    /** Klucze używane do przechowywania w stanie instancji. */
    protected final static String RODZAJWSPKALIB = "rodzajWspKalib";
    /**
     * Both keys serve the arguments bundle and the saved instance state, so onCreate can read them
     * from either one.
     */
    protected final static String BYLAINFORMACJAOSYGNALETESTOWYM = "bylaInformacjaOSygnaleTestowym";

    /** Rodzaj współczynników kalibracji. */
    protected int rodzajWspKalib = -1;
    /** Czy już zapytano użytkownika o słyszalność sygnału modulowanego. */
    protected boolean bylaInformacjaOSygnaleTestowym = false;


    /**
     * Ustala argumenty tego fragmentu.
     */
    public BadanieFragment ustalArgumenty(int rodzajWspKalib) {
        // Existing arguments are reused so that keys already set by other code are kept.
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = new Bundle();
        // Remaps the kind: 3 becomes 0, and 2 and 4 become 1; any other value is stored as given.
        // The results 0 and 1 match none of the later checks, so the order of the three tests does
        // not matter.
        if (rodzajWspKalib == 3)
            rodzajWspKalib = 0;
        if (rodzajWspKalib == 2)
            rodzajWspKalib = 1;
        if (rodzajWspKalib == 4)
            rodzajWspKalib = 1;
        bundle.putInt(KalibracjaBekesyegoFragment.RODZAJWSPKALIB, rodzajWspKalib);
        setArguments(bundle);
        // Returns this fragment so that the call can be chained after the constructor.
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are static, so the new values stay in force for every later user of
        // AudiometriaBekesyego in the process.
        AudiometriaBekesyego.NATPOCZ = 10;
        AudiometriaBekesyego.CZESTPOCZ = 125;
        AudiometriaBekesyego.CZESTKON = 16000;

        // audiometria - ustawienia
        audiometria.ustalSkaleY(false);
        audiometria.ustalTytul(getString(R.string.etykietaKalibracja));
        audiometria.ustalOpis(null, null);
        audiometria.ustalLiczbeKrzywych(1);
        audiometria.ustalSzumMaskujacy(false);
        generatorDzwieku.ustalTypRetspl(prinovia.klient.GeneratorDzwieku.TypRetspl.ZERO);

        // odczyt stanu fragmentu
        Bundle stan;
        // Saved state wins over the arguments, so a recreated fragment keeps its question flag.
        // With neither bundle, rodzajWspKalib stays -1. Bundle.getInt returns 0 for a missing key.
        if (savedInstanceState != null)
            stan = savedInstanceState;
        else
            stan = getArguments();
        if (stan != null) {
            rodzajWspKalib = stan.getInt(KalibracjaBekesyegoFragment.RODZAJWSPKALIB);
            bylaInformacjaOSygnaleTestowym = stan.getBoolean(KalibracjaBekesyegoFragment.BYLAINFORMACJAOSYGNALETESTOWYM, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        widok = super.onCreateView(inflater, container, savedInstanceState);
        // ustalenie widoczności przycisków i innych elementów
        przyciskNastKrzywa.setVisibility(View.GONE);
        badanaStrona.setVisibility(View.GONE);
        return widok;
    }

    /**
     * Zapisuje informacje na temat stanu bieżącego fragmentu.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KalibracjaBekesyegoFragment.RODZAJWSPKALIB, rodzajWspKalib);
        outState.putBoolean(KalibracjaBekesyegoFragment.BYLAINFORMACJAOSYGNALETESTOWYM, bylaInformacjaOSygnaleTestowym);
        super.onSaveInstanceState(outState);
    }

    /**
     * Uruchamia fragment na nowo (od nowa wykonuje kalibrację).
     */
    @Override
    public void restart() {
        // Clears the flag so that a fresh run asks about the modulated signal again.
        bylaInformacjaOSygnaleTestowym = false;
        super.restart();
    }

    /**
     * Uaktualnia przyciski.
     */
    @Override
    protected void uaktualnijPrzyciski() {
        super.uaktualnijPrzyciski();
        // Whatever the superclass decided, start/stop stays enabled. The null check covers calls
        // made before the view exists.
        if (przyciskStartStop != null) // przycisk startu/stopu jest zawsze dostępny
            przyciskStartStop.setEnabled(true);
    }

    /**
     * Wywoływane gdy audiometria zgłasza uaktualnienie.
     */
    @Override
    public void uaktualniono(Object nadawca) {
        super.uaktualniono(nadawca);
        // Runs on every update, so the -20 dB check follows the level as it changes.
        sprawdzCzyJestSlyszalnySygnalModulowany();
    }

    /**
     * Sprawdza czy jest słyszalny sygnał modulowany - pyta o słyszalność sygnału testowego oraz szumu.
     */
    public void sprawdzCzyJestSlyszalnySygnalModulowany() {
        // The flag is set before posting, so later updates cannot queue a second dialog. Example:
        // -15 dB does nothing; the first value of -25 dB shows the dialog once; after that no
        // dialog appears until restart clears the flag. The dialog work is posted through uchwytUI
        // rather than done inline.
        if (!bylaInformacjaOSygnaleTestowym && audiometria.podajAktIntensywnosc() < -20) { // nastąpiło zmniejszenie sygnału poniżej -20 dB
            bylaInformacjaOSygnaleTestowym = true; // by pytać tylko wtedy, gdy pierwszy raz nastąpi zmniejszenie intensywności
            uchwytUI.post(new Runnable() {
                @Override
                public void run() {
                    podniesPrzyciskSlysze();
                    // zapytaj o słyszalność sygnału modulowanego
                    OknoDialogoweSprawdzCzyJestSlyszalnySygnalModulowany odscjssm = new OknoDialogoweSprawdzCzyJestSlyszalnySygnalModulowany();
                    // The dialog's buttons cast getTargetFragment back to this class, so this call
                    // is what lets them reach audiometria.
                    odscjssm.setTargetFragment(KalibracjaBekesyegoFragment.this, 0); // określ fragment docelowy (w ten sposób będzie można pobrać referencję do niego)
                    odscjssm.show(getFragmentManager(), null);
                }
            });
        }
    }

    /**
     * Podaje medianę ze zbioru wartości.
     * @param tab Tablica ze zbiorem wartości.
     */
    public static Double podajMediane(ArrayList<Double> tab) {
        // Sorts the caller's list in place. An empty list gives NaN. Example: [3, 1, 2] sorts to
        // [1, 2, 3]; the size is odd, so index 1 gives 2. [4, 1, 3, 2] sorts to [1, 2, 3, 4]; the
        // size is even, so (2 + 3) / 2 = 2.5.
        Collections.sort(tab);
        if (tab.size() == 0)
            return Double.NaN;
        else if (tab.size() % 2 == 0)
            return (tab.get(tab.size() / 2 - 1) + tab.get(tab.size() / 2)) / 2.0;
        else
            return tab.get((tab.size() - 1) / 2);
    }

    /**
     * Konwertuje wyniki kalibracji do postaci współczynników kalibracji.
     * Zwraca null, gdy dla którejś z częstotliwości brak danych.
     */
    public WspKalibMobile konwertujWynikiNaWspKalib() {
        WspKalibMobile wspKalib = new WspKalibMobile();
        // The new set gets id 0; rodzajWsp is the kind remapped in ustalArgumenty.
        wspKalib.id = 0;
        wspKalib.rodzajWsp = rodzajWspKalib;
        // The shared constant array is cloned so that this set never changes it; zeroRef gets one
        // slot per calibration frequency.
        wspKalib.czest = WspKalibMobile.CZESTKALIBWIELOCZESTOTLIWOSCIOWEJ.clone();
        wspKalib.zeroRef = new double[wspKalib.czest.length];
        boolean ok = true;
        AudiogramBekesyego.Dane dane = audiometria.podajDane();
        // Only the first curve, index 0, is used.
        if ((dane != null) && (dane.czestotliwosci != null) && (dane.czestotliwosci[0] != null)) {
            for (int i = 0; i < wspKalib.czest.length; i++) {
                ArrayList<Double> wsp = new ArrayList<Double>();
                for (int j = 0; j < dane.czestotliwosci[0].length; j++) {
                    // pasmo oktawowe wokół częstotliwości kalibracji
                    double granicaDolna = Math.pow(2, (Math.log(wspKalib.czest[i]) / Math.log(2)) - 0.5);
                    double granicaGorna = Math.pow(2, (Math.log(wspKalib.czest[i]) / Math.log(2)) + 0.5);
                    if ((granicaDolna < dane.czestotliwosci[0][j]) && (dane.czestotliwosci[0][j] <= granicaGorna)) {
                        // Collects the curve level measured at that sample's frequency.
                        wsp.add(dane.krzywa[0][j]);
                    }
                }
                // A band with no samples yields NaN through podajMediane.
                wspKalib.zeroRef[i] = podajMediane(wsp);
                // ok latches to false at the first NaN, yet the loop still computes every
                // remaining frequency.
                if (ok && !Double.isNaN(wspKalib.zeroRef[i]))
                    ok = true;
                else
                    ok = false;
            }
            // The whole audiogram data is also kept in text form through its toString.
            wspKalib.daneSurowe = dane.toString();
        } else
            ok = false;
        // A single empty band, or no first curve at all, discards the whole set.
        if (!ok)
            wspKalib = null;
        return wspKalib;
    }

    /**
     * Zapisuje wyniki kalibracji.
     */
    @Override
    public void zapiszWyniki() {
        WspKalibMobile wspKalib = konwertujWynikiNaWspKalib();
        if (wspKalib != null) {
            // The toast appears before the save task starts, not after it succeeds.
            Toast.makeText(getActivity(), getString(R.string.etykietaKalibracjaZakonczona), Toast.LENGTH_SHORT).show();
            // The task also receives the background-noise parameters read from rejestratorSzumu.
            new ZapisWspKalib((BadanieSluchu)getActivity(), wspKalib, rejestratorSzumu.podajParamSzumu()).ustalMoznaAnulowac(false).uruchom();
        } else { // nastąpiły jakieś błędy
            // No navigation happens here, so the user stays on the calibration fragment.
            OknoDialogoweNiepoprawnaKalibracjaFragment odonkf = new OknoDialogoweNiepoprawnaKalibracjaFragment();
            odonkf.show(getFragmentManager(), null);
        }
    }

    /**
     * Klasa okna dialogowego prezentującego informację o wykonaniu kalibracji.
     */
    public static class OknoDialogoweInformacjiOKalibracjiFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // utwórz okno dialogowe
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            // ustaw parametry
            adb.setMessage(R.string.etykietaOpisWykonaniaKalibracji);
            // OK has no listener and only dismisses the dialog; only a cancel, such as the back
            // key, reaches onCancel and pops the back stack.
            adb.setPositiveButton(R.string.przyciskOk, null);
            AlertDialog ad = adb.create();
            ad.setInverseBackgroundForced(true);
            ad.setCanceledOnTouchOutside(false); // by okno nie mogło być zamknięte dotknięciem nie na przyciskach
            // zwróć okno dialogowe
            return ad;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // anulowanie okna wraca do poprzedniego fragmentu
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Klasa okna dialogowego wyświetlanego gdy kalibracja jest niepoprawna.
     */
    public static class OknoDialogoweNiepoprawnaKalibracjaFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // utwórz okno dialogowe
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            // ustaw parametry
            adb.setMessage(R.string.etykietaNiepoprawnaKalibracja);
            adb.setPositiveButton(R.string.przyciskOk, null);
            AlertDialog ad = adb.create();
            ad.setInverseBackgroundForced(true);
            ad.setCanceledOnTouchOutside(false); // by okno nie mogło być zamknięte dotknięciem nie na przyciskach
            // zwróć okno dialogowe
            return ad;
        }

    }

    /**
     * Klasa okna dialogowego zapytującego o słyszalność sygnału oraz szumu.
     */
    public static class OknoDialogoweSprawdzCzyJestSlyszalnySygnalModulowany extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // utwórz okno dialogowe
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            // ustaw parametry
            adb.setMessage(R.string.sygnalModulowanyZapytanie);
            adb.setPositiveButton(R.string.przyciskSlyszeSygnalModulowany, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // wybrano słyszalność sygnału
                    KalibracjaBekesyegoFragment kbf = (KalibracjaBekesyegoFragment)getTargetFragment();
                    // Hearing the modulated signal continues the current run.
                    kbf.audiometria.start(); // wznów pracę audiometru
                }
            });
            adb.setNegativeButton(R.string.przyciskSlyszeSzum, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // wybrano słyszalność szumu
                    KalibracjaBekesyegoFragment kbf = (KalibracjaBekesyegoFragment)getTargetFragment();
                    // Hearing noise restarts the audiometer's run, not the fragment; the question
                    // flag stays set.
                    kbf.audiometria.restart(); // uruchom ponownie audiometr
                }
            });
            AlertDialog ad = adb.create();
            ad.setInverseBackgroundForced(true);
            ad.setCanceledOnTouchOutside(false); // by okno nie mogło być zamknięte dotknięciem nie na przyciskach
            // zwróć okno dialogowe
            return ad;
        }

    }

    /**
     * Klasa pomocnicza - zadanie zapisu współczynników kalibracji.
     */
    public static class ZapisWspKalib extends BadanieSluchu.ZadanieWTle {

        /** Wynik operacji. */
        protected Boolean wynik = null;
        /** ID zapisanej kalibracji. */
        protected int idZapisanejKalib = 0;
        /** Współczynniki kalibracji do zapisu. */
        protected WspKalibMobile wspKalib = null;
        /** Parametry szumu do zapisu. */
        protected RejestratorSzumu.ParamSzumu paramSzumu = null;

        /**
         * Konstruktor.
         * @param context Kontekst uruchamiający zadanie.
         */
        public ZapisWspKalib(Context context, WspKalibMobile wspKalib, RejestratorSzumu.ParamSzumu paramSzumu) {
            super(context);
            this.wspKalib = wspKalib;
            this.paramSzumu = paramSzumu;
        }

        /**
         * Zapis współczynników kalibracji.
         */
        @Override
        public boolean wykonajWTle() throws IOException {
            // Without APLIKACJAPRO, the coefficients and the background noise are first written
            // through two separate BazaDanychSerwer instances. In both cases the set is then saved
            // locally with zapisz. An IOException from any step leaves this method before true is
            // returned.
            if (!BadanieSluchu.APLIKACJAPRO) {
                // zapisz współczynniki kalibracji
                BazaDanychSerwer bds = new BazaDanychSerwer(context);
                bds.zapiszWspKalib(wspKalib);
                // zapisz szum tła
                bds = new BazaDanychSerwer(context);
                bds.zapiszSzumTlaBezKontroliBledu(wspKalib.id, null, paramSzumu);
            }
            wspKalib.zapisz(context);
            return true;
        }

        /**
         * Metoda wywoływana w wątku UI w razie pomyślnego zakończenia zadania.
         */
        @Override
        public void zakonczZSukcesem() {
            // wróć do fragmentu wyboru słuchawek
            BadanieSluchu.badanieSluchu.zamienFragment(new WyborSluchawekFragment(), true);
            // wykonaj pomiar audiometryczny
            AudiometriaTonalnaFragment atf = new AudiometriaTonalnaFragment();
            // Mirrors the measurement branch of the headphone-choice screen, but with the freshly
            // computed coefficients. The headphone-choice fragment is swapped in first with true,
            // then audiometry with false. The static BadanieSluchu.badanieSluchu is used in place
            // of the task's context.
            atf.ustalArgumenty(wspKalib);
            BadanieSluchu.badanieSluchu.zamienFragment(atf, false);
            AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment odoatf = new AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment();
            odoatf.setTargetFragment(atf, 0);
            // The dialog's target is the new audiometry fragment; it is shown through the
            // activity's support fragment manager.
            odoatf.show(BadanieSluchu.badanieSluchu.getSupportFragmentManager(), null);
        }

    }


}
