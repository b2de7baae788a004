/*
 * Synchronization with the results server: the screen shows the sign-in dialog (LogowanieFragment)
 * and ends when the sign-in ends; a successful sign-in turns synchronization on, which
 * Ustawienia.czySynchronizacja reads. ZadanieWTle is the background task of its dialogs: the
 * server work runs off the main thread, and zakonczZSukcesem follows on it when that work
 * succeeded; otherwise a toast tells of the failure and the sign-in dialog comes back.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;

public class UstawieniaSynchronizacja extends FragmentActivity {

	public static class ZadanieWTle extends AsyncTask<Void, Void, Boolean> {

		public ZadanieWTle(final Context context) {
			this.context = context;
		}

		public void uruchom() {
			execute();
		}

		protected boolean wykonajWTle() throws IOException {
			return true;
		}

		protected void zakonczZSukcesem() {
		}

		@Override
		protected final Boolean doInBackground(final Void... parametry) {
			try {
				return wykonajWTle();
			} catch (final IOException e) {
				return false;
			}
		}

		@Override
		protected final void onPostExecute(final Boolean sukces) {
			if (sukces)
				zakonczZSukcesem();
			else {
				Toast.makeText(this.context, R.string.etykietaBladPrzetwarzania, Toast.LENGTH_LONG).show();
				if (this.context instanceof UstawieniaSynchronizacja)
					((UstawieniaSynchronizacja) this.context).pokazLogowanie();
			}
		}

		protected Context context;
	}

	/** The screen being shown, for the dialogs' tasks that end it. */
	public static UstawieniaSynchronizacja ustawieniaSynchronizacja;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ustawieniaSynchronizacja = this;
		if (savedInstanceState == null)
			pokazLogowanie();
	}

	/** Shows the sign-in dialog, also after the password reminder or change. */
	public void pokazLogowanie() {
		new LogowanieFragment().show(getSupportFragmentManager(), null);
	}

	/** Ends the screen; synchronization is on after a successful sign-in. */
	public void zakoncz(final boolean zalogowano) {
		BadanieSluchu.podajWlasciwosci(this).edit().putBoolean(Ustawienia.SYNCHRONIZACJA, zalogowano).apply();
		finish();
	}
}
