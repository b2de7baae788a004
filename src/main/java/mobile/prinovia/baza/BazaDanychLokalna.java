/*
 * The phone's own database of tests: one row per pure-tone test with its calibration set, dates,
 * note and age. A deleted test stays as a row marked deleted, so that synchronization can tell
 * the server about it.
 */
package mobile.prinovia.baza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Timestamp;
import java.util.ArrayList;

import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.WspKalibMobile;
import prinovia.AudiogramTonalny;

public class BazaDanychLokalna extends SQLiteOpenHelper {

	/** Second argument of wczytajBadania: only the tests that the server does not hold yet. */
	public static final Integer NIEZSYNCHRONIZOWANE = -1;

	public BazaDanychLokalna(final Context context) {
		this(context, "badania.db");
	}

	/** The same tables in another database file. */
	BazaDanychLokalna(final Context context, final String nazwa) {
		super(context, nazwa, null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE badania (id INTEGER PRIMARY KEY AUTOINCREMENT, idSerwer INTEGER,"
				+ " wspKalib TEXT, rodzajWsp INTEGER, dataBadania INTEGER, dataModyfikacji INTEGER,"
				+ " dataZapisu INTEGER, dane TEXT, opis TEXT, komentarz TEXT, wiek INTEGER,"
				+ " usuniete INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int staraWersja, final int nowaWersja) {
	}

	/** Stores a new test and returns its local id. */
	public int zapiszDaneAudiometriiTonalnej(final WspKalibMobile wspKalib, final Integer idSerwer,
			final Integer idPacjenta, final Timestamp dataBadania, final Timestamp dataModyfikacji,
			final Timestamp dataZapisu, final AudiogramTonalny.Dane dane, final String opis,
			final String komentarz, final boolean usuniete) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("idSerwer", idSerwer);
		wartosci.put("wspKalib", wspKalib.toString());
		wartosci.put("rodzajWsp", wspKalib.rodzajWsp);
		wartosci.put("dataBadania", dataBadania.getTime());
		wartosci.put("dataModyfikacji", dataModyfikacji.getTime());
		wartosci.put("dataZapisu", dataZapisu.getTime());
		wartosci.put("dane", AudiogramTonalny.Dane.konwertujDane(dane));
		wartosci.put("opis", opis);
		wartosci.put("komentarz", komentarz);
		wartosci.put("usuniete", usuniete ? 1 : 0);
		try (SQLiteDatabase db = getWritableDatabase()) {
			return (int) db.insertOrThrow("badania", null, wartosci);
		}
	}

	/** Records the id that the server gave to a local test. */
	public void zapiszIdBadania(final int id, final int idSerwer, final WspKalibMobile wspKalib) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("idSerwer", idSerwer);
		zmien(id, wartosci);
	}

	public void usunBadanie(final Integer id, final Timestamp dataModyfikacji, final Timestamp dataZapisu) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("usuniete", 1);
		wartosci.put("dataModyfikacji", dataModyfikacji.getTime());
		wartosci.put("dataZapisu", dataZapisu.getTime());
		zmien(id, wartosci);
	}

	public void zapiszNotatke(final Integer id, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final String opis, final String komentarz) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("opis", opis);
		wartosci.put("komentarz", komentarz);
		wartosci.put("dataModyfikacji", dataModyfikacji.getTime());
		wartosci.put("dataZapisu", dataZapisu.getTime());
		zmien(id, wartosci);
	}

	public void zapiszWiek(final Integer id, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final Integer wiek) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("wiek", wiek);
		wartosci.put("dataModyfikacji", dataModyfikacji.getTime());
		wartosci.put("dataZapisu", dataZapisu.getTime());
		zmien(id, wartosci);
	}

	private void zmien(final Integer id, final ContentValues wartosci) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.update("badania", wartosci, "id = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Fills wynikiBadan with the tests that are not deleted, newest first; with
	 * NIEZSYNCHRONIZOWANE only with those that have no server id. Always true.
	 */
	public boolean wczytajBadania(final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan, final Integer filtr) {
		final String warunek = NIEZSYNCHRONIZOWANE.equals(filtr) ? "usuniete = 0 AND idSerwer IS NULL" : "usuniete = 0";
		try (SQLiteDatabase db = getReadableDatabase();
				Cursor kursor = db.query("badania", new String[] { "id", "wspKalib", "dataBadania",
						"dataModyfikacji", "dane", "opis", "komentarz", "wiek" }, warunek, null, null, null,
						"dataBadania DESC, id DESC")) {
			while (kursor.moveToNext()) {
				final AudiogramTonalny.Dane dane = new AudiogramTonalny.Dane();
				AudiogramTonalny.Dane.konwertujObjekt(kursor.getString(4), dane);
				wynikiBadan.id.add(kursor.getInt(0));
				wynikiBadan.wspKalib.add(WspKalibMobile.Parsuj(kursor.getString(1)));
				wynikiBadan.dataBadania.add(new Timestamp(kursor.getLong(2)));
				wynikiBadan.dataModyfikacji.add(new Timestamp(kursor.getLong(3)));
				wynikiBadan.dane.add(dane);
				wynikiBadan.opis.add(kursor.getString(5));
				wynikiBadan.komentarz.add(kursor.getString(6));
				wynikiBadan.wiek.add(kursor.isNull(7) ? null : kursor.getInt(7));
			}
		}
		return true;
	}

	/**
	 * Lists the distinct calibration sets of the kept tests of the given kind (with its corrected
	 * kind), each with the dates of the tests that used it. Always true.
	 */
	public boolean wczytajListeWspKalib(final Context context, final ArrayList<String> wspKalibZPoprzednichBadan,
			final ArrayList<String> datyPoprzednichBadan, final int rodzajWsp) {
		try (SQLiteDatabase db = getReadableDatabase();
				Cursor kursor = db.rawQuery("SELECT wspKalib, dataBadania FROM badania WHERE usuniete = 0"
						+ " AND (rodzajWsp = ? OR rodzajWsp = ?) ORDER BY dataBadania DESC",
						new String[] { String.valueOf(rodzajWsp), String.valueOf(rodzajWsp + 3) })) {
			while (kursor.moveToNext()) {
				final String wspKalib = WspKalibMobile.Parsuj(kursor.getString(0)).toString(true);
				final String data = android.text.format.DateFormat.getDateFormat(context)
						.format(new java.util.Date(kursor.getLong(1)));
				final int ind = wspKalibZPoprzednichBadan.indexOf(wspKalib);
				if (ind < 0) {
					wspKalibZPoprzednichBadan.add(wspKalib);
					datyPoprzednichBadan.add(data);
				} else {
					datyPoprzednichBadan.set(ind, datyPoprzednichBadan.get(ind) + ", " + data);
				}
			}
		}
		return true;
	}
}
