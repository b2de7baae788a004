/*
 * Runs a hearing test in which the user sets thresholds to correct stored headphone calibration
 * coefficients, then computes and saves the corrected set. onCreate rebuilds the audiogram to
 * correct, the coefficient string and the current audiogram from saved state or arguments. It
 * hands them to a KorektaKalibracjiAudiometria, which this fragment listens to. onCreateView wires
 * buttons and number pickers to that controller, and each uaktualniono callback pushes its side,
 * frequency index and intensity back into the controls. Confirming the last threshold starts
 * ZapisSkorygowanychWspKalib, which shifts each reference level by the mean difference between the
 * two audiograms and stores the result.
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import prinovia.AudiogramTonalny;
import prinovia.AudiogramTonalny.Dane;
import prinovia.Narzedzia;
import prinovia.PodsluchAudiogramu;
import prinovia.klient.AudiometriaTonalna;

import java.io.IOException;

import mobile.prinovia.baza.BazaDanychSerwer;

/**
 * Korekta współczynników kalibracji.
 * 
 * Parametrami są: 
 * 
 * - audiogram.dane - dane do korekty kalibracji (wartości ze skali audiometru tonalnego), 
 * - audiogram.daneDoKorekty - dane do korekty charakterystyki sluchawek (wartości ze skali audiometru tonalnego), 
 * - wspKalibDoKorekty - współczynniki kalibracji do korekty. 
 *
 */
public class KorektaKalibracjiFragment extends Fragment implements View.OnClickListener, PodsluchAudiogramu {
	/**
	 * Intensity scale in dB, from -10 to 100 in 5 dB steps, giving (100 - (-10)) / 5 + 1 = 23
	 * picker positions; uaktualnijPrzyciski maps a level back to its position with the same two.
	 */
	public static final int MINNAT = -10, MAXNAT = 100, SKOKNAT = 5;
	/**
	 * Bundle keys shared by ustalArgumenty, onCreate and onSaveInstanceState; a key changed in one
	 * place but not the others loses that value on restore.
	 */
	public static final String AUDIOGRAM_DANEDOKOREKTY = "audiogram.daneDoKorekty", WSPKALIBDOKOREKTY = "wspKalibDoKorekty", IDAUDIOMETRIITONALNEJDOKOREKTY = "idAudiometriiTonalnejDoKorekty",
								AUDIOGRAM_DANE = "audiogram.dane";
	protected View widok;
	protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
	protected RadioButton przyciskStrPrawa, przyciskStrLewa;
	protected ImageButton przyciskPopCzest, przyciskNastCzest, przyciskZmniejszNat, przyciskZwiekszNat;
	protected Button przyciskZatwierdz;
	protected android.widget.NumberPicker wyborCzest, wyborNat;
	protected String[] opisCzest, opisNat;
	protected TextView etykietaCzest, etykietaProg;
	/**
	 * Test controller holding the current side, frequency index, intensity and both audiograms;
	 * every control reads from it and writes to it.
	 */
	protected KorektaKalibracjiAudiometria audiometria;
	/**
	 * Kept as the raw string; it is parsed into a WspKalibMobile each time one is needed.
	 */
	protected String wspKalibDoKorekty = null;
	protected int idAudiometriiTonalnejDoKorekty = 0;
	protected Handler uchwytUI = new Handler();
	

	public KorektaKalibracjiFragment() {
		
	}
	
	/**
	 * Ustala argumenty fragmentu.
	 * 
	 * @param idAudiometriiTonalnejDoKorekty id audiometrii tonalnej do korekty wsp. kalibracji
	 * @param daneAudiometriiTonalnejDoKorekty wyniki audiometrii tonalnej
	 * @param wspKalibDoKorekty wsp. kalibracji do skorygowania 
	 * @return this
	 */
	public KorektaKalibracjiFragment ustalArgumenty(int idAudiometriiTonalnejDoKorekty, String daneAudiometriiTonalnejDoKorekty, String  wspKalibDoKorekty) {
		// Reuses any existing arguments bundle so keys set elsewhere, such as audiogram.dane, are
		// kept; Android accepts setArguments only before the fragment is added.
		Bundle argumenty = getArguments();
		
		if (argumenty == null)
			argumenty = new Bundle();
		argumenty.putInt(IDAUDIOMETRIITONALNEJDOKOREKTY, idAudiometriiTonalnejDoKorekty);
		argumenty.putString(AUDIOGRAM_DANEDOKOREKTY, daneAudiometriiTonalnejDoKorekty);
		argumenty.putString(WSPKALIBDOKOREKTY, wspKalibDoKorekty);
		setArguments(argumenty);
		
		return this;
	}
	
	@Override
	public void onCreate(Bundle stanZapisany) {
		super.onCreate(stanZapisany);
		
		AudiogramTonalny.Dane daneDoKorekty = new AudiogramTonalny.Dane();
		AudiogramTonalny.Dane dane = new AudiometriaTonalna.DaneZKontrolaBadania();
		// Saved state wins over arguments, so after recreation the values written by
		// onSaveInstanceState are used; with neither, the empty defaults above stay.
		Bundle argumenty = stanZapisany != null ? stanZapisany : getArguments();
		if (argumenty!=null) {
			daneDoKorekty = AudiogramTonalny.Dane.Parsuj(argumenty.getString(AUDIOGRAM_DANEDOKOREKTY));
			wspKalibDoKorekty = argumenty.getString(WSPKALIBDOKOREKTY);
			dane =  AudiometriaTonalna.DaneZKontrolaBadania.Parsuj(argumenty.getString(AUDIOGRAM_DANE));
		}
		audiometria = new KorektaKalibracjiAudiometria();
		audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
		audiometria.dodajPodsluchAudiogramu(this);
		audiometria.ustalDane(dane);
		audiometria.ustalPoprzednieDane(daneDoKorekty);
		// Parsed only to produce the two descriptions the controller shows, one built with false
		// and one with true.
		WspKalibMobile wspKalibPom = new WspKalibMobile(wspKalibDoKorekty);
		audiometria.ustalOpis(wspKalibPom.podajOpis(getActivity(), false), wspKalibPom.podajOpis(getActivity(), true));
		// Caps the font size at 22 sp converted to pixels using the user's font scale.
		audiometria.ustalMaxRozmiarCzcionki(22 * getResources().getDisplayMetrics().scaledDensity);
		
		// Must run after ustalDane, because the frequency labels come from the data just given to
		// the controller; onCreateView needs these arrays to size the pickers.
		przygotujOpisCzestINat(); 
	}

	@Override
	public void onResume() {
		przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
		przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
		
		super.onResume();
	}
	
	/**
	 * Przygotowuje opisy częstotliwosci i natezenia do wyświetlenia.
	 */
	public void przygotujOpisCzestINat() {
		int czest[] = audiometria.podajDane().czestotliwosci;
		opisCzest = new String[czest.length];
		for (int i = 0; i < opisCzest.length; i++) {
			// Frequencies of 1000 Hz and up are shown in whole kHz by integer division, so 500
			// gives "500Hz", 2000 gives "2kHz" and 1500 would also give "1kHz".
			opisCzest[i] = new StringBuilder(Integer.toString(1000 <= czest[i] ? czest[i] / 1000 : czest[i])).append(1000 <= czest[i] ? "k" : "").append("Hz").toString();
		}
		// One label per 5 dB step: index 0 is "-10dB", index 2 is "0dB" and index 22 is "100dB".
		opisNat = new String[(MAXNAT - MINNAT) / SKOKNAT + 1];
		for (int i = 0; i < opisNat.length; i++) {
			opisNat[i] = new StringBuilder(Integer.toString(MINNAT + SKOKNAT * i)).append("dB").toString();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle stanZapisany) {
		widok = inflater.inflate(R.layout.korekta_wsp_kalibracji, container, false);
		// Locks the screen to landscape; API 9 and later allow either landscape direction by
		// sensor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)	// Android < 2.3
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		panelAudiometriiTonalnej = (PanelAudiometriiTonalnej) widok.findViewById(R.id.panelAudiometriiTonalnej);

		przyciskStrPrawa = (RadioButton) widok.findViewById(R.id.przyciskStrPrawa);
		przyciskStrPrawa.setOnClickListener(this);
		przyciskStrLewa = (RadioButton) widok.findViewById(R.id.przyciskStrLewa);
		przyciskStrLewa.setOnClickListener(this);

		// The arrow buttons, value labels and pickers may be absent from the inflated layout, so
		// each is null-checked here and in uaktualnijPrzyciski; the side buttons and the confirm
		// button are used without checks.
		przyciskPopCzest = (ImageButton) widok.findViewById(R.id.przyciskPopCzest);
		if (przyciskPopCzest!=null)
			przyciskPopCzest.setOnClickListener(this);
		przyciskNastCzest = (ImageButton) widok.findViewById(R.id.przyciskNastCzest);
		if (przyciskNastCzest!=null)
			przyciskNastCzest.setOnClickListener(this);
		przyciskZmniejszNat = (ImageButton) widok.findViewById(R.id.przyciskZmniejszNat);
		if (przyciskZmniejszNat!=null)
			przyciskZmniejszNat.setOnClickListener(this);
		etykietaCzest = (TextView) widok.findViewById(R.id.etykietaCzestotliwoscWartosc);
		etykietaProg = (TextView) widok.findViewById(R.id.etykietaProgSlyszeniaWartosc);
		przyciskZwiekszNat = (ImageButton) widok.findViewById(R.id.przyciskZwiekszNat);
		if (przyciskZwiekszNat!=null)
			przyciskZwiekszNat.setOnClickListener(this);
		wyborCzest = (android.widget.NumberPicker) widok.findViewById(R.id.wyborCzest);
		if (wyborCzest!=null) {
			// Picker values are 1-based, so value v stands for frequency index v-1.
			wyborCzest.setMinValue(1);
			wyborCzest.setMaxValue(opisCzest.length);
			wyborCzest.setWrapSelectorWheel(true);
			wyborCzest.setDisplayedValues(opisCzest);
			wyborCzest.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
					final int nowyInd = wyborCzest.getValue()-1;
					// A jump of more than one step means the wheel wrapped from the last frequency
					// to the first or back, which also toggles the side; with 8 frequencies, going
					// 8 to 1 gives |8-1| = 7, so side 0 becomes 1.
					final int krok = Math.abs(oldVal - newVal) <= 1 ? 0 : 1; // uwzględnienie możliwości zawijania
					audiometria.uaktualnij(nowyInd, (audiometria.podajAktStrone() + krok) % 2);
				}});
		}
		wyborNat = (android.widget.NumberPicker) widok.findViewById(R.id.wyborProgu);
		if (wyborNat!=null) {
			wyborNat.setMinValue(1);
			wyborNat.setMaxValue(opisNat.length);
			// No wrapping, so the intensity cannot jump from 100 dB straight to -10 dB.
			wyborNat.setWrapSelectorWheel(false);
			wyborNat.setDisplayedValues(opisNat);
			wyborNat.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
					final int nowyInd = wyborCzest.getValue()-1;
					// Maps the picker value back to dB: value 3 gives -10 + 5 * 2 = 0 dB.
					final int noweNatezenie = MINNAT + SKOKNAT * (wyborNat.getValue()-1);
					audiometria.uaktualnij(nowyInd, audiometria.podajAktStrone(), noweNatezenie);
				}});
		}
		
		przyciskZatwierdz = (Button) widok.findViewById(R.id.przyciskZatwierdzWiek);
		przyciskZatwierdz.setOnClickListener(this);
		
		// Gives the panel the same controller so it draws from the state the controls change.
		panelAudiometriiTonalnej.ustalAudiometrie(audiometria);

		return widok;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Syncs the controls once the views exist; later syncs arrive through uaktualniono.
		uaktualnijPrzyciski();
	}
	
	@Override
	public void onSaveInstanceState(Bundle stanZapisany) {
		// Writes the keys onCreate reads, with audiograms stored as their toString text for Parsuj
		// to rebuild.
		stanZapisany.putString(WSPKALIBDOKOREKTY, wspKalibDoKorekty);
		stanZapisany.putInt(IDAUDIOMETRIITONALNEJDOKOREKTY, idAudiometriiTonalnejDoKorekty);
		if (audiometria.podajDaneDoKorekty()!=null)
			stanZapisany.putString(AUDIOGRAM_DANEDOKOREKTY, audiometria.podajDaneDoKorekty().toString());
		if (audiometria.podajDane()!=null)
			stanZapisany.putString(AUDIOGRAM_DANE, audiometria.podajDane().toString());
		super.onSaveInstanceState(stanZapisany);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
		final int nowyInd = wyborCzest.getValue()-1;
		if (wyborCzest == picker) {
			final int krok = Math.abs(oldVal - newVal) <= 1 ? 0 : 1; // uwzględnienie możliwości zawijania
			audiometria.uaktualnij(nowyInd, (audiometria.podajAktStrone() + krok) % 2);
		} else if (wyborNat == picker){
			final int noweNatezenie = MINNAT + SKOKNAT * (wyborNat.getValue()-1);
			audiometria.uaktualnij(nowyInd, audiometria.podajAktStrone(), noweNatezenie);
		} 
	}

	@Override
	public void onClick(View widok) {
		if (przyciskZatwierdz==widok) { // zatwierdzenie
			// Stores the threshold at the current point; if that ends the test the results are
			// saved, otherwise start is called to continue.
			audiometria.zatwierdzProg();
			if (audiometria.czyBadanieZakonczone()) {
				zapiszWyniki();
			} else 
				audiometria.start(); 
		} else if (przyciskStrPrawa==widok || przyciskStrLewa==widok) { // zmiana strony
			// Whichever side button was clicked, the right button's checked state decides the
			// side.
			audiometria.zmienStrone(przyciskStrPrawa.isChecked());			
		} else if (przyciskPopCzest==widok || przyciskNastCzest==widok) { // zmiana częstotliwości
			// true when the next-frequency button was pressed, false for the previous one.
			audiometria.zmienCzestotliwosc(przyciskNastCzest==widok);
		} else if (przyciskZmniejszNat==widok || przyciskZwiekszNat==widok) { // zmiana natężenia
			audiometria.zmienIntensywnoscDzwieku(przyciskZwiekszNat==widok);			
		} 
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returns false so this fragment never consumes the key.
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void uaktualnijPrzyciski() {
		// Side 0 is shown as the right button and side 1 as the left one.
		if (przyciskStrPrawa!=null)
			przyciskStrPrawa.setChecked( audiometria.podajAktStrone()==0 );
		if (przyciskStrLewa!=null)
			przyciskStrLewa.setChecked( audiometria.podajAktStrone()==1 );
		if (etykietaCzest!=null)
			etykietaCzest.setText( opisCzest[Math.max(0, Math.min(opisCzest.length-1, audiometria.podajAktInd()))] );
		if (etykietaProg!=null) {
			// Inverts the picker mapping as (dB - MINNAT) / SKOKNAT, so 25 dB gives index 7 and label
			// "25dB"; clamped like the frequency label.
			final int ind = (audiometria.podajAktNatezenie().intValue() - MINNAT) / SKOKNAT;
			etykietaProg.setText( opisNat[Math.max(0, Math.min(opisNat.length-1, ind))] );
		}
		if (wyborCzest!=null)
			wyborCzest.setValue( audiometria.podajAktInd()+1 );
		if (wyborNat!=null)
			wyborNat.setValue( (audiometria.podajAktNatezenie().intValue() - MINNAT) / SKOKNAT + 1 );
	}

	/**
 	 * Okno dialogowe z informacją o korekcji kalibracji.
 	 *
 	 */
	public static class OknoDialogoweInformacjiOKorekcieKalibracji extends DialogFragment {
		public OknoDialogoweInformacjiOKorekcieKalibracji() {
			
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		    adb.setMessage (R.string.etykietaOpisKorekcjiKalibracji);
		    adb.setPositiveButton(R.string.przyciskOk, null );
		    
		    AlertDialog ad = adb.create();
		    ad.setInverseBackgroundForced(true);
			ad.setCanceledOnTouchOutside(false);	// niezamykalne po stuknięciu w bok
		    
		    return ad;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling, for example with the back key, also pops the top entry of the fragment
			// back stack.
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Zapisuje wyniki ewaluacji w postaci współczynników kalibracji, które pasują do innych sluchawek.
	 */
	public void zapiszWyniki() {
		// Shows a short saving notice, then runs the task with cancelling turned off; the hosting
		// activity must be a BadanieSluchu or the cast throws.
		Toast.makeText(getActivity(), getString(R.string.etykietaZapisywanie), Toast.LENGTH_SHORT ).show();
		ZapisSkorygowanychWspKalib zswk = new ZapisSkorygowanychWspKalib((BadanieSluchu) getActivity(), idAudiometriiTonalnejDoKorekty, audiometria.podajDaneDoKorekty(), new WspKalibMobile(wspKalibDoKorekty), audiometria.podajDane() );
		zswk.ustalMoznaAnulowac(false).uruchom();

	}

	/**
	 * Zadanie w tle, które zapisuje obliczone skorygowane współczynniki kalibracji.
	 *
	 */
	public static class ZapisSkorygowanychWspKalib extends BadanieSluchu.ZadanieWTle {

		/**
		 * id audiometrii tonalnej do korekty wsp. kalibracji
		 */
		protected int idAudiometriiTonalnejDoKorekty;
		/**
		 * wyniki audiometrii tonalnej obowiązujące <b>dla</b> współczynników kalibracji do skorygowania
		 */
		protected Dane daneDoKorekty;
		/**
		 * współczynniki kalibracji do skorygowania 
		 */
		protected WspKalibMobile wspKalibDoKorekty;
		/**
		 * wyniki audiometrii tonalnej obowiązujące <b>z</b> współczynnikami kalibracji do skorygowania
		 */
		protected Dane dane; 
	
		/**
		 * Przygotowuje zadanie w tle, które zapisuje obliczone skorygowane współczynniki kalibracji.
		 * 
		 * @param wykonawca komponent zlecający zadanie
		 * @param idAudiometriiTonalnejDoKorekty id audiometrii tonalnej do korekty wsp. kalibracji
		 * @param daneDoKorekty wyniki audiometrii tonalnej obowiązujące <b>dla</b> współczynników kalibracji do skorygowania
		 * @param wspKalibDoKorekty współczynniki kalibracji do skorygowania
		 * @param dane wyniki audiometrii tonalnej obowiązujące <b>z</b> współczynnikami kalibracji do skorygowania
		 */
		public ZapisSkorygowanychWspKalib(Context wykonawca, int idAudiometriiTonalnejDoKorekty, Dane daneDoKorekty, WspKalibMobile wspKalibDoKorekty, Dane dane) {
			super(wykonawca);
			this.idAudiometriiTonalnejDoKorekty = idAudiometriiTonalnejDoKorekty;
			this.daneDoKorekty = daneDoKorekty;
			this.wspKalibDoKorekty = wspKalibDoKorekty;
			this.dane = dane;
		}
		
		/**
		 * Określa rodzaj skorygowanych współczynników kalibracji na podstawie rodzaju współczynników przed korekcją.
		 * 
		 * @param wspKalibDoKorekty współczynniki kalibracji przed korekcją
		 * @return 3 (skorygowane dla słuchawek użytkownika) lub 4 (skorygowane dla słuchawek z zestawu), jeśli wspKalibDoKorekty są prawidłowymi
		 * współczynnikami; -1 w przeciwnym przypadku 
		 */
		protected int podajRodzajWspSkorygowanych(WspKalibMobile wspKalibDoKorekty) {
			// Types 3 and 4 map to themselves, so correcting an already corrected set keeps its
			// kind.
			switch (wspKalibDoKorekty.rodzajWsp) {
			case 0:
			case 3:
			case 5:
				return 3;
			case 1:
			case 2:
			case 4:
			case 6:
				return 4;
			default:
				return -1;
			}
		}
		
		/**
		 * Zwraca obliczone dla skorygowanych sluchawek wartości współczynników kalibracji.
		 * 
		 * @param daneDoKorekty wyniki audiometrii tonalnej obowiązujące <b>dla</b> współczynników kalibracji do skorygowania
		 * @param wspKalibDoKorekty współczynniki kalibracji do skorygowania
		 * @param dane wyniki audiometrii tonalnej obowiązujące <b>z</b> współczynnikami kalibracji do skorygowania
		 * @return skorygowane współczynniki kalibracji
		 */
		protected WspKalibMobile obliczSkorygowaneWspKalibracji(Dane daneDoKorekty, WspKalibMobile wspKalibDoKorekty, Dane dane) { 
			// Starts from a fresh set of the input's type, then sets the id to 0, the type to the
			// corrected kind and the frequencies to a copy of the multi-frequency array, so the
			// shared constant is never written through this object.
			final WspKalibMobile wspKalib = new WspKalibMobile(wspKalibDoKorekty.rodzajWsp);
			wspKalib.id = 0;
			wspKalib.rodzajWsp = podajRodzajWspSkorygowanych(wspKalibDoKorekty);
			wspKalib.czest = WspKalibMobile.CZESTKALIBWIELOCZESTOTLIWOSCIOWEJ.clone();
			wspKalib.zeroRef = new double[wspKalib.czest.length];
			
			if (daneDoKorekty==null || dane==null) // bez danych zwracamy kalibrację z zerowymi wartościami
				return wspKalib; 
			
			for (int i=0; i<wspKalib.czest.length; i++) {
				// At each calibration frequency, estimates both audiograms' thresholds from their
				// own frequency lists for curves 0 and 1 and takes old minus new for each curve.
				final double roznicaP = (Narzedzia.estymuj(daneDoKorekty.czestotliwosci, daneDoKorekty.krzywaProgowa[0], wspKalib.czest[i]) - Narzedzia.estymuj(dane.czestotliwosci, dane.krzywaProgowa[0], wspKalib.czest[i])),
						roznicaL = (Narzedzia.estymuj(daneDoKorekty.czestotliwosci, daneDoKorekty.krzywaProgowa[1], wspKalib.czest[i]) - Narzedzia.estymuj(dane.czestotliwosci, dane.krzywaProgowa[1], wspKalib.czest[i])); 
				// skoryguj zgodnie z uśrednioną różnicą progów (o ile patrzymy na natężenia ze skali AT)
				wspKalib.zeroRef[i] = Narzedzia.estymuj(wspKalibDoKorekty.czest, wspKalibDoKorekty.zeroRef, wspKalib.czest[i]) + roznicaP / 2 + roznicaL / 2;
			}
			
			// Keeps the three inputs as text, each in parentheses, with the old coefficients in
			// their toString(true) form.
			wspKalib.daneSurowe = "(" + daneDoKorekty.toString() + ")(" + wspKalibDoKorekty.toString(true) + ")(" + dane.toString() + ")";
			
			return wspKalib;
		}
		
		@Override
		public boolean wykonajWTle() throws IOException {
			final WspKalibMobile wspKalib = obliczSkorygowaneWspKalibracji(daneDoKorekty, wspKalibDoKorekty, dane);
			// The server database is written only when the pro flag is off; the local save runs in
			// both cases.
			if (!BadanieSluchu.APLIKACJAPRO)
				new BazaDanychSerwer(context).zapiszWspKalib(wspKalib);			
			wspKalib.zapisz(context);
			
			return true;
		}

		@Override
		public void zakonczZSukcesem() {
			// Pops the back stack of the activity held in BadanieSluchu's static field, then picks
			// the message from the corrected kind, falling back to a generic one for -1.
			BadanieSluchu.badanieSluchu.getSupportFragmentManager().popBackStack();
			final int rodzajWsp = podajRodzajWspSkorygowanych(wspKalibDoKorekty);
			final int idKomunikatu = rodzajWsp == 3 ? R.string.etykietaKorektaDlaSluchawekUzytkownikaZakonczona : 
									 rodzajWsp == 4 ? R.string.etykietaKorektaDlaSluchawekZZestawuZakonczona :  
									 R.string.etykietaKorektaZakonczona;
			Toast.makeText(context,  context.getString(idKomunikatu), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Of the listener callbacks only uaktualniono reacts; the others are left empty.
	 */
	@Override
	public void zmienionoWidmo(Object nadawca) {
		
	}
	
	@Override
	public void zmienionoKrzywaProgowa(Object nadawca, int kanal, int nrNastawy) {
		
	}
	
	@Override
	public void zmienionoKrzywaZrozMowy(Object nadawca, int kanal, int nrNastawy) {
		
	}
	
	@Override
	public void zmienionoPoziomWyrownaniaGlosnosci(Object nadawca, int kanal) {
		
	}
	
	@Override
	public void uaktualniono(Object nadawca) {
		// Refreshes the controls and forces the panel to redraw after each controller change.
		uaktualnijPrzyciski();
		
		if (panelAudiometriiTonalnej!=null)
			panelAudiometriiTonalnej.invalidate();
	}
	
	@Override
	public void zakonczonoBadanie(Object nadawca) {
		
	}

}
