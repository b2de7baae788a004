/*
 * Shows a measured tone audiogram against an age-based percentile grid, lets the user choose an
 * age, and on confirmation estimates the hearing age and the percentile that best fit the measured
 * thresholds. onCreate restores the audiogram data and test id from saved state or arguments.
 * onCreateView wires the audiogram panel, the age buttons, the number picker and the confirm
 * button. The fragment registers itself as the audiogram's listener, so uaktualniono keeps the
 * picker, the label and the confirm button in step with the grid age. On confirm, least-squares
 * searches over age and percentile run on the UI thread, the chosen age is stored on a worker
 * thread, and a dialog reports the comparison.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import prinovia.AudiogramTonalny;
import prinovia.AudiogramTonalny.Dane;
import prinovia.PodsluchAudiogramu;
import prinovia.StatProguSlyszenia;

import java.io.IOException;
import java.lang.reflect.Field;

import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.ustawienia.Ustawienia;

public class WynikiAudiometriiWgNormWiekowychFragment extends Fragment
		implements PodsluchAudiogramu, View.OnClickListener {
	
	public static final String IDBADANIA = "idBadania";
	public static final String AUDIOGRAM_DANE = "audiogram.dane";
	
	/**
	 * Initial age used for the grid, the age label and the picker.
	 */
	public static final int WIEKSTART = 50;
	/**
	 * WIEKMIN and WIEKMAX bound both the picker range and the age search in dopasujWiek.
	 */
	public static final int WIEKMIN = 18;
	public static final int WIEKMAX = 90;
	
	/**
	 * Dialog that reports the chosen age, the fitted percentile and the estimated hearing age, and
	 * can offer a shortcut to the test-frequency settings.
	 */
	public static class OknoDialogoweWynikiAudiometriiWgNormWiekowych extends DialogFragment {
		public static final String WIEK = "wiek";
		public static final String CENTYL = "centyl";
		public static final String WIEKESTYMOWANY = "wiekEstymowany";
		public static final String POKAZWSKAZOWKEZAKRESCZEST = "pokazWskazowkeZakresCzest";
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Saved state is preferred over the arguments when it holds the values (a restored
			// dialog's state may not); any missing key reads as 0 or false.
			Bundle state = (savedInstanceState!=null && savedInstanceState.containsKey(WIEK)) ? savedInstanceState : getArguments();
			int wiek = (state!=null) ? state.getInt(WIEK) : 0;
			int centyl = (state!=null) ? state.getInt(CENTYL) : 0;
			int wiekEstym = (state!=null) ? state.getInt(WIEKESTYMOWANY) : 0;
			boolean pokazWskazowkeZakresCzest = (state!=null) ? state.getBoolean(POKAZWSKAZOWKEZAKRESCZEST, false) : false;
			
			View widok = getActivity().getLayoutInflater().inflate(R.layout.porownanie_do_norm_wiekowych, null);
			
			TextView porownanieDoNormWiekowych = (TextView)widok.findViewById(R.id.etykietaPorownanieDoNormWiekowych);
			TextView wskazowkaZakresCzest = (TextView)widok.findViewById(R.id.etykietaWskazowkaZakresCzest);
			TextView wskazowkaUstawienia = (TextView)widok.findViewById(R.id.etykietaWskazowkaUstawienia);
			
			// "%%wiekEstym" is replaced before "%%wiek" because the latter is a prefix of the
			// former. In the reverse order, "%%wiekEstym" would become the age followed by
			// "Estym".
			String wartosci = 
					getString(R.string.informacjaNormyWiekoweStatystyka)
					.replace("%%wiekEstym", Integer.valueOf(wiekEstym).toString())
					.replace("%%centyl", Integer.valueOf(centyl).toString())
					.replace("%%wiek", Integer.valueOf(wiek).toString());
			String wiekSluchu = 
					getString(R.string.informacjaWiekSluchu)
					.replace("%%wiekEstym", Integer.valueOf(wiekEstym).toString());
			String info;
			// Picks one of three messages with a 5-year tolerance. For wiek 50 and wiekEstym 60,
			// 50 < 55 selects the "Gorzej" text plus the hearing age. For wiekEstym 40, 45 < 50
			// selects "Lepiej". For wiekEstym 55 or 45, neither strict test holds, so "Podobnie"
			// is shown without the hearing age.
			if(wiek < wiekEstym-5) {
				info=wartosci + "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychGorzej) + " " + wiekSluchu + "\n";
			} else if(wiekEstym+5 < wiek) { 
				info=wartosci + "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychLepiej) + " " + wiekSluchu + "\n";
			} else {
				info=wartosci + "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychPodobnie) + "\n";
			}
			porownanieDoNormWiekowych.setText(info);
			
			wskazowkaUstawienia.setText(
					getString(R.string.informacjaWskazowkaUstawienia)
					.replace("%%menuUstawienia", getString(R.string.menuUstawienia))
					.replace("%%tytulWlasciwosciCzestBadania", getString(R.string.tytulWlasciwosciCzestBadania))
			);
			// Both hints appear together, and only when the confirm handler found the last listed
			// frequency at or below the split frequency.
			wskazowkaZakresCzest.setVisibility(pokazWskazowkeZakresCzest ? View.VISIBLE : View.GONE);
			wskazowkaUstawienia.setVisibility(pokazWskazowkeZakresCzest ? View.VISIBLE : View.GONE);
			wskazowkaUstawienia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), Ustawienia.class);
					startActivity(intent);
					// Posting with zero delay runs the second start after this click handler
					// returns, so CzestBadania is launched after Ustawienia and opens above it.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(getContext(), CzestBadania.class);
							startActivity(intent);
						}
					}, 0);
				}
			});
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setView(widok);
			adb.setPositiveButton(R.string.przyciskOk,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pops the top back-stack entry of the activity held in
						// BadanieSluchu.badanieSluchu, leaving this screen once the result is
						// acknowledged.
						BadanieSluchu.badanieSluchu.getSupportFragmentManager().popBackStack();
					}
				}
			);
			AlertDialog ad = adb.create();
			ad.setInverseBackgroundForced(true);
			// Taps outside the dialog do not dismiss it.
			ad.setCanceledOnTouchOutside(false);
			return ad;
		}
		
		/**
		 * Reuses an existing arguments bundle so that other keys are kept, and returns this so it
		 * can be chained into the show call. It must run before the dialog is added.
		 */
		public OknoDialogoweWynikiAudiometriiWgNormWiekowych ustalArgumenty(
				int wiek, int centyl, int wiekEstymowany,
				boolean pokazWskazowkeZakresCzest) {
			Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
			args.putInt(WIEK, wiek);
			args.putInt(CENTYL, centyl);
			args.putInt(WIEKESTYMOWANY, wiekEstymowany);
			args.putBoolean(POKAZWSKAZOWKEZAKRESCZEST, pokazWskazowkeZakresCzest);
			setArguments(args);
			return this;
		}
	}
	
	/**
	 * Starts empty and is replaced in onCreate when saved state or arguments exist; onCreateView
	 * hands it to the audiogram panel.
	 */
	protected AudiogramTonalny.Dane daneAudiogramu = new AudiogramTonalny.Dane();
	protected PanelAudiogramuTonalnegoZNormami panelAudiogramuTonalnegoZNormami;
	protected Button przyciskZatwierdz;
	protected ImageButton przyciskZwiekszWiek;
	protected ImageButton przyciskZmniejszWiek;
	protected TextView etykietaWiek;
	protected NumberPicker wyborWieku;
	protected View widok;
	protected Integer idBadania;
	
	public WynikiAudiometriiWgNormWiekowychFragment() {
	}
	
	/**
	 * Same bundle-reuse pattern as the dialog. idBadania is unboxed by putInt, so it must not be
	 * null.
	 */
	public WynikiAudiometriiWgNormWiekowychFragment ustalArgumenty(Integer idBadania, String daneAudiometriiTonalnej) {
		Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
		args.putInt(IDBADANIA, idBadania);
		args.putString(AUDIOGRAM_DANE, daneAudiometriiTonalnej);
		setArguments(args);
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments, so an audiogram written out by onSaveInstanceState is
		// the one restored after re-creation.
		Bundle state = (savedInstanceState!=null) ? savedInstanceState : getArguments();
		if(state != null) {
			daneAudiogramu = Dane.Parsuj(state.getString(AUDIOGRAM_DANE));
			idBadania = state.getInt(IDBADANIA);
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		widok = inflater.inflate(R.layout.wyniki_audiometrii_wg_norm_wiekowych, container, false);
		// SENSOR_LANDSCAPE exists only from API level 9, so older devices get fixed landscape
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		panelAudiogramuTonalnegoZNormami = (PanelAudiogramuTonalnegoZNormami) widok.findViewById(R.id.panelAudiogramuTonalnegoZNormami);
		panelAudiogramuTonalnegoZNormami.audiogram.ustalTytul(getString(R.string.etykietaSiatkaCentylowa));
		panelAudiogramuTonalnegoZNormami.audiogram.ustalRysowanieSiatkiCentylowej(true);
		panelAudiogramuTonalnegoZNormami.audiogram.ustalDane(daneAudiogramu);
		// Registering this fragment as the listener routes audiogram updates to uaktualniono.
		panelAudiogramuTonalnegoZNormami.audiogram.dodajPodsluchAudiogramu(this);
		panelAudiogramuTonalnegoZNormami.audiogram.ustalKoloryKrzywych(
				0xFFFFCCCC, 0xFFCCCCFF, 0xFFBEBEBE
		);
		panelAudiogramuTonalnegoZNormami.audiogram.ustalKolorWykresu(0xFFBEBEBE);
		panelAudiogramuTonalnegoZNormami.audiogram.ustalWiekDlaSiatkiCentylowej(WIEKSTART);
		przyciskZwiekszWiek = (ImageButton) widok.findViewById(R.id.przyciskZwiekszWiek);
		if(przyciskZwiekszWiek!=null) przyciskZwiekszWiek.setOnClickListener(this);
		przyciskZmniejszWiek = (ImageButton) widok.findViewById(R.id.przyciskZmniejszWiek);
		if(przyciskZmniejszWiek!=null) przyciskZmniejszWiek.setOnClickListener(this);
		etykietaWiek = (TextView) widok.findViewById(R.id.etykietaWiek);
		if(etykietaWiek!=null) etykietaWiek.setText(getString(R.string.etykietaWiek).replace("%%wiek", Integer.valueOf(WIEKSTART).toString()));
		wyborWieku = (NumberPicker) widok.findViewById(R.id.wyborWieku);
		if(wyborWieku!=null) {
			wyborWieku.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return getString(R.string.etykietaWiek).replace("%%wiek", Integer.valueOf(value).toString());
				}
			});
			// The 18–90 range matches the age search in dopasujWiek. Wrapping is turned off so the
			// wheel stops at both ends.
			wyborWieku.setMinValue(WIEKMIN);
			wyborWieku.setMaxValue(WIEKMAX);
			wyborWieku.setValue(WIEKSTART);
			wyborWieku.setWrapSelectorWheel(false);
			wyborWieku.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					panelAudiogramuTonalnegoZNormami.audiogram.ustalWiekDlaSiatkiCentylowej(newVal);
				}
			});
			// clear the input filters of the picker's internal text field
			try {
				// The field is looked up by its private name. If it is absent or inaccessible, the
				// exception is printed and the picker keeps its default filters.
				Field f = NumberPicker.class.getDeclaredField("mInputText");
				f.setAccessible(true);
				EditText inputText = (EditText)f.get(wyborWieku);
				inputText.setFilters(new InputFilter[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		przyciskZatwierdz = (Button) widok.findViewById(R.id.przyciskZatwierdzWiek);
		przyciskZatwierdz.setOnClickListener(this);
		// Stays disabled until the first uaktualniono call enables it.
		przyciskZatwierdz.setEnabled(false);
		return widok;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Data is saved only when present. onCreate reads this string back through Dane.Parsuj,
		// and the test id with it.
		if(panelAudiogramuTonalnegoZNormami.audiogram.podajDane()!=null) {
			outState.putString(AUDIOGRAM_DANE, panelAudiogramuTonalnegoZNormami.audiogram.podajDane().toString());
		}
		outState.putInt(IDBADANIA, idBadania);
		super.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void uaktualniono(Object nadawca) {
		panelAudiogramuTonalnegoZNormami.invalidate();
		// The grid age is a float and is rounded for the picker and the label; for example, 50.6
		// becomes 51.
		int wiek = Math.round(panelAudiogramuTonalnegoZNormami.audiogram.podajWiekDlaSiatkiCentylowej());
		if(wyborWieku!=null) wyborWieku.setValue(wiek);
		if(etykietaWiek!=null) etykietaWiek.setText(getString(R.string.etykietaWiek).replace("%%wiek", Integer.valueOf(wiek).toString()));
		if(przyciskZatwierdz!=null) przyciskZatwierdz.setEnabled(true);
	}
	
	/**
	 * Frequencies at or below CZESTPODZIALUAUDIOGRAMU use statProguSlyszenia, and higher ones use
	 * wysokoczestStatProguSlyszenia.
	 */
	private double podajProg(double czest, double wiek, double centyl) {
		return (czest<=AudiogramTonalny.CZESTPODZIALUAUDIOGRAMU) ?
				StatProguSlyszenia.statProguSlyszenia.estymujProg(czest, wiek, centyl)
				:
				StatProguSlyszenia.wysokoczestStatProguSlyszenia.estymujProg(czest, wiek, centyl);
	}
	
	/**
	 * For each age from 18 to 90, sums the squared differences between every side's threshold and
	 * the 50th-percentile prediction across all frequencies, then returns the age with the
	 * smallest sum. The strict < keeps the youngest age on ties. Example: one frequency, sides at
	 * 20 and 30, prediction 25 gives 25 + 25 = 50 for that age.
	 */
	private double dopasujWiek(Dane dane) {
		int wiekEstym=WIEKMIN;
		float suma2min=Float.MAX_VALUE;
		for (int wiek=WIEKMIN; wiek<=WIEKMAX; wiek++) {
			float suma2=0;
			for (int iczest=0; iczest<dane.czestotliwosci.length; iczest++) {
				double prog = podajProg(dane.czestotliwosci[iczest], wiek, 50);
				for(int strona=0; strona<dane.krzywaProgowa.length; strona++)
					suma2 += (dane.krzywaProgowa[strona][iczest] - prog) * (dane.krzywaProgowa[strona][iczest] - prog);
			}
			if(suma2<suma2min) { suma2min=suma2; wiekEstym=wiek; }
		}
		return wiekEstym;
	}
	
	/**
	 * Uses the same least-squares scheme with the age held fixed, scanning percentiles 1 to 99.
	 * Ties resolve to the lowest percentile.
	 */
	private int obliczCentyl(double wiek, Dane dane) {
		int centylEstym=WIEKMIN;
		float suma2min=Float.MAX_VALUE;
		for (int centyl=1; centyl<=99; centyl++) {
			float suma2=0;
			for (int iczest=0; iczest<dane.czestotliwosci.length; iczest++) {
				double prog = podajProg(dane.czestotliwosci[iczest], wiek, centyl);
				for(int strona=0; strona<dane.krzywaProgowa.length; strona++)
					suma2 += (dane.krzywaProgowa[strona][iczest] - prog) * (dane.krzywaProgowa[strona][iczest] - prog);
			}
			if(suma2<suma2min) { suma2min=suma2; centylEstym=centyl; }
		}
		return centylEstym;
	}

	@Override
	public void onClick(View v) {
		if(przyciskZatwierdz == v) {
			Dane dane = panelAudiogramuTonalnegoZNormami.audiogram.podajDane();
			// The grid age is rounded the same way as in uaktualniono, so the dialog shows the
			// value the picker displays.
			int wiek = Math.round(panelAudiogramuTonalnegoZNormami.audiogram.podajWiekDlaSiatkiCentylowej());
			
			int wiekEstymowany = (int)Math.round(dopasujWiek(dane));
			int centyl = obliczCentyl(wiek, dane);
			
			// True when the last listed frequency is at or below the split frequency. An empty
			// frequency array would throw here.
			boolean pokazWskazowkeZakresCzest = dane.czestotliwosci[dane.czestotliwosci.length-1] <= AudiogramTonalny.CZESTPODZIALUAUDIOGRAMU;
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// Running the write on a separate thread keeps repository I/O off the UI
					// thread. An IOException is only printed, and the dialog is shown without
					// waiting for the save.
					try {
						Repozytorium.zapiszWiek(getActivity().getBaseContext(), idBadania, wiek);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})).start();
			
			(new OknoDialogoweWynikiAudiometriiWgNormWiekowych()
				.ustalArgumenty(wiek, centyl, wiekEstymowany, pokazWskazowkeZakresCzest)
			).show(getFragmentManager(), null); // wyswietl okno dialogowe o otrzymanej estymacji
			
		} else {
			if(przyciskZwiekszWiek == v || przyciskZmniejszWiek == v) {
				float wiek = panelAudiogramuTonalnegoZNormami.audiogram.podajWiekDlaSiatkiCentylowej();
				// Steps the grid age by one year either way; this method makes no range check.
				wiek+= (przyciskZwiekszWiek == v) ? 1 : -1;
				panelAudiogramuTonalnegoZNormami.audiogram.ustalWiekDlaSiatkiCentylowej(wiek);
			}
		}
	}

	/**
	 * The remaining listener callbacks do nothing; only uaktualniono drives this screen.
	 */
	@Override
	public void zmienionoWidmo(Object nadawca) { }

	@Override
	public void zmienionoKrzywaProgowa(Object nadawca, int ind, int strona) { }

	@Override
	public void zmienionoPoziomWyrownaniaGlosnosci(Object nadawca, int ind) { }

	@Override
	public void zmienionoKrzywaZrozMowy(Object nadawca, int ind, int strona) { }

	@Override
	public void zakonczonoBadanie(Object nadawca) { }
}
