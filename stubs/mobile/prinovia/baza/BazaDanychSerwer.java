/*
 * Stand-in for the client of the remote results server, which cannot be had here: it reaches no
 * server, and every call fails with an IOException as it would without a connection. The app then
 * keeps its local database and shows its error messages.
 */
package mobile.prinovia.baza;

import android.content.Context;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import prinovia.AudiogramTonalny;

public class BazaDanychSerwer {

	public BazaDanychSerwer(final Context context) {
	}

	private static IOException brakSerwera() {
		return new IOException("Serwer bazy danych jest niedostępny");
	}

	public int zapiszDaneAudiometriiTonalnej(final WspKalibMobile wspKalib, final Integer idPacjenta,
			final Timestamp dataBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final AudiogramTonalny.Dane dane, final String opis, final String komentarz, final boolean usuniete)
			throws IOException {
		throw brakSerwera();
	}

	public void usunBadanie(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu)
			throws IOException {
		throw brakSerwera();
	}

	public boolean wczytajBadania(final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan, final Integer idBadania)
			throws IOException {
		throw brakSerwera();
	}

	public boolean wczytajListeWspKalib(final Context context, final ArrayList<String> wspKalibZPoprzednichBadan,
			final ArrayList<String> datyPoprzednichBadan, final int rodzajWsp) throws IOException {
		throw brakSerwera();
	}

	public void zapiszNotatke(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final String opis, final String komentarz) throws IOException {
		throw brakSerwera();
	}

	public void zapiszWiek(final Integer idBadania, final Timestamp dataModyfikacji, final Timestamp dataZapisu,
			final Integer wiek) throws IOException {
		throw brakSerwera();
	}

	public void wczytajWspKalib(final WspKalibMobile wspKalib) throws IOException {
		throw brakSerwera();
	}

	public void zapiszWspKalib(final WspKalibMobile wspKalib) throws IOException {
		throw brakSerwera();
	}

	public void zapiszSzumTlaBezKontroliBledu(final Integer idWspKalib, final Integer idBadania,
			final RejestratorSzumu.ParamSzumu paramSzumu) throws IOException {
		throw brakSerwera();
	}

	public void wczytajProgiSzumuTla(final RejestratorSzumu.ProgiSzumu progiSzumuTla,
			final RejestratorSzumu.ProgiSzumu progiRoznicySzumu) throws IOException {
		throw brakSerwera();
	}
}
