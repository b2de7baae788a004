/*
 * Lists the stored tests, newest first: the date of each test with its calibration kind. Shown
 * from the main menu and after a test is saved.
 */
package mobile.prinovia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prinovia.AudiogramTonalny;

public class PrzegladanieWynikowFragment extends Fragment {

	/** Stored tests as parallel lists, one entry per test. */
	public static class WynikiBadan {
		public ArrayList<Integer> id = new ArrayList<Integer>();
		public ArrayList<WspKalibMobile> wspKalib = new ArrayList<WspKalibMobile>();
		public ArrayList<Timestamp> dataBadania = new ArrayList<Timestamp>();
		public ArrayList<Timestamp> dataModyfikacji = new ArrayList<Timestamp>();
		public ArrayList<AudiogramTonalny.Dane> dane = new ArrayList<AudiogramTonalny.Dane>();
		public ArrayList<String> opis = new ArrayList<String>();
		public ArrayList<String> komentarz = new ArrayList<String>();
		public ArrayList<Integer> wiek = new ArrayList<Integer>();
	}

	/**
	 * Sets the tests to show; poBadaniu tells that the first one was just recorded, which the
	 * title then says.
	 */
	public PrzegladanieWynikowFragment ustalArgumenty(final WynikiBadan wynikiBadan, final boolean poBadaniu) {
		this.wynikiBadan = wynikiBadan;
		this.poBadaniu = poBadaniu;
		return this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View widok = inflater.inflate(R.layout.wybor, container, false);
		((android.widget.TextView) widok.findViewById(R.id.etykietaOpisWyboru)).setText(
				this.poBadaniu ? R.string.etykietaBadanieZapisane : R.string.etykietaWynikiBadan);
		final List<Map<String, String>> wiersze = new ArrayList<Map<String, String>>();
		for (int i = 0; i < this.wynikiBadan.id.size(); i++) {
			final Map<String, String> wiersz = new HashMap<String, String>(2);
			final Timestamp data = this.wynikiBadan.dataBadania.get(i);
			wiersz.put(WyborFragment.OPCJA, DateFormat.getDateFormat(getActivity()).format(data) + " "
					+ DateFormat.getTimeFormat(getActivity()).format(data));
			final String opis = this.wynikiBadan.wspKalib.get(i).podajOpisRodzajKalibracji(getActivity());
			wiersz.put(WyborFragment.OPIS, WspKalibMobile.zmienPoczNaWielkaLitere(opis));
			wiersze.add(wiersz);
		}
		((ListView) widok.findViewById(R.id.listaOpcji)).setAdapter(new SimpleAdapter(getActivity(), wiersze,
				android.R.layout.simple_list_item_2, new String[] { WyborFragment.OPCJA, WyborFragment.OPIS },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		return widok;
	}

	protected WynikiBadan wynikiBadan = new WynikiBadan();

	protected boolean poBadaniu = false;
}
