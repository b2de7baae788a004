/*
 * Runs a manual pure-tone hearing test screen, and saves its results in a background task.
 * onCreate configures the AudiometriaTonalna controller, loading its default frequencies from
 * settings and its masking noise from preferences and the calibration kind. It restores saved data
 * and the hint state from saved state or arguments. Each click changes intensity, frequency or
 * side, or confirms a threshold. After that click the tone is restarted, or the test is stopped
 * and saved once a threshold is set and the controller reports the test finished. Saving runs in
 * ZapisDanychAudiometriiTonalnej, which stores the results, reloads them and then opens the
 * results screen or pops the whole back stack. The nested dialog shows the procedure first and
 * starts the test on OK.
 */
package mobile.prinovia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import prinovia.AudiogramTonalny;
import prinovia.PodsluchAudiogramu;
import prinovia.klient.AudiometriaTonalna;
import prinovia.klient.PodsluchRejestratoraDzwieku;

import java.io.IOException;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.ustawienia.CzestBadania;

/**
 * Prowadzi audiometrię tonalną
 */
public class AudiometriaTonalnaFragment extends BadanieFragment
    implements View.OnClickListener, PodsluchAudiogramu, PodsluchRejestratoraDzwieku {

    /** Nazwa dla danych audiometrii zapisanych w Bundle */
	public static final String AUDIOMETRIA_DANE = "audiometria.dane";
    /**
     * Klucz pomiaru czasu badania
     */
    public static final String AUDIOMETRIA_POMIARCZASUBADANIA = "audiometria.pomiarCzasuBadania";
    /**
     * Nazwa dla stanu wyświetlania podpowiedzi zapisanego w Bundle
     */
    public static final String STANWYSWIETLENIAPODPOWIEDZI = "stanWyswietleniaPodpowiedzi";


	/** Badanie z jego wynikami */
	protected AudiometriaTonalna audiometria;

	/**
	 * Views found in onCreateView; until then they are null, which uaktualnijPrzyciski checks for.
	 */
	protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
	protected RadioButton przyciskStrPrawa;
	protected RadioButton przyciskStrLewa;
	protected Button przyciskSlysze;
	protected Button przyciskNieSlysze;
	protected Button przyciskNaGranicySlyszenia;
	protected Button przyciskPoprzedni;
	protected Button przyciskNastepny;
	/**
	 * Przełącza wyświetlanie bieżących wyników badania w panelu.
	 */
	protected MenuItem menuPokazUkryjWynikiBadan;


	protected View widok;
	
	protected Handler uchwytUI = new Handler();

	/**
     * Zapisuje numer podpowiedzi o sposobie zachowania się użytkownika w procedurze audiometrii:
     *   0 - oczekiwanie na "Slysze"
     *   1 - oczekiwanie na "Nie slysze"
     *   2 - oczekiwanie na "Slysze"
     *   3 - oczekiwanie na "Nie slysze"
     *   po "Nie slysze" w stanie 3 wyświetla podpowiedz i wraca do stanu 2
     *   5 - nie wyświetla podpowiedzi odtąd
	 */
	protected int stanWyswietleniaPodpowiedzi = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// audiometria musi byc w onCreate(), poniewaz korzystaja z niej inne obiekty
		// i moga to robic np. w onCreateView()
		audiometria = new AudiometriaTonalna(generatorDzwieku);
        // Default test frequencies come from the frequencies currently selected in settings.
        audiometria.ustalDomyslneCzestBadania(CzestBadania.wczytajCzestWybrane(getActivity())); // wczytaj bieżace wybrane czestotliwosci
		audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
		audiometria.ustalOpis(
				wspKalib.podajOpis(getActivity(), false),
				wspKalib.podajOpis(getActivity(), true)
		);
		audiometria.ustalRysowanieSeparatoraWykresow(false);
		audiometria.dodajPodsluchAudiogramu(this); // nasluchuje poczatek badania
		// wlacza wczesniejszy stan programu (zapisany stan lub argumenty fragmentu)
		AudiometriaTonalna.DaneZKontrolaBadania dane = new AudiometriaTonalna.DaneZKontrolaBadania();
		// Saved instance state is preferred over fragment arguments; without either, the empty
		// data and hint state 0 are kept.
		Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (bundle != null) {
            dane = AudiometriaTonalna.DaneZKontrolaBadania.Parsuj(bundle.getString(AUDIOMETRIA_DANE));
            stanWyswietleniaPodpowiedzi = bundle.getInt(STANWYSWIETLENIAPODPOWIEDZI, 0);
       }
		// Data are prepared before the font limit and masking noise are set, matching the order of
		// the calls here.
		audiometria.przygotuj(dane);
		audiometria.ustalMaxRozmiarCzcionki(22.0F*getResources().getDisplayMetrics().scaledDensity);
		// uwzglednij ustawienia aplikacji
		boolean wylSzumMaskujacy = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.wlasciwosciWylSzumMaskujacy), false);
		// The conditional applies to the whole disjunction, so masking noise is on only when the
		// preference does not disable it and rodzajWsp is neither 1 nor 4; e.g. preference false
		// and rodzajWsp 2 gives true.
		audiometria.ustalSzumMaskujacy(wylSzumMaskujacy || (wspKalib.rodzajWsp == 1) ||
				  (wspKalib.rodzajWsp == 4) ||(wspKalib.rodzajWsp == 4) ? false: true);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		widok = inflater.inflate(R.layout.audiometria_tonalna, container, false);
		
		// ustalenie orientacji ekranu
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		panelAudiometriiTonalnej = (PanelAudiometriiTonalnej) widok.findViewById(R.id.panelAudiometriiTonalnej);

		przyciskStrPrawa = (RadioButton) widok.findViewById(R.id.przyciskStrPrawa);
		przyciskStrPrawa.setOnClickListener(this);

		przyciskStrLewa = (RadioButton) widok.findViewById(R.id.przyciskStrLewa);
		przyciskStrLewa.setOnClickListener(this);

		przyciskSlysze = (Button) widok.findViewById(R.id.przyciskSlysze);
		przyciskSlysze.setOnClickListener(this);
		
		przyciskNieSlysze = (Button) widok.findViewById(R.id.przyciskNieSlysze);
		przyciskNieSlysze.setOnClickListener(this);

		przyciskNaGranicySlyszenia = (Button) widok.findViewById(R.id.przyciskNaGranicySlyszenia);
		przyciskNaGranicySlyszenia.setOnClickListener(this);

		przyciskPoprzedni = (Button) widok.findViewById(R.id.przyciskPoprzedni);
		przyciskPoprzedni.setOnClickListener(this);

		przyciskNastepny = (Button) widok.findViewById(R.id.przyciskNastepny);
		przyciskNastepny.setOnClickListener(this);

		// polaczenie obiektow interfejsu z kontrolerem
		panelAudiometriiTonalnej.ustalAudiometrie(audiometria);
		
		return widok;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_akcji_audiometria, menu);
        // Kept so onOptionsItemSelected can swap this item's icon and title.
        menuPokazUkryjWynikiBadan = menu.findItem(R.id.menuPokazUkryjWynikiBadan);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wynik = true;
        if (item.getItemId() == R.id.menuPokazUkryjWynikiBadan) {
            // Flips result hiding. The icon and title then name the opposite action, so while
            // results are hidden the item offers to show them.
            audiometria.ustalUkrywanieWynikow(!audiometria.podajUkrywanieWynikow());
            menuPokazUkryjWynikiBadan.setIcon(audiometria.podajUkrywanieWynikow() ? R.drawable.ic_visibility_white_24dp: R.drawable.ic_visibility_off_white_24dp);
            menuPokazUkryjWynikiBadan.setTitle(getString(
                    audiometria.podajUkrywanieWynikow() ? R.string.menuPokazWynikiBadan: R.string.menuUkryjWynikiBadan));
        } else wynik = super.onOptionsItemSelected(item);
        return wynik;
    }

	@Override
	public void rozpocznijBadanie() {
		audiometria.start();
		super.rozpocznijBadanie();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		uaktualnijPrzyciski();
	}

    /**
     * Side button labels are set again from resources on every resume, before the base class
     * resumes.
     */
    @Override
    public void onResume() {
        // ponowne ustawienie etykiet przyciskow wyboru strony
        przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
        przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
        super.onResume();
    }

    @Override
	public void wstrzymajBadanie() {
		audiometria.stop();
		super.wstrzymajBadanie();
	}

	@Override
	public void onStop() {
		// Stops the test on every stop of the fragment, on the calling thread, whether or not a
		// tone is playing.
		wstrzymajBadanie();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (audiometria.podajDane() != null) // jezeli nie wykonywano badania, nie ma danych
			outState.putString(AUDIOMETRIA_DANE, audiometria.podajDane().toString());
		// Hint state is always saved, so hints stay off across recreation once they are disabled.
		outState.putInt(STANWYSWIETLENIAPODPOWIEDZI, stanWyswietleniaPodpowiedzi);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Obsługuje zdarzenia przycisków Na granicy słyszalności, Słysze, Nie słychać,
	 * zmiany częstotliwości i strony
	 */
	public void onClick(View v) {
		// Completion is checked only after a click that set a threshold. Otherwise, including
		// after frequency or side changes, the controller is started again.
		boolean ustalonoProg = false;
		// The argument is true for Nie słyszę, the same value the volume-up key passes in
		// onKeyDown.
		if ((przyciskSlysze == v) || (przyciskNieSlysze == v))
			ustalonoProg = audiometria.zmienIntensywnoscDzwieku(v == przyciskNieSlysze);
		else if (przyciskNaGranicySlyszenia == v) {
			audiometria.zatwierdzProg(); // zajmie pozniej sie kontrola badania
			ustalonoProg = true;
		} else if ((przyciskNastepny == v) || (przyciskPoprzedni == v))
			audiometria.zmienCzestotliwosc(v == przyciskNastepny);
		else if ((przyciskStrPrawa == v) || (przyciskStrLewa == v)) {
			// The side comes from the right button's checked state after the click: checked passes
			// true, otherwise false.
			audiometria.zmienStrone(przyciskStrPrawa.isChecked());
		}
		// kontroluje czy nie nalezy przerwac badania i je zapisac
		if (ustalonoProg && audiometria.czyBadanieZakonczone()) {
			// przerywaj badanie
			audiometria.stop();
			// Stops the tone before saving so the background save works on a stopped test.
			zapiszWyniki();
		} else // kontynuuj badanie
			audiometria.start();
		// Czy powinienem wyświetlić wiadomość pomocnicza
		if (czyWyswietlicPomoc(v))
			 Toast.makeText(getActivity(), getString(R.string.etykietaPodpowiedz), Toast.LENGTH_LONG).show();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mute stops the test and is reported unhandled. Volume keys change intensity like the two
        // answer buttons and are consumed, but the returned threshold flag is not used here.
        boolean obsluzono = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            audiometria.stop();
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // klawisz glosnosci zmienia intensywnosc dzwieku badania
            audiometria.zmienIntensywnoscDzwieku(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            obsluzono = true;
        }
        return obsluzono;
    }

	/**
	 * Walks the hint state on each click: Słyszę moves 0→1 and 2→3, and Nie słyszę moves 1→2 and
	 * 3→4. Reaching 4 shows the hint and drops back to 2. Any other button sets 5, which no answer
	 * button changes again. A press out of turn leaves the state unchanged. Example: Słyszę, Nie
	 * słyszę, Słyszę, Nie słyszę gives states 1, 2, 3, 4, so the hint shows on the fourth click.
	 * It then shows again after each further Słyszę/Nie słyszę pair.
	 */
	public boolean czyWyswietlicPomoc(View v) {
        boolean wyswietlic = true;
        if (przyciskSlysze == v) {
            if ((stanWyswietleniaPodpowiedzi == 0) || (stanWyswietleniaPodpowiedzi == 2)) stanWyswietleniaPodpowiedzi++;
        } else if (przyciskNieSlysze == v) {
            if ((stanWyswietleniaPodpowiedzi == 1) || (stanWyswietleniaPodpowiedzi == 3)) stanWyswietleniaPodpowiedzi++;
        } else stanWyswietleniaPodpowiedzi = 5;
        if (stanWyswietleniaPodpowiedzi == 4)
            // wyswietl podpowiedz
            stanWyswietleniaPodpowiedzi = 2;
        else
            // nie wyswietlac
            wyswietlic = false;
        return wyswietlic;
    }

    /**
     * Uaktualnia przyciski po zmianie stanu badania
     */
	public void uaktualnijPrzyciski() {
		// Side 0 checks the right button and side 1 the left; any other value leaves both
		// unchecked.
		if (przyciskStrPrawa != null)
			przyciskStrPrawa.setChecked(audiometria.podajAktStrone() == 0);
		if (przyciskStrLewa != null)
			przyciskStrLewa.setChecked(audiometria.podajAktStrone() == 1);
	}

	public void zmienionoWidmo(Object nadawca) {}
	public void zmienionoKrzywaProgowa(Object nadawca, int ind, int strona) {}
	public void zmienionoPoziomWyrownaniaGlosnosci(Object nadawca, int ind) {}
	public void zmienionoKrzywaZrozMowy(Object nadawca, int ind, int strona) {}
	/**
	 * Completion is handled in onClick, so this notification does nothing here.
	 */
	public void zakonczonoBadanie(Object nadawca) {}

	/**
	 * Runs directly on the notifying thread; nothing is posted through uchwytUI.
	 */
	public void uaktualniono(Object nadawca) { // zmieniono wskaznik w panelu
		uaktualnijPrzyciski();
		if (panelAudiometriiTonalnej != null) panelAudiometriiTonalnej.invalidate();

	}

    /**
     * Zapisuje wyniki badania
     */
	public void zapiszWyniki() {
        // The hosting activity must be a BadanieSluchu, because the cast fails otherwise. The save
        // task is built so that it cannot be cancelled.
        Toast.makeText(getActivity(), getString(R.string.etykietaBadanieZakonczone), Toast.LENGTH_SHORT).show();
        (new ZapisDanychAudiometriiTonalnej((BadanieSluchu)getActivity(), audiometria.podajDane(), wspKalib, rejestratorSzumu.podajParamSzumu())
                .ustalMoznaAnulowac(false)).uruchom();
	}

	/**
	 * Pokazuje okno dialogowe informacji o audiometrii tonalnej
	 */
	public static class OknoDialogoweInformacjiOAudiometriiTonalnejFragment extends DialogFragment {

    	/**
    	 * The fragment that shows this dialog must set an AudiometriaTonalnaFragment as its target
    	 * fragment, because OK casts it and starts the test on it.
    	 */
    	@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// przed rozpoczeciem badania jakas informacja o procedurze
    		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(R.string.etykietaOpisWykonaniaAudiometriiTonalnej);
			adb.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// determinuj fragment wywolujacy to okno
					AudiometriaTonalnaFragment atf = (AudiometriaTonalnaFragment) getTargetFragment();
					// rozpocznij badanie
					atf.rozpocznijBadanie();
				}
   			});
			AlertDialog ad = adb.create();
			// Touching outside is blocked, so the dialog can be dismissed only with OK or by
			// cancelling, which pops the back stack.
			ad.setInverseBackgroundForced(true);
			// zapobiegaj zamknieciu okna dotknieciem poza nim
			ad.setCanceledOnTouchOutside(false);
			return ad;
    	}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling leaves the test screen by popping the top back-stack entry instead of
			// starting the test.
			getFragmentManager().popBackStack();
		}
    }

	/**
	 * Background task that stores the test, reloads all results and then chooses the next screen
	 * from the outcome of that reload.
	 */
	public static class ZapisDanychAudiometriiTonalnej extends BadanieSluchu.ZadanieWTle {

		/**
		 * Filled during the reload in wykonajWTle and passed to the results screen on success.
		 */
		protected PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
		protected AudiogramTonalny.Dane dane = null;
		protected WspKalibMobile wspKalib = null;
		protected RejestratorSzumu.ParamSzumu paramSzumu = null;
		/**
		 * Set when the reload fails; zakonczZSukcesem then returns to the start instead of showing
		 * results.
		 */
		protected boolean powrotDoPoczatku = false;

		public ZapisDanychAudiometriiTonalnej(Context context, AudiogramTonalny.Dane dane, WspKalibMobile wspKalib, RejestratorSzumu.ParamSzumu paramSzumu) {
			super(context);
			this.dane = dane;
			this.wspKalib = wspKalib;
			this.paramSzumu = paramSzumu;
		}

		/**
		 * An exception from saving the test or the noise propagates to the caller. Only a reload
		 * failure is caught, and it is turned into powrotDoPoczatku. Background noise is saved
		 * only outside the pro build, using the new test id.
		 */
		@Override
		public boolean wykonajWTle() throws IOException {
			// Zapisz dane audiometrii tonalnej
			Integer idBadania = Repozytorium.zapiszDaneAudiometriiTonalnej(context, wspKalib, dane);
			// Zapisz Szum tla
			if (!BadanieSluchu.APLIKACJAPRO) (new BazaDanychSerwer(context)).zapiszSzumTlaBezKontroliBledu(null, idBadania, paramSzumu);
			try { // wczytaj najnowsze dane z bazy danych, co jednoczesnie testuje poprawnosc bazy
				Repozytorium.wczytajBadania(context, wynikiBadan);
			} catch (Exception ex) {
				powrotDoPoczatku = true; // przejdz do startowej aktywnosci, poniewaz nie udalo sie wczytac danych z bazy
			}
			return true; // wykonanie udane, jezeli nie bylo wyjatku
		}

		@Override
		public void zakonczZSukcesem() {
			// On a successful reload the results fragment replaces the current one at once.
			// Otherwise the whole back stack is popped inclusively, back to the start.
			if (!powrotDoPoczatku) {
				PrzegladanieWynikowFragment pwf = new PrzegladanieWynikowFragment();
				pwf.ustalArgumenty(wynikiBadan, Boolean.TRUE);
				BadanieSluchu.badanieSluchu.zamienFragment(pwf, true /* teraz*/);
			} else // wroc do aktywnosci startowej
				BadanieSluchu.badanieSluchu.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

	}
}
