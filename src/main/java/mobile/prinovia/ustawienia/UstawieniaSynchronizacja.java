/*
 * Synchronization with the results server: the screen shows the sign-in dialog (LogowanieFragment)
 * and ends when the sign-in ends; a successful sign-in turns synchronization on, which
 * Ustawienia.czySynchronizacja reads. ZadanieWTle is the background task of its dialogs, the app's
 * usual one, except that after a failure the sign-in dialog comes back.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import mobile.prinovia.BadanieSluchu;

public class UstawieniaSynchronizacja extends FragmentActivity {

	public static class ZadanieWTle extends BadanieSluchu.ZadanieWTle {

		public ZadanieWTle(final Context context) {
			super(context);
		}

		@Override
		protected void zakonczZBledem() {
			super.zakonczZBledem();
			if (this.context instanceof UstawieniaSynchronizacja)
				((UstawieniaSynchronizacja) this.context).pokazLogowanie();
		}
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
