/*
 * Calibration coefficients on the phone: the kind of headphones and calibration they come from
 * (rodzajWsp), the raw calibration data, a text form for bundles and storage (toString and
 * Parsuj), the last set of each kind kept in the preferences, and descriptions for the screens.
 * Kinds: 0 other headphones, 1 headphones from the set, 2 averaged set from the server,
 * 3 and 4 corrected sets of kinds 0 and 1, 5 and 6 tests without calibration.
 */
package mobile.prinovia;

import android.content.Context;
import android.preference.PreferenceManager;

import prinovia.Narzedzia;
import prinovia.klient.WspKalib;

public class WspKalibMobile extends WspKalib {

	public WspKalibMobile() {
		super();
	}

	public WspKalibMobile(final int rodzajWsp) {
		super();
		this.rodzajWsp = rodzajWsp;
	}

	/** The set of the text that toString gives. */
	public WspKalibMobile(final String tekst) {
		this(Parsuj(tekst));
	}

	public WspKalibMobile(final WspKalibMobile wzor) {
		super();
		this.id = wzor.id;
		this.rodzajWsp = wzor.rodzajWsp;
		this.czest = wzor.czest.clone();
		this.zeroRef = wzor.zeroRef.clone();
		this.daneSurowe = wzor.daneSurowe;
	}

	/** True once the set was calibrated, loaded or read from a server (its id is assigned). */
	public boolean saDane() {
		return this.id >= 0;
	}

	/** Reads the last stored set of this kind; without one the set stays empty. */
	public void wczytaj(final Context context) {
		final String tekst = PreferenceManager.getDefaultSharedPreferences(context).getString(podajKlucz(), null);
		if (tekst != null) {
			final WspKalibMobile zapisane = Parsuj(tekst);
			this.id = zapisane.id;
			this.czest = zapisane.czest;
			this.zeroRef = zapisane.zeroRef;
			this.daneSurowe = zapisane.daneSurowe;
		}
	}

	/** Stores this set as the last one of its kind, a corrected set in place of its original kind. */
	public void zapisz(final Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(podajKlucz(), toString()).apply();
	}

	private String podajKlucz() {
		return "wspKalib" + (this.rodzajWsp == 3 ? 0 : this.rodzajWsp == 4 ? 1 : this.rodzajWsp);
	}

	/** Description of the calibration kind, or null for an unknown kind. */
	public String podajOpisRodzajKalibracji(final Context context) {
		final String[] opisy = context.getResources().getStringArray(R.array.opisyRodzajuWspKalib);
		return this.rodzajWsp >= 0 && this.rodzajWsp < opisy.length ? opisy[this.rodzajWsp] : null;
	}

	/** Description shown above the chart of one ear: the right one for false, the left for true. */
	public String podajOpis(final Context context, final boolean lewe) {
		final String opis = podajOpisRodzajKalibracji(context);
		final String ucho = context.getString(lewe ? R.string.etykietaUchoLewe : R.string.etykietaUchoPrawe);
		return opis != null ? zmienPoczNaWielkaLitere(ucho) + ", " + opis : zmienPoczNaWielkaLitere(ucho);
	}

	public static String zmienPoczNaWielkaLitere(final String tekst) {
		return tekst == null || tekst.isEmpty() ? tekst : tekst.substring(0, 1).toUpperCase() + tekst.substring(1);
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/** Text form read by Parsuj; bezDanychSurowych leaves the raw data out. */
	public String toString(final boolean bezDanychSurowych) {
		final StringBuilder tekst = new StringBuilder();
		tekst.append(this.id).append('|').append(this.rodzajWsp).append('|');
		tekst.append(Narzedzia.konwertujTabDouble(this.czest, WZOR_LICZB)).append('|');
		tekst.append(Narzedzia.konwertujTabDouble(this.zeroRef, WZOR_LICZB));
		if (!bezDanychSurowych && this.daneSurowe != null) {
			tekst.append('|').append(this.daneSurowe);
		}
		return tekst.toString();
	}

	public static WspKalibMobile Parsuj(final String tekst) {
		final String[] pola = tekst.split("\\|", 5);
		final WspKalibMobile wspKalib = new WspKalibMobile(Integer.parseInt(pola[1]));
		wspKalib.id = Integer.parseInt(pola[0]);
		wspKalib.czest = Narzedzia.konwertujDoTabDouble(pola[2]);
		wspKalib.zeroRef = Narzedzia.konwertujDoTabDouble(pola[3]);
		wspKalib.daneSurowe = pola.length > 4 ? pola[4] : null;
		return wspKalib;
	}

	/** Keeps every digit of a double, so that Parsuj gives back the same values. */
	private static final String WZOR_LICZB = "0.#################";

	/** Rodzaj słuchawek i kalibracji, z których pochodzą współczynniki. */
	public int rodzajWsp = -1;

	/** Dane, z których wyznaczono współczynniki, w postaci tekstowej. */
	public String daneSurowe = null;
}
