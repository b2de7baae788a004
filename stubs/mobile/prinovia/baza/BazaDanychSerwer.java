/*
 * Stand-in for the client of the remote results server, which cannot be had here. It keeps what
 * the server would keep in its own database file on this device ("serwer.db"): the tests (with
 * the local database's tables), the calibration sets sent by the phones, each with a server id,
 * and the background noise recorded with them. The averaged set of the kit headphones (kind 2) is
 * the mean of the kit calibrations (kind 1) that it holds. The noise thresholds are kept as they
 * are: this server holds none. It also keeps the user accounts: a sign-in checks the password
 * against the stored hash, the account signed in last is the client's account, and the e-mails
 * that the server would send (the verification link, the password reminder) go to its outbox
 * table "wiadomosci", as no mail can be sent from here.
 */
package mobile.prinovia.baza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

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
			db.execSQL("CREATE TABLE konta (nazwa TEXT PRIMARY KEY, typ TEXT, skrotHasla TEXT, hasloAndroid TEXT,"
					+ " zweryfikowane INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE sesja (nazwa TEXT)");
			db.execSQL("CREATE TABLE wiadomosci (adres TEXT, tresc TEXT)");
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

	/**
	 * Signs in to the account, or opens it when there is none of that name; gives the password
	 * under which the device then uses it, or null for a wrong password.
	 */
	public String dodajKonto(final String nazwaKonta, final String typKonta, final String haslo, final String zeton)
			throws IOException {
		final String skrot = podajSkrot(nazwaKonta, haslo != null ? haslo : zeton);
		try (SQLiteDatabase db = baza.getWritableDatabase();
				Cursor kursor = db.rawQuery("SELECT skrotHasla, hasloAndroid FROM konta WHERE nazwa = ?",
						new String[] { nazwaKonta })) {
			if (kursor.moveToFirst())
				return skrot.equals(kursor.getString(0)) ? kursor.getString(1) : null;
			final ContentValues wartosci = new ContentValues();
			wartosci.put("nazwa", nazwaKonta);
			wartosci.put("typ", typKonta);
			wartosci.put("skrotHasla", skrot);
			wartosci.put("hasloAndroid", UUID.randomUUID().toString());
			db.insertOrThrow("konta", null, wartosci);
			return wartosci.getAsString("hasloAndroid");
		}
	}

	/** Makes the account the client's own, when the device password is its own. */
	public void ustalKonto(final String nazwaKonta, final String typKonta, final String hasloAndroid)
			throws IOException {
		try (SQLiteDatabase db = baza.getWritableDatabase();
				Cursor kursor = db.rawQuery("SELECT 1 FROM konta WHERE nazwa = ? AND typ = ? AND hasloAndroid = ?",
						new String[] { nazwaKonta, typKonta, hasloAndroid })) {
			if (!kursor.moveToFirst())
				throw new IOException("Nieznane konto");
			db.delete("sesja", null, null);
			final ContentValues wartosci = new ContentValues();
			wartosci.put("nazwa", nazwaKonta);
			db.insertOrThrow("sesja", null, wartosci);
		}
	}

	/** Whether the client's account has had its e-mail address confirmed. */
	public boolean sprawdzCzyKontoZweryfikowane() throws IOException {
		try (SQLiteDatabase db = baza.getReadableDatabase();
				Cursor kursor = db.rawQuery("SELECT zweryfikowane FROM konta WHERE nazwa = (SELECT nazwa FROM sesja)", null)) {
			return kursor.moveToFirst() && kursor.getInt(0) != 0;
		}
	}

	/** Puts the verification link of the client's account in the outbox. */
	public void wyslijEmailZLinkiemWeryfikacyjnym() throws IOException {
		try (SQLiteDatabase db = baza.getWritableDatabase();
				Cursor kursor = db.rawQuery("SELECT nazwa, hasloAndroid FROM konta WHERE nazwa = (SELECT nazwa FROM sesja)", null)) {
			if (kursor.moveToFirst())
				wyslij(db, kursor.getString(0), "weryfikacja " + kursor.getString(1));
		}
	}

	/** Puts a password reminder in the outbox; false when there is no such account. */
	public boolean przypomnijHaslo(final String nazwaKonta) throws IOException {
		try (SQLiteDatabase db = baza.getWritableDatabase();
				Cursor kursor = db.rawQuery("SELECT hasloAndroid FROM konta WHERE nazwa = ?", new String[] { nazwaKonta })) {
			if (!kursor.moveToFirst())
				return false;
			wyslij(db, nazwaKonta, "zmiana hasla " + kursor.getString(0));
			return true;
		}
	}

	/** Changes the password when the old one is right; false otherwise. */
	public boolean zmienHaslo(final String nazwaKonta, final String stareHaslo, final String noweHaslo)
			throws IOException {
		if (nazwaKonta == null)
			return false;
		final ContentValues wartosci = new ContentValues();
		wartosci.put("skrotHasla", podajSkrot(nazwaKonta, noweHaslo));
		try (SQLiteDatabase db = baza.getWritableDatabase()) {
			return db.update("konta", wartosci, "nazwa = ? AND skrotHasla = ?",
					new String[] { nazwaKonta, podajSkrot(nazwaKonta, stareHaslo) }) == 1;
		}
	}

	private static void wyslij(final SQLiteDatabase db, final String adres, final String tresc) {
		final ContentValues wartosci = new ContentValues();
		wartosci.put("adres", adres);
		wartosci.put("tresc", tresc);
		db.insertOrThrow("wiadomosci", null, wartosci);
	}

	/** SHA-256 of the account name and the password, in hex. */
	private static String podajSkrot(final String nazwaKonta, final String haslo) {
		try {
			final StringBuilder sb = new StringBuilder();
			for (final byte b : MessageDigest.getInstance("SHA-256").digest((nazwaKonta + "\n" + haslo).getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
