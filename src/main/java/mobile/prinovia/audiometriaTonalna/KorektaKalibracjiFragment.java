/*
 * Runs a new threshold measurement against a previously stored audiogram and turns the difference
 * into corrected multi-frequency calibration coefficients. onCreate builds a
 * KorektaKalibracjiAudiometria from saved state or from the fragment arguments. Where no data were
 * parsed, it uses empty data for the frequencies chosen in settings. onCreateView ties the side
 * buttons, the two NumberPickers and the drawing panel to that one object, and NasluchAudiogramu
 * callbacks keep the controls in step with it. Each press of the confirm button accepts a
 * threshold; after the last one, ZapisSkorygowanychWspKalib computes and stores the new
 * coefficients in the background and leaves the screen.
 */
package mobile.prinovia.audiometriaTonalna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import prinovia.Narzedzia;
import prinovia.NasluchAudiogramu;
import prinovia.audiometriaBekesyego.KorektaKalibracjiAudiometria;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.ustawienia.CzestBadania;

/**Okno służące do wykonywania korekty kalibracji (wieloczęstotliwościowej) w audiometrii tonalnej.*/
public class KorektaKalibracjiFragment extends Fragment implements View.OnClickListener,NasluchAudiogramu {
	/**Identyfikator argumentu, którego wartością jest identyfikator audiometrii tonalnej do korekty.*/
	public final static String ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY="idAudiometriiTonalnejDoKorekty";
	/**Identyfikator argumentu, którego wartością są dane określające audiogram do korekty
	 * (czyli audiogram nie skorygowany).*/
	public final static String AUDIOGRAM_DANE_DO_KOREKTY="audiogram.daneDoKorekty";
	/**Identyfikator argumentu, którego wartością są współczynniki kalibracji, które mają być
	 * skorygowane (w postaci napisu).*/
	public final static String WSP_KALIB_DO_KOREKTY="wspKalibDoKorekty";
	/**Identyfikator argumentu, którego wartością są dane określające audiogram uzyskane w wyniku
	 * aktualnie przeprowadzanego badania do skorygowania poprzedniego progu/audiogramu.*/
	public final static String AUDIOGRAM_DANE="audiogram.dane";

	/**Lista opisów dla kolejnych częstotliwości (numeracja zaczyna się od 1).*/
	protected String[] opisCzest;
	/**Lista opisów dla kolejnych wartości poziomu natężenia (numeracja zaczyna się od 1).*/
	protected String[] opisNat;
	/**Minimalne dopuszczalne natężenie [dB].*/
	public final static int MIN_NAT=-10;
	/**Maksymalne dopuszczalne natężenie [dB].*/
	public final static int MAX_NAT=100;

	/**Widok, w którym wyświetlane i modyfikowane będą wyniki badania.*/
	protected View widok;
	/**Panel audiometrii tonalnej.*/
	protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
	/**Przycisk służący do zmiany strony.*/
	protected RadioButton przyciskStrPrawa,przyciskStrLewa;
	/**Kontrolka służąca do wyboru częstotliwości (numeracja zaczyna się od 1).*/
	protected NumberPicker wyborCzest;
	/**Kontrolka służąca do wyboru poziomu natężenia.*/
	protected NumberPicker wyborNat;
	/**Przycisk, naciśnięcie którego kończy wpisywanie danej wartości progu i ewentualne przejście
	 * dalej.*/
	protected Button przyciskZatwierdz;
	/**Postać mechanizmu wykonującego audiometrię tonalną.*/
	protected KorektaKalibracjiAudiometria audiometria;
	/**Współczynniki kalibracji, które mają być skorygowane (w postaci napisu).*/
	protected String wspKalibDoKorekty=null;
	protected final int idAudiometriiTonalnejDoKorekty;

	public KorektaKalibracjiFragment() {
		idAudiometriiTonalnejDoKorekty=0;
	}

	/**Przekazuje podane argumenty fragmentu.
	 * @param idAudiometriiTonalnej jaki powinien otrzymać fragment
	 *   ({@link KorektaKalibracjiFragment#ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY})
	 * @param daneDoKorekty wartość dla klucza {@link KorektaKalibracjiFragment#AUDIOGRAM_DANE_DO_KOREKTY}
	 * @param wspKalibDoKorekty wartość dla klucza {@link KorektaKalibracjiFragment#WSP_KALIB_DO_KOREKTY}*/
	public void ustalArgumenty(int idAudiometriiTonalnej,String daneDoKorekty,String wspKalibDoKorekty) {
		// The existing bundle is reused so any other arguments already set stay in it;
		// setArguments is only allowed before the fragment's state is saved, so this belongs
		// before the fragment is shown.
		Bundle args=getArguments();
		if (args==null) args=new Bundle();
		args.putInt(ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY,idAudiometriiTonalnej);
		args.putString(AUDIOGRAM_DANE_DO_KOREKTY,daneDoKorekty);
		args.putString(WSP_KALIB_DO_KOREKTY,wspKalibDoKorekty);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments because onSaveInstanceState writes the same keys plus
		// AUDIOGRAM_DANE, so a recreated fragment resumes the measurement in progress, while
		// ustalArgumenty never supplies AUDIOGRAM_DANE.
		Bundle args=(savedInstanceState!=null)? savedInstanceState:getArguments();
		AudiogramTonalny.Dane daneDoKorekty=null;
		AudiometriaTonalna.Dane daneOdbioru=null;
		if (args!=null) {
			wspKalibDoKorekty=args.getString(WSP_KALIB_DO_KOREKTY);
			daneDoKorekty=AudiogramTonalny.Dane.Parsuj(args.getString(AUDIOGRAM_DANE_DO_KOREKTY));
			daneOdbioru=AudiometriaTonalna.Dane.Parsuj(args.getString(AUDIOGRAM_DANE));
		}
		// With nothing to correct, an empty audiogram is made with two curves; the curve count is
		// used as the number of sides (0 for the right button, 1 for the left) by the frequency
		// picker and uaktualnijPrzyciski.
		if (daneDoKorekty==null) {
			int rozmKrzywej=2;
			daneDoKorekty=new AudiogramTonalny.Dane(CzestBadania.wczytajCzestWybrane(getActivity()),
					rozmKrzywej);
		}
		// The current data get as many curves as the data to correct, because
		// obliczSkorygowaneWspKalibracji reads curve j of both for every j of the latter.
		if (daneOdbioru==null)
			daneOdbioru=new AudiometriaTonalna.Dane(CzestBadania.wczytajCzestWybrane(getActivity()),daneDoKorekty.krzywaProgowa.length);

		audiometria=new KorektaKalibracjiAudiometria();
		audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
		audiometria.ustalNasluchAudiogramu(this);
		audiometria.ustalDane(daneOdbioru);
		audiometria.ustalPoprzednieDane(daneDoKorekty);
		// The local object shadows the string field; it is built from that string only to get the
		// two descriptions, which differ by the boolean flag.
		WspKalibMobile wspKalibDoKorekty=new WspKalibMobile(this.wspKalibDoKorekty);
		audiometria.ustalOpis(wspKalibDoKorekty.podajOpis(getActivity(),false),
				wspKalibDoKorekty.podajOpis(getActivity(),true));
		// scaledDensity turns 22 scaled pixels into device pixels, so the font cap follows the
		// user's text-size setting.
		audiometria.ustalMaxRozmiarCzcionki(getResources().getDisplayMetrics().scaledDensity*22);
		// The preference is stored as a string, hence the parse; when it was never set the step is
		// 5 dB.
		float skokNatezenia=Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString(getString(R.string.wlasciwosciSkokNatezenia),"5"));
		audiometria.ustalSkokNatezenia(skokNatezenia);
		// Must come after ustalSkokNatezenia, since the number and text of the level labels depend
		// on the step.
		przygotujOpisCzestINat();
	}

	@Override
	public void onResume() {
		przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
		przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
		super.onResume();
	}

	/**Przygotowuje listę opisów dla kolejnych częstotliwości i poziomów natężenia.*/
	public void przygotujOpisCzestINat() {
		int[] czest=audiometria.podajDane().czestotliwosci;
		opisCzest=new String[czest.length];
		for(int i=0;i<opisCzest.length;++i)
			opisCzest[i]=(1000<=czest[i]? czest[i]/1000:czest[i])+((1000<=czest[i])? "k":"")+"Hz";
		// One label per step from MIN_NAT to MAX_NAT inclusive: with a 5 dB step, 110/5+1 = 23
		// labels (-10 to 100 dB); with 2.5 dB, 110/2.5+1 = 45.
		int liczbaNat=Math.round((MAX_NAT-MIN_NAT)/audiometria.podajSkokNatezenia())+1;
		opisNat=new String[liczbaNat];
		// The pattern without a decimal place is used only for a step of exactly 5; any other step
		// keeps one decimal, e.g. -7.5dB for a 2.5 dB step.
		for (int i=0;i<liczbaNat;++i) opisNat[i]=Narzedzia.konwertujFloat(MIN_NAT+i*audiometria.podajSkokNatezenia(),(audiometria.podajSkokNatezenia()==5)?"#":"#.#")+"dB";
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		widok=inflater.inflate(R.layout.korekta_wsp_kalibracji,container,false);
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		panelAudiometriiTonalnej=widok.findViewById(R.id.panelAudiometriiTonalnej);
		przyciskStrPrawa=widok.findViewById(R.id.przyciskStrPrawa);
		przyciskStrPrawa.setOnClickListener(this);
		przyciskStrLewa=widok.findViewById(R.id.przyciskStrLewa);
		przyciskStrLewa.setOnClickListener(this);
		wyborCzest=widok.findViewById(R.id.wyborCzest);
		// The picker may be absent from the layout, so it is guarded here and in
		// uaktualnijPrzyciski.
		if (null!=wyborCzest) {
			// Picker values run 1..n and map to frequency index value-1.
			wyborCzest.setMinValue(1);
			wyborCzest.setMaxValue(opisCzest.length);
			wyborCzest.setWrapSelectorWheel(true);
			wyborCzest.setDisplayedValues(opisCzest);
			wyborCzest.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker,int staraWartosc,int nowaWartosc) {
					int id=wyborCzest.getValue()-1;
					// Przeskok przez koniec listy (zawinięcie) oznacza zmianę strony
					int dodStrony=(Math.abs(staraWartosc-nowaWartosc)<=1)? 0:1;
					audiometria.uaktualnij(id,(audiometria.podajAktStrone()+dodStrony)
							%audiometria.podajDaneDoKorekty().krzywaProgowa.length);
				}
			});
		}
		wyborNat=widok.findViewById(R.id.wyborProgu);
		if (null!=wyborNat) {
			wyborNat.setMinValue(1);
			wyborNat.setMaxValue(opisNat.length);
			// No wrapping, so the level cannot jump from 100 dB straight to -10 dB.
			wyborNat.setWrapSelectorWheel(false);
			wyborNat.setDisplayedValues(opisNat);
			wyborNat.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker,int staraWartosc,int nowaWartosc) {
					int idCzest=wyborCzest.getValue()-1;
					// Inverse of the mapping in uaktualnijPrzyciski: value 1 gives -10 dB, and
					// with a 5 dB step value 5 gives -10+4*5 = 10 dB.
					float natezenie=MIN_NAT+(wyborNat.getValue()-1)*audiometria.podajSkokNatezenia();
					audiometria.uaktualnij(idCzest,audiometria.podajAktStrone(),natezenie);
				}
			});
		}
		przyciskZatwierdz=widok.findViewById(R.id.przyciskZatwierdzWiek);
		przyciskZatwierdz.setOnClickListener(this);
		// The panel gets the same audiometry object, so drags on the panel and picker changes act
		// on one shared state.
		panelAudiometriiTonalnej.ustalAudiometrie(audiometria);
		return widok;
	}

	/**Uaktualnia stan przycisków.*/
	@Override
	public void onStart() {
		super.onStart();
		// Views exist by now, so the controls can be set from the audiometry state built in
		// onCreate.
		uaktualnijPrzyciski();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(WSP_KALIB_DO_KOREKTY,wspKalibDoKorekty);
		outState.putInt(ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY,idAudiometriiTonalnejDoKorekty);
		// Keys match those read in onCreate, so both audiograms survive recreation as strings.
		if (audiometria.podajDaneDoKorekty()!=null) outState.putString(AUDIOGRAM_DANE_DO_KOREKTY,
				audiometria.podajDaneDoKorekty().doLancuchaZnakow());
		if (audiometria.podajDane()!=null) outState.putString(AUDIOGRAM_DANE,
				audiometria.podajDane().doLancuchaZnakow());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View widok) {
		if (przyciskZatwierdz==widok) {
			// After confirming, either every threshold is done and results are saved, or
			// rozpocznij moves on to the next threshold.
			audiometria.zatwierdzProg();
			if (audiometria.czyPrzebadanoWszystkieProgi())
				zapiszWyniki();
			else audiometria.rozpocznij();
		}
		else if (przyciskStrPrawa==widok||przyciskStrLewa==widok)
			audiometria.zmienStrone(przyciskStrPrawa.isChecked());
	}

	public void uaktualnijPrzyciski() {
		// NumberPicker.setValue does not notify the change listener, so this sync does not loop
		// back into audiometria.uaktualnij.
		if (null!=przyciskStrPrawa) przyciskStrPrawa.setChecked(audiometria.podajAktStrone()==0);
		if (null!=przyciskStrLewa) przyciskStrLewa.setChecked(audiometria.podajAktStrone()==1);
		if (null!=wyborCzest) wyborCzest.setValue(audiometria.podajAktInd()+1);
		if (null!=wyborNat)
			wyborNat.setValue(Math.round((audiometria.podajAktNatezenie()-MIN_NAT)/audiometria.podajSkokNatezenia())+1);
	}

	@Override
	public void przyAktualizacji(Object nadawca) {
		// Called by the audiometry on every change, so the pickers, side buttons and drawing
		// follow changes made by dragging on the panel.
		uaktualnijPrzyciski();
		if (panelAudiometriiTonalnej!=null) panelAudiometriiTonalnej.invalidate();
	}

	@Override
	public void przyZakonczeniuBadania(Object nadawca) {
	}

	/**Zapisuje w tle skorygowane współczynniki kalibracji.*/
	public void zapiszWyniki() {
		Toast.makeText(getActivity(),getString(R.string.etykietaZapisywanie),Toast.LENGTH_SHORT).show();
		WspKalibMobile wspKalib=new WspKalibMobile(wspKalibDoKorekty);
		// The task gets its own copies of the references it needs and does not read the fragment
		// during background work; it is started with cancelling turned off.
		new ZapisSkorygowanychWspKalib(idAudiometriiTonalnejDoKorekty,audiometria.podajDaneDoKorekty(),
				wspKalib,audiometria.podajDane()).ustalMoznaAnulowac(false).uruchom();
	}

	/**Odpowiedzialna za zapisanie wyników korekty wielocześtotliwościowej kalibracji.*/
	public static class ZapisSkorygowanychWspKalib extends BadanieSluchu.ZadanieWTle {
		protected final int idAudiometriiTonalnejDoKorekty;
		protected final AudiogramTonalny.Dane daneDoKorekty;
		protected final WspKalibMobile wspKalibDoKorekty;
		protected final AudiogramTonalny.Dane dane;

		public ZapisSkorygowanychWspKalib(int idAudiometriiTonalnejDoKorekty,AudiogramTonalny.Dane daneDoKorekty,WspKalibMobile wspKalibDoKorekty,
				AudiogramTonalny.Dane dane) {
			this.idAudiometriiTonalnejDoKorekty=idAudiometriiTonalnejDoKorekty;
			this.daneDoKorekty=daneDoKorekty;
			this.wspKalibDoKorekty=wspKalibDoKorekty;
			this.dane=dane;
		}

		/**
		 * Maps the kind of the source coefficients to the kind of the corrected ones: 0, 3 and 5
		 * give 3; 1, 2, 4 and 6 give 4; any other kind gives -1. The result also selects the
		 * completion message.
		 */
		protected int podajRodzajWspSkorygowanych(WspKalibMobile wspKalibDoKorekty) {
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
				default: return -1;
			}
		}

		protected WspKalibMobile obliczSkorygowaneWspKalibracji(AudiogramTonalny.Dane daneDoKorekty,WspKalibMobile wspKalibDoKorekty,
				AudiogramTonalny.Dane dane) {
			// The kind passed to the constructor is overwritten right below; the id is set to 0,
			// and the fixed multi-frequency grid is cloned so later writes cannot alter the shared
			// constant.
			WspKalibMobile wspKalib=new WspKalibMobile(wspKalibDoKorekty.rodzajWsp);
			wspKalib.id=0;
			wspKalib.rodzajWsp=podajRodzajWspSkorygowanych(wspKalibDoKorekty);
			wspKalib.czest=WspKalibMobile.CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ.clone();
			wspKalib.zeroRef=new double[wspKalib.czest.length];
			// If either audiogram is missing, zeroRef stays at Java's default 0.0 for every
			// frequency and daneSurowe is not set.
			if (daneDoKorekty!=null && dane!=null) {
				for (int i=0;i<wspKalib.czest.length;++i) {
					double roznicaPrzesunieciaWspKalib=0;
					// For each calibration frequency, the target and current thresholds are
					// estimated on each curve and their difference is averaged over the curves.
					// For two curves with targets 20 and 25 dB and current values 10 and 15 dB,
					// the shift is (10+10)/2 = 10.
					for (int j=0;j<daneDoKorekty.krzywaProgowa.length;++j) {
						double progDocelowy=Narzedzia.estymuj(daneDoKorekty.czestotliwosci,daneDoKorekty.krzywaProgowa[j],
								wspKalib.czest[i]);
						double progAktualny=Narzedzia.estymuj(dane.czestotliwosci,dane.krzywaProgowa[j],wspKalib.czest[i]);
						roznicaPrzesunieciaWspKalib+=(progDocelowy-progAktualny)/daneDoKorekty.krzywaProgowa.length;
					}
					// The old coefficient is estimated at the new grid frequency as well, so
					// coefficients stored on a different frequency list still map onto the grid;
					// the averaged shift is added to it.
					wspKalib.zeroRef[i]=Narzedzia.estymuj(wspKalibDoKorekty.czest,wspKalibDoKorekty.zeroRef,
							wspKalib.czest[i])+roznicaPrzesunieciaWspKalib;
				}
				// Records all three inputs, each in parentheses, next to the result.
				wspKalib.daneSurowe="("+daneDoKorekty.doLancuchaZnakow()+")(" +
						wspKalibDoKorekty.doLancuchaZnakow(true)+")("+dane.doLancuchaZnakow()+")";
			}
			return wspKalib;
		}

		@Override
		public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException {
			// Computes, uploads to the server only outside the PRO build, then saves locally; an
			// IOException from either save leaves through the method.
			WspKalibMobile wspKalib=obliczSkorygowaneWspKalibracji(daneDoKorekty,wspKalibDoKorekty,dane);
			if (!BadanieSluchu.APLIKACJA_PRO)
				new BazaDanychSerwer(kontekst).zapiszWspKalib(wspKalib);
			wspKalib.zapisz(kontekst);
			return true;
		}

		@Override
		public void przyZakonczeniuZSukcesem() {
			// Leaves the correction screen by popping the activity's back stack.
			BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack();
			int rodzaj=podajRodzajWspSkorygowanych(wspKalibDoKorekty);
			// Kind 3 and kind 4 each have their own message; -1 falls back to the general one.
			int idNapisu= (rodzaj==3)?
					R.string.etykietaKorektaDlaSluchawekUzytkownikaZakonczona:
					(rodzaj==4)?
							R.string.etykietaKorektaDlaSluchawekZZestawuZakonczona: R.string.etykietaKorektaZakonczona;
			Toast.makeText(podajAktywnosc(),podajAktywnosc().getString(idNapisu),Toast.LENGTH_LONG).show();
		}
	}

	public static class OknoInformacyjneOKorekcieKalibracji extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.etykietaOpisKorekcjiKalibracji);
			builder.setPositiveButton(R.string.przyciskOk,null);
			// Create the AlertDialog object and return it
			AlertDialog dialog=builder.create();
			// Touching outside does not close the dialog, so only Back or OK does.
			dialog.setInverseBackgroundForced(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Back cancels and also leaves the screen beneath; OK has no listener and only
			// dismisses, which does not count as a cancel.
			requireFragmentManager().popBackStack();
		}

	}//klasa OknoInformacyjneOKorekcieKalibracji
}//klasa KorektaKalibracjiFragment
