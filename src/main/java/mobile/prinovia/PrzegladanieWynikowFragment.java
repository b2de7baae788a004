/*
 * Lists the stored tests, newest first: the date of each test with its calibration kind. Shown
 * from the main menu and after a test is saved. A tapped test opens in another instance, which
 * shows that test with its actions; back returns to the list.
 */
package mobile.prinovia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.prinovia.baza.Repozytorium;
import prinovia.AudiogramTonalny;

/**
 * One class serves as both the list of tests and the detail of one test, and ind chooses which
 * onCreateView builds. The list and every detail screen opened from it hold the same WynikiBadan
 * object, so a saved note or a deletion in the detail is visible when Back rebuilds the list. The
 * detail buttons open further screens through zamienFragment, and they run database work through
 * ZadanieWTle tasks that change the shared lists only after the write succeeds.
 */
public class PrzegladanieWynikowFragment extends Fragment {

	/** Stored tests as parallel lists, one entry per test. */
	public static class WynikiBadan {
		/**
		 * Index i of every list describes the same test. The deletion handler removes index i from
		 * all eight lists together to keep them aligned.
		 */
		public ArrayList<Integer> id = new ArrayList<Integer>();
		public ArrayList<WspKalibMobile> wspKalib = new ArrayList<WspKalibMobile>();
		public ArrayList<Timestamp> dataBadania = new ArrayList<Timestamp>();
		public ArrayList<Timestamp> dataModyfikacji = new ArrayList<Timestamp>();
		public ArrayList<AudiogramTonalny.Dane> dane = new ArrayList<AudiogramTonalny.Dane>();
		public ArrayList<String> opis = new ArrayList<String>();
		public ArrayList<String> komentarz = new ArrayList<String>();
		/**
		 * An entry is null for a test stored without an age.
		 */
		public ArrayList<Integer> wiek = new ArrayList<Integer>();
	}

	/**
	 * Sets the tests to show; poBadaniu tells that the first one was just recorded, which the
	 * title then says.
	 */
	public PrzegladanieWynikowFragment ustalArgumenty(final WynikiBadan wynikiBadan, final boolean poBadaniu) {
		// The reference is kept, not copied, which is what lets a detail screen's edits reach the
		// list screen.
		this.wynikiBadan = wynikiBadan;
		this.poBadaniu = poBadaniu;
		return this;
	}

	/** Shows the test at the given position of the list instead of the list. */
	public PrzegladanieWynikowFragment ustalBadanie(final int ind) {
		this.ind = ind;
		return this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View widok = inflater.inflate(R.layout.przegladanie_wynikow, container, false);
		final TextView etykieta = (TextView) widok.findViewById(R.id.etykietaOpisWyboru);
		// With a position set, the title shows that row's date and calibration kind joined by a
		// comma, and pokazBadanie replaces the list.
		if (this.ind >= 0) {
			final Map<String, String> opis = podajOpisBadania(this.ind);
			etykieta.setText(opis.get(WyborFragment.OPCJA) + ", " + opis.get(WyborFragment.OPIS));
			pokazBadanie(widok);
			return widok;
		}
		etykieta.setText(this.poBadaniu ? R.string.etykietaBadanieZapisane : R.string.etykietaWynikiBadan);
		final List<Map<String, String>> wiersze = new ArrayList<Map<String, String>>();
		// Rows are built in list order, so a tapped row's position is also the test's index in
		// every list of wynikiBadan.
		for (int i = 0; i < this.wynikiBadan.id.size(); i++) {
			wiersze.add(podajOpisBadania(i));
		}
		final ListView lista = (ListView) widok.findViewById(R.id.listaBadan);
		lista.setAdapter(new SimpleAdapter(getActivity(), wiersze,
				android.R.layout.simple_list_item_2, new String[] { WyborFragment.OPCJA, WyborFragment.OPIS },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		// The tap opens a new instance on the same data with teraz false, so the list stays on the
		// back stack and Back returns to it.
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> av, final View v, final int pozycja, final long id) {
				((BadanieSluchu) getActivity()).zamienFragment(new PrzegladanieWynikowFragment()
						.ustalArgumenty(wynikiBadan, false).ustalBadanie(pozycja), false);
			}
		});
		return widok;
	}

	/** The date of the test and its calibration kind, as a list row shows them. */
	protected Map<String, String> podajOpisBadania(final int i) {
		// The capacity of 2 matches the two keys put below.
		final Map<String, String> wiersz = new HashMap<String, String>(2);
		final Timestamp data = this.wynikiBadan.dataBadania.get(i);
		// The date and the time are formatted in the device's own formats and joined by a space.
		wiersz.put(WyborFragment.OPCJA, DateFormat.getDateFormat(getActivity()).format(data) + " "
				+ DateFormat.getTimeFormat(getActivity()).format(data));
		// For an unknown kind the description is null; zmienPoczNaWielkaLitere passes null through
		// unchanged, so the second line is then empty.
		final String opis = this.wynikiBadan.wspKalib.get(i).podajOpisRodzajKalibracji(getActivity());
		wiersz.put(WyborFragment.OPIS, WspKalibMobile.zmienPoczNaWielkaLitere(opis));
		return wiersz;
	}

	/**
	 * Shows the chosen test: its audiogram, WHO grade and note, with the actions on it. A saved
	 * note and a deletion change the shared wynikiBadan, so the list shown on back has them too.
	 */
	protected void pokazBadanie(final View widok) {
		// Both parts share one layout, and only their visibility is switched here.
		widok.findViewById(R.id.listaBadan).setVisibility(View.GONE);
		widok.findViewById(R.id.badanie).setVisibility(View.VISIBLE);
		final AudiogramTonalny.Dane dane = this.wynikiBadan.dane.get(this.ind);
		((PanelAudiogramuTonalnego) widok.findViewById(R.id.panelAudiogramuTonalnego)).audiogram.ustalDane(dane);
		((KlasyfikacjaWHO) widok.findViewById(R.id.klasyfikacjaWHO)).ustalStopienNiedosluchu(dane);
		final EditText opis = (EditText) widok.findViewById(R.id.opis);
		final EditText komentarz = (EditText) widok.findViewById(R.id.komentarz);
		opis.setText(this.wynikiBadan.opis.get(this.ind));
		komentarz.setText(this.wynikiBadan.komentarz.get(this.ind));
		// The id, not ind, identifies the test in the callbacks. Each success handler finds its
		// position again with indexOf when the task ends.
		final Integer idBadania = this.wynikiBadan.id.get(this.ind);
		widok.findViewById(R.id.przyciskZapiszNotatke).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The texts are read on the main thread at the moment of the click, so the
				// background work gets only plain strings and touches no view.
				final String nowyOpis = opis.getText().toString();
				final String nowyKomentarz = komentarz.getText().toString();
				new BadanieSluchu.ZadanieWTle(getActivity()) {
					@Override
					public boolean wykonajWTle() throws IOException {
						Repozytorium.zapiszNotatke(this.context, idBadania, nowyOpis, nowyKomentarz);
						return true;
					}

					@Override
					protected void zakonczZSukcesem() {
						// This runs only after the database write succeeded; on failure the
						// default error toast appears and the shared lists keep the old note.
						final int i = wynikiBadan.id.indexOf(idBadania);
						wynikiBadan.opis.set(i, nowyOpis);
						wynikiBadan.komentarz.set(i, nowyKomentarz);
						Toast.makeText(this.context, R.string.etykietaNotatkaZapisana, Toast.LENGTH_SHORT).show();
					}
				}.uruchom();
			}
		});
		widok.findViewById(R.id.przyciskNormyWiekowe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((BadanieSluchu) getActivity()).zamienFragment(new WynikiAudiometriiWgNormWiekowychFragment()
						.ustalArgumenty(idBadania, dane.toString()), false);
			}
		});
		// Both calibration buttons receive this test's set, not the one currently stored in the
		// preferences.
		final WspKalibMobile wspKalib = this.wynikiBadan.wspKalib.get(this.ind);
		widok.findViewById(R.id.przyciskWeryfikacjaKalibracji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((BadanieSluchu) getActivity()).zamienFragment(new WeryfikacjaKalibracjiFragment().ustalArgumenty(wspKalib), false);
				// The verification screen is placed first, and then the information dialog is
				// shown over it.
				new WeryfikacjaKalibracjiFragment.OknoDialogoweInformacjiOWeryfikacjiKalibracjiFragment()
						.ustalArgumenty(wspKalib.rodzajWsp).show(getFragmentManager(), null);
			}
		});
		widok.findViewById(R.id.przyciskKorektaKalibracji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((BadanieSluchu) getActivity()).zamienFragment(new KorektaKalibracjiFragment()
						.ustalArgumenty(idBadania, dane.toString(), wspKalib.toString()), false);
				new KorektaKalibracjiFragment.OknoDialogoweInformacjiOKorekcieKalibracji().show(getFragmentManager(), null);
			}
		});
		widok.findViewById(R.id.przyciskUsunBadanie).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new BadanieSluchu.ZadanieWTle(getActivity()) {
					@Override
					public boolean wykonajWTle() throws IOException {
						// The repository takes a list of ids, and here it holds only this one
						// test.
						Repozytorium.usunBadanie(this.context, new ArrayList<Integer>(Arrays.asList(idBadania)));
						return true;
					}

					@Override
					protected void zakonczZSukcesem() {
						// Because i is an int, remove picks the remove(int index) overload, so the
						// entry at position i is dropped from each list rather than a matching
						// value.
						final int i = wynikiBadan.id.indexOf(idBadania);
						for (final List<?> lista : Arrays.<List<?>>asList(wynikiBadan.id, wynikiBadan.wspKalib,
								wynikiBadan.dataBadania, wynikiBadan.dataModyfikacji, wynikiBadan.dane,
								wynikiBadan.opis, wynikiBadan.komentarz, wynikiBadan.wiek))
							lista.remove(i);
						// Popping the back stack returns to the list, and the list's view is built
						// again from the shared lists, which no longer hold the deleted test.
						BadanieSluchu.badanieSluchu.getSupportFragmentManager().popBackStack();
					}
				}.uruchom();
			}
		});
	}

	/** Position of the shown test in wynikiBadan; -1 shows the list. */
	protected int ind = -1;

	/**
	 * Without ustalArgumenty the lists stay empty, so the list screen then shows no rows.
	 */
	protected WynikiBadan wynikiBadan = new WynikiBadan();

	/**
	 * This only chooses the list title, and it is reset to false for every detail screen opened
	 * from a tap.
	 */
	protected boolean poBadaniu = false;
}
