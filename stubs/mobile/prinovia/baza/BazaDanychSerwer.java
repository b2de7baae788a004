/*
 * Stand-in for the client of the remote results server, which cannot be had here. It keeps what
 * the server would keep in its own database file on this device ("serwer.db"): the tests (with
 * the local database's tables), the calibration sets sent by the phones, each with a server id,
 * and the background noise recorded with them. The averaged set of the kit headphones (kind 2) is
 * the mean of the kit calibrations (kind 1) that it holds. The noise thresholds are kept as they
 * are: this server holds none.
 */
package mobile.prinovia.baza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import prinovia.AudiogramTonalny;

public class BazaDanychSerwer {

	private final Baza baza;

	public BazaDanychSerwer(final Context context) {
		this.baza = new Baza(context);
	}

	private static class Baza extends BazaDanychLokalna {

		Baza(final Context context) {
			super(context, "serwer.db");
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			super.onCreate(db);
			db.execSQL("CREATE TABLE wspKalib (id INTEGER PRIMARY KEY AUTOINCREMENT, rodzajWsp INTEGER, tekst TEXT)");
			db.execSQL("CREATE TABLE szumTla (idWspKalib INTEGER, idBadania INTEGER, laeq REAL, laf10 REAL,"
					+ " laf50 REAL, laf90 REAL, ldeq REAL, ldf10 REAL, ldf50 REAL, ldf90 REAL, czasRejestracji REAL)");
		}
	}

	public int zapiszDaneAudiometriiTonalnej(final WspKalibMobile wspKalib, final Integer idPacjenta,
			final Timestamp dataBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final AudiogramTonalny.Dane dane, final String opis, final String komentarz, final boolean usuniete)
			throws IOException {
		return baza.zapiszDaneAudiometriiTonalnej(wspKalib, null, idPacjenta, dataBadania, dataModyfikacji,
				dataZapisu, dane, opis, komentarz, usuniete);
	}

	public void usunBadanie(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu)
			throws IOException {
		baza.usunBadanie(idBadania, dataModyfikacji, dataZapisu);
	}

	public boolean wczytajBadania(final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan, final Integer idBadania)
			throws IOException {
		return baza.wczytajBadania(wynikiBadan, null);
	}

	public boolean wczytajListeWspKalib(final Context context, final ArrayList<String> wspKalibZPoprzednichBadan,
			final ArrayList<String> datyPoprzednichBadan, final int rodzajWsp) throws IOException {
		return baza.wczytajListeWspKalib(context, wspKalibZPoprzednichBadan, datyPoprzednichBadan, rodzajWsp);
	}

	public void zapiszNotatke(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final String opis, final String komentarz) throws IOException {
		baza.zapiszNotatke(idBadania, dataModyfikacji, dataZapisu, opis, komentarz);
	}

	public void zapiszWiek(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final Integer wiek) throws IOException {
		baza.zapiszWiek(idBadania, dataModyfikacji, dataZapisu, wiek);
	}

	/**
	 * Fills the set with the newest one of its kind; for kind 2 with the mean of the kit
	 * calibrations, under the newest one's id. Without any the set is left as it is.
	 */
	public void wczytajWspKalib(final WspKalibMobile wspKalib) throws IOException {
		final int rodzaj = wspKalib.rodzajWsp == 2 ? 1 : wspKalib.rodzajWsp;
		try (SQLiteDatabase db = baza.getReadableDatabase();
				Cursor kursor = db.rawQuery("SELECT tekst FROM wspKalib WHERE rodzajWsp = ? ORDER BY id DESC",
						new String[] { String.valueOf(rodzaj) })) {
			int liczba = 0;
			while (kursor.moveToNext() && (liczba == 0 || wspKalib.rodzajWsp == 2)) {
				final WspKalibMobile zapisany = WspKalibMobile.Parsuj(kursor.getString(0));
				if (liczba == 0) {
					wspKalib.id = zapisany.id;
					wspKalib.czest = zapisany.czest;
					wspKalib.zeroRef = zapisany.zeroRef.clone();
					wspKalib.daneSurowe = wspKalib.rodzajWsp == 2 ? null : zapisany.daneSurowe;
				} else {
					for (int i = 0; i < wspKalib.zeroRef.length; i++)
						wspKalib.zeroRef[i] += zapisany.zeroRef[i];
				}
				liczba++;
			}
			for (int i = 0; liczba > 1 && i < wspKalib.zeroRef.length; i++)
				wspKalib.zeroRef[i] /= liczba;
		}
	}

	/** Stores the set and gives it the server's id. */
	public void zapiszWspKalib(final WspKalibMobile wspKalib) throws IOException {
		try (SQLiteDatabase db = baza.getWritableDatabase()) {
			final ContentValues wartosci = new ContentValues();
			wartosci.put("rodzajWsp", wspKalib.rodzajWsp);
			wspKalib.id = (int) db.insertOrThrow("wspKalib", null, wartosci);
			wartosci.put("tekst", wspKalib.toString());
			db.update("wspKalib", wartosci, "id = ?", new String[] { String.valueOf(wspKalib.id) });
		}
	}

	/** Stores the noise parameters; without any (nothing recorded) stores nothing. */
	public void zapiszSzumTlaBezKontroliBledu(final Integer idWspKalib, final Integer idBadania,
			final RejestratorSzumu.ParamSzumu paramSzumu) throws IOException {
		if (paramSzumu == null)
			return;
		final ContentValues wartosci = new ContentValues();
		wartosci.put("idWspKalib", idWspKalib);
		wartosci.put("idBadania", idBadania);
		wartosci.put("laeq", paramSzumu.laeq);
		wartosci.put("laf10", paramSzumu.laf10);
		wartosci.put("laf50", paramSzumu.laf50);
		wartosci.put("laf90", paramSzumu.laf90);
		wartosci.put("ldeq", paramSzumu.ldeq);
		wartosci.put("ldf10", paramSzumu.ldf10);
		wartosci.put("ldf50", paramSzumu.ldf50);
		wartosci.put("ldf90", paramSzumu.ldf90);
		wartosci.put("czasRejestracji", paramSzumu.czasRejestracji);
		try (SQLiteDatabase db = baza.getWritableDatabase()) {
			db.insertOrThrow("szumTla", null, wartosci);
		}
	}

	/** This server holds no thresholds, so the given ones stay as they are. */
	public void wczytajProgiSzumuTla(final RejestratorSzumu.ProgiSzumu progiSzumuTla,
			final RejestratorSzumu.ProgiSzumu progiRoznicySzumu) throws IOException {
	}
}
