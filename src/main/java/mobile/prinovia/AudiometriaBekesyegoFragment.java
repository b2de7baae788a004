/*
 * Runs a Békésy-style hearing test screen. onCreate builds the AudiometriaBekesyego controller and
 * registers this fragment as its listener. It prepares the controller from saved state, or else
 * from the fragment arguments. onCreateView then wires the drawing panel and the buttons to it.
 * Holding the Słyszę/Nie słyszę button sets the direction to -1, and releasing it sets it to 1.
 * The Start/Stop button pauses, saves or starts depending on the controller's state. Listener
 * callbacks are posted through uchwytUI, so button refreshes and panel redraws run on the
 * handler's thread.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import prinovia.AudiogramBekesyego;
import prinovia.PodsluchAudiogramu;
import prinovia.klient.AudiometriaBekesyego;

/**
 * Prowadzi audiometrię tonalną wg. procedury Békésyego
 */
public class AudiometriaBekesyegoFragment extends BadanieFragment
    implements View.OnClickListener, PodsluchAudiogramu, View.OnTouchListener {

    /** Nazwa dla danych audiometrii zapisanych w Bundle */
	protected static final String AUDIOMETRIA_DANE = "audiometria.dane";


	/** Badanie z jego wynikami */
	protected AudiometriaBekesyego audiometria;

	/**
	 * Draws the test from the controller it is given in onCreateView; null until the view exists,
	 * which is why later code checks for null.
	 */
	protected PanelAudiometriiBekesyego panelAudiometriiBekesyego;
	protected Button przyciskStartStop;
	protected Button przyciskRestartKrzywej;
	protected Button przyciskNastKrzywa;
	protected TextView badanaStrona;
	/**
	 * Press-and-hold button: its state is read in onTouch, not through clicks, and it is enabled
	 * only while a tone is playing.
	 */
	protected Button przyciskSlyszeNieslysze;

	protected View widok;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; uaktualniono and
	 * zakonczonoBadanie post their UI work through it.
	 */
	protected Handler uchwytUI = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// audiometria musi byc w onCreate(), poniewaz korzystaja z niej inne obiekty
		// i moga to robic np. w onCreateView()
		audiometria = new AudiometriaBekesyego(generatorDzwieku);
		audiometria.ustalTytul(getString(R.string.etykietaAudiometriaBekesyego));
		audiometria.ustalOpis(
				wspKalib.podajOpis(getActivity(), false),
				wspKalib.podajOpis(getActivity(), true)
		);
		audiometria.dodajPodsluchAudiogramu(this); // nasluchuje poczatek badania
		// wlacza wczesniejszy stan programu (zapisany stan lub argumenty fragmentu)
		AudiogramBekesyego.Dane dane = new AudiogramBekesyego.Dane();
		// Saved instance state takes precedence over fragment arguments; when both are null the
		// freshly created empty Dane is used.
		Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (bundle != null) dane = AudiogramBekesyego.Dane.Parsuj(bundle.getString(AUDIOMETRIA_DANE));
		// Caps the controller's font at 22 scaled pixels converted to pixels, e.g. 44 px on a
		// screen whose scaledDensity is 2.0.
		audiometria.ustalMaxRozmiarCzcionki(22.0F*getResources().getDisplayMetrics().scaledDensity);
		audiometria.przygotuj(dane);
	}
	
	/**
	 * The annotation allows the sensor-landscape constant, which needs API 9; the SDK check in the
	 * body falls back to fixed landscape on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		widok = inflater.inflate(R.layout.audiometria_bekesyego, container, false);
		
		// ustalenie orientacji ekranu
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		panelAudiometriiBekesyego = (PanelAudiometriiBekesyego) widok.findViewById(R.id.panelAudiometriiBekesyego);
		
		przyciskStartStop = (Button) widok.findViewById(R.id.przyciskStartStop);
		przyciskStartStop.setOnClickListener(this);
		
		przyciskRestartKrzywej = (Button) widok.findViewById(R.id.przyciskRestartKrzywej);
		przyciskRestartKrzywej.setOnClickListener(this);
		
		przyciskNastKrzywa = (Button) widok.findViewById(R.id.przyciskNastKrzywa);
		przyciskNastKrzywa.setOnClickListener(this);
		
		badanaStrona = (TextView) widok.findViewById(R.id.przetwarzanieRamka);
		
		przyciskSlyszeNieslysze = (Button) widok.findViewById(R.id.przyciskSlyszeNieslysze);
		// Uses a touch listener rather than a click listener, because both press and release
		// change the test direction.
		przyciskSlyszeNieslysze.setOnTouchListener(this);
		
		// polaczenie obiektow interfejsu z kontrolerem
		panelAudiometriiBekesyego.ustalAudiometrie(audiometria);
		
		return widok;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is written only once the controller has data, so a restore before any test has
		// run falls back to the fragment arguments.
		if (audiometria.podajDane() != null) // jezeli nie wykonywano badania, nie ma danych
			outState.putString(AUDIOMETRIA_DANE, audiometria.podajDane().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * @see BadanieFragment#rozpocznijBadanie()
	 */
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
	 * @see BadanieFragment#wstrzymajBadanie()
	 */
	@Override
	public void wstrzymajBadanie() {
		audiometria.stop();
		super.wstrzymajBadanie();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only a running playback is stopped; wstrzymajBadanie then runs on a new thread instead
		// of the thread calling onStop.
		if (audiometria.czyTrwaOdtwarzanie()) { // przerwij trwajace odtwarzanie w osobnym watku
			new Thread() {
			    public void run() {
			    	wstrzymajBadanie();
			    }
			}.start();
		}
	}

	/**
	 * Restartuje Badanie
	 */
	public void restart() {
		audiometria.restart();
	}

	/**
	 * Emuluje zwolnienie przycisku Słyszę/Nie słyszę
	 */
	protected void podniesPrzyciskSlysze() {
		// symuluj zwolnienie przycisku
		MotionEvent me = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0, 0, 0);
		// The synthetic ACTION_UP goes through onTouch, which sets direction 1 and restores the
		// label as a real release would; the event is then recycled because it came from obtain.
		przyciskSlyszeNieslysze.dispatchTouchEvent(me);
		me.recycle();
		// uaktualnij przyciski
		audiometria.stop();
		uaktualnijPrzyciski();
	}

	@Override
	protected void pokazOknoDialogoweMiernikaSzumu() {
		// Releases the held button and stops the test before the base class shows its dialog over
		// the screen.
		podniesPrzyciskSlysze();
		super.pokazOknoDialogoweMiernikaSzumu();
	}

	/**
	 * Derives every button state from the controller. Start/Stop shows text 3 while playing, the
	 * plain text for an empty current curve, and text 2 otherwise. It is disabled once the current
	 * curve is finished. Restart is disabled while playing. The side label is red for curve index
	 * 0 or 1 and blue from 2 on. Each view is checked for null because onStart can run before the
	 * views exist.
	 */
	protected void uaktualnijPrzyciski() {
		if (przyciskStartStop != null) {
			przyciskStartStop.setText(
					audiometria.czyTrwaOdtwarzanie() ? R.string.przyciskStartStop3:
					audiometria.czyAktKrzywaPusta() ? R.string.przyciskStartStop:
					R.string.przyciskStartStop2
			);
			przyciskStartStop.setEnabled(!audiometria.czyAktKrzywaZakonczona());
		}
		if (przyciskRestartKrzywej != null)
			przyciskRestartKrzywej.setEnabled(!audiometria.czyTrwaOdtwarzanie());
		if (badanaStrona != null) {
			badanaStrona.setText(
					(audiometria.podajAktKrzywa() < 2) ? R.string.etykietaBadanaStrona: R.string.etykietaBadanaStrona2
					);
			badanaStrona.setTextColor(
					(audiometria.podajAktKrzywa() < 2) ? Color.RED: Color.BLUE
					);
		}
		if (przyciskSlyszeNieslysze != null) {
			if (!audiometria.czyTrwaOdtwarzanie())
				przyciskSlyszeNieslysze.setSelected(false);
			przyciskSlyszeNieslysze.setEnabled(audiometria.czyTrwaOdtwarzanie());
		}
	}

	/**
     * Przycisk Start Stop 
     * Przycisk Restart krzywej
     * Przycisk Następna krzywa
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	public void onClick(View v) {
    	// Restart clears only the current curve and then starts the test again at once.
    	if (przyciskRestartKrzywej == v) {
    		audiometria.wyczyscKrzywa();
    		rozpocznijBadanie();
    	} else if (przyciskStartStop == v) {
    		// Three-way toggle: pause while playing, save when the whole test is finished, start
    		// otherwise.
    		if (audiometria.czyTrwaOdtwarzanie())
    			wstrzymajBadanie();
    		else if (audiometria.czyBadanieZakonczone())
    			zapiszWyniki();
    		else
    			rozpocznijBadanie();
    	} else if (przyciskNastKrzywa == v) {
    		audiometria.nastepnaKrzywa();
    	}
	}
    
    /**
     * Sygnalizuje podnoszenie lub zwolnienie przycisku Słyszę/Nie słyszę
     */
    @SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
    	// ACTION_DOWN counts only for the Słyszę/Nie słyszę button. UP or CANCEL from any view
    	// sets direction 1, but this listener is registered only on that button. Returning false
    	// lets the button still handle the event itself, keeping its pressed look.
    	if (
    			(przyciskSlyszeNieslysze == v) && (event.getAction() == MotionEvent.ACTION_DOWN)
    			) {
    		audiometria.ustalNowyKierunek(-1);
    		przyciskSlyszeNieslysze.setText(R.string.przyciskSlyszeNieslysze2);
    	} else if (
    			(event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)
    			) {
    		audiometria.ustalNowyKierunek(1);
    		przyciskSlyszeNieslysze.setText(R.string.przyciskSlyszeNieslysze);
    	}
    	return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Mute stops the test but is still reported as unhandled; volume up and down are reported
    	// as handled without any other action.
    	boolean obsluzono = false;
    	// obsluga glosnosci
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
    		audiometria.stop();
    	else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
    		obsluzono = true; // zdarzenie obsluzone
    	}
    	return obsluzono;
    }

	/**
	 * Spectrum, threshold-curve, loudness and speech-curve notifications are ignored by this
	 * screen.
	 */
	public void zmienionoWidmo(Object nadawca) {}
	public void zmienionoKrzywaProgowa(Object nadawca, int ind, int strona) {}
	public void zmienionoPoziomWyrownaniaGlosnosci(Object nadawca, int ind) {}
	public void zmienionoKrzywaZrozMowy(Object nadawca, int ind, int strona) {}

	/**
	 * Posted because the controller may notify from a thread other than uchwytUI's; the refresh
	 * then updates buttons and redraws the panel.
	 */
	public void uaktualniono(Object nadawca) {
		uchwytUI.post(new Runnable() {
			public void run() {
				uaktualnijPrzyciski();
				if (panelAudiometriiBekesyego != null) panelAudiometriiBekesyego.invalidate();
			}
		});
	}

	/**
	 * Saving is posted to uchwytUI like the other callbacks; in this class zapiszWyniki does
	 * nothing.
	 */
	public void zakonczonoBadanie(Object nadawca) {
		uchwytUI.post(new Runnable() {
			public void run() {
				zapiszWyniki();
			}
		   }
		);
	}
	
	/**
	 * Zapisuje wyniki
	 */
	protected void zapiszWyniki() {}
}
