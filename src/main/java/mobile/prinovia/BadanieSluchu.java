/*
 * The app's main Activity. It holds the fragment container and the processing icon, shows the
 * main menu on first start and opens the settings from its options menu, swaps screens with
 * zamienFragment, and runs ZadanieWTle background tasks (database and server work) with the
 * processing icon shown while they run.
 */
package mobile.prinovia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.ustawienia.Ustawienia;

public class BadanieSluchu extends FragmentActivity {

	/**
	 * A task whose wykonajWTle runs off the main thread; rozpocznij runs before it and
	 * zakonczZSukcesem after it on the main thread, the latter only when wykonajWTle returned
	 * true without an exception. Otherwise zakonczZBledem runs, by default an error toast.
	 */
	public static class ZadanieWTle extends AsyncTask<Void, Void, Boolean> {

		public ZadanieWTle(final Context context) {
			this.context = context;
		}

		public ZadanieWTle ustalMoznaAnulowac(final boolean moznaAnulowac) {
			this.moznaAnulowac = moznaAnulowac;
			return this;
		}

		public void uruchom() {
			execute();
		}

		public void rozpocznij() {
		}

		protected boolean wykonajWTle() throws IOException {
			return true;
		}

		protected void zakonczZSukcesem() {
		}

		/** Tells of the failure in a toast. */
		protected void zakonczZBledem() {
			Toast.makeText(this.context, R.string.etykietaBladPrzetwarzania, Toast.LENGTH_LONG).show();
		}

		@Override
		protected final void onPreExecute() {
			if (badanieSluchu != null) {
				badanieSluchu.zadanie = this;
			}
			rozpocznij();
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
			zakoncz();
			if (sukces) {
				zakonczZSukcesem();
			} else {
				zakonczZBledem();
			}
		}

		@Override
		protected final void onCancelled(final Boolean wynik) {
			zakoncz();
		}

		private void zakoncz() {
			if (badanieSluchu != null && badanieSluchu.zadanie == this) {
				badanieSluchu.zadanie = null;
				badanieSluchu.findViewById(R.id.ikonaPrzetwarzania).setVisibility(View.GONE);
			}
		}

		protected Context context;

		protected boolean moznaAnulowac = true;
	}

	public static SharedPreferences podajWlasciwosci(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Opens the store page of the given package, in the store app when there is one, else in a
	 * browser.
	 */
	public static void openAppPage(final Context context, final String pakiet) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKDOGOOGLEPLAY));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pakiet))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		badanieSluchu = this;
		setContentView(R.layout.badanie_sluchu);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.kontener, new WyborGlownyFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		if (badanieSluchu == this) {
			badanieSluchu = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (this.zadanie != null) {
			if (this.zadanie.moznaAnulowac) {
				this.zadanie.cancel(true);
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_glowne, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** The settings item opens the settings screen; the other items go to the shown screen. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menuUstawienia) {
			startActivity(new Intent(this, Ustawienia.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Hands key presses to the shown test screen first. */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.kontener);
		return (fragment instanceof BadanieFragment && ((BadanieFragment) fragment).onKeyDown(keyCode, event))
				|| super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces the shown screen with the given fragment, keeping the old one on the back stack;
	 * teraz carries the change out at once instead of on the next main loop pass, and is given
	 * when the shown screen's work has ended: it leaves the back stack, so Back skips it.
	 */
	public void zamienFragment(final Fragment fragment, final boolean teraz) {
		if (teraz) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.kontener, fragment)
				.addToBackStack(null).commit();
		if (teraz) {
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void pokazIkonePrzetwarzania() {
		findViewById(R.id.ikonaPrzetwarzania).setVisibility(View.VISIBLE);
	}

	public static BadanieSluchu badanieSluchu;

	public static boolean APLIKACJAPRO = false;

	public static String LINKDOGOOGLEPLAY;

	private ZadanieWTle zadanie;
}
