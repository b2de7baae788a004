/*
 * Sends the tests of the local database that the server does not hold yet and stores the ids that
 * the server gives them.
 */
package mobile.prinovia.baza;

import android.content.Context;

import java.io.IOException;

import mobile.prinovia.PrzegladanieWynikowFragment;

public class SynchronizacjaDanych {

	public SynchronizacjaDanych(final Context context) {
		this.context = context;
	}

	/**
	 * Runs on the calling thread and talks to the server, so it is meant for the background task
	 * below. An IOException from any send ends the loop, and the tests after it are not sent in
	 * that run. Tests sent before the failure already have their server ids stored.
	 */
	public void synchronizuj() throws IOException {
		final BazaDanychLokalna lokalna = new BazaDanychLokalna(this.context);
		final PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
		lokalna.wczytajBadania(wyniki, BazaDanychLokalna.NIEZSYNCHRONIZOWANE);
		final BazaDanychSerwer serwer = new BazaDanychSerwer(this.context);
		// The lists of wyniki run in parallel. Index i picks the same test from each list, and the
		// size of id gives the count.
		for (int i = 0; i < wyniki.id.size(); i++) {
			final int idBadania = serwer.zapiszDaneAudiometriiTonalnej(wyniki.wspKalib.get(i), null,
					wyniki.dataBadania.get(i), wyniki.dataModyfikacji.get(i), wyniki.dataModyfikacji.get(i),
					wyniki.dane.get(i), wyniki.opis.get(i), wyniki.komentarz.get(i), false);
			// An id of zero or below leaves the local test without a server id.
			if (idBadania > 0) {
				lokalna.zapiszIdBadania(wyniki.id.get(i), idBadania, wyniki.wspKalib.get(i));
			}
		}
	}

	/**
	 * Returns at once. synchronizuj runs inside Repozytorium.ZadanieWTle, so an IOException
	 * reaches that task and not the caller.
	 */
	public void synchronizujWTle() {
		new Repozytorium.ZadanieWTle() {
			@Override
			protected void wykonajWTle() throws IOException {
				synchronizuj();
			}
		}.uruchom();
	}

	/**
	 * Opens both the local and the server database on each call.
	 */
	private final Context context;
}
