/*
 * Robolectric tests of the settings screens: the hearing-test activity's settings menu item starts
 * Ustawienia, two item clicks in CzestBadania change the saved frequency list, and the sync
 * sign-in dialog rejects an address without "@". With a valid address, sign-in turns sync on,
 * keeps no password in the preferences, closes the screen and sends the one test saved beforehand
 * to the server database.
 */
package mobile.prinovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.ustawienia.Ustawienia;
import mobile.prinovia.ustawienia.UstawieniaSynchronizacja;
import prinovia.AudiogramTonalny;

@RunWith(RobolectricTestRunner.class)
public class UstawieniaTest {

	@Test
	public void menuOtwieraUstawienia() {
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		assertTrue(Shadows.shadowOf(aktywnosc).clickMenuItem(R.id.menuUstawienia));
		assertEquals(Ustawienia.class.getName(), Shadows.shadowOf(aktywnosc).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wybraneCzestotliwosciZmieniajaCzestBadania() {
		final CzestBadania aktywnosc = Robolectric.buildActivity(CzestBadania.class).setup().get();
		final ListView czestotliwosci = (ListView) ((ViewGroup) aktywnosc.findViewById(android.R.id.content)).getChildAt(0);
		// A ListView only creates child views after layout, so without this getChildAt would
		// return null; the 1600 px height leaves room for the row at position 13.
		czestotliwosci.layout(0, 0, 480, 1600);
		for (final int pozycja : new int[] { 0, 13 })
			czestotliwosci.performItemClick(czestotliwosci.getChildAt(pozycja), pozycja, pozycja);
		// The full saved frequency list expected after clicking the rows at positions 0 and 13.
		assertArrayEquals(new int[] { 250, 500, 1000, 2000, 3000, 4000, 6000, 8000, 16000 }, CzestBadania.wczytajCzestWybrane(aktywnosc));
	}

	@Test
	public void logowanieOdrzucaZlyEmailIWlaczaSynchronizacjeZWyslaniemBadan() throws Exception {
		// AsyncTask work runs at once on the calling thread, so saving and sign-in finish before
		// the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final BadanieSluchu badanie = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final AudiogramTonalny.Dane dane = new AudiogramTonalny.Dane();
		dane.ustalWartosciDomyslne(new int[] { 1000 });
		// One test is saved before sign-in so that enabling sync has something to send.
		new AudiometriaTonalnaFragment.ZapisDanychAudiometriiTonalnej(badanie, dane, new WspKalibMobile(5), null).uruchom();
		ShadowLooper.idleMainLooper();
		final UstawieniaSynchronizacja aktywnosc = Robolectric.buildActivity(UstawieniaSynchronizacja.class).setup().get();
		// The sign-in dialog opens as the screen is set up.
		final AlertDialog logowanie = ShadowAlertDialog.getLatestAlertDialog();
		final EditText login = (EditText) logowanie.findViewById(R.id.okienkoEdycjiLogin);
		((EditText) logowanie.findViewById(R.id.okienkoEdycjiHaslo)).setText("tajne1");
		login.setText("jan.example.com");
		logowanie.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The address without "@" leaves an error on the field and sync stays off.
		assertNotNull(login.getError());
		assertFalse(Ustawienia.czySynchronizacja(aktywnosc));
		login.setText("jan@example.com");
		logowanie.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the sign-in posted to the main looper.
		ShadowLooper.idleMainLooper();
		assertTrue(Ustawienia.czySynchronizacja(aktywnosc));
		assertNull(BadanieSluchu.podajWlasciwosci(aktywnosc).getString("prinoviaHaslo", null));
		assertTrue(aktywnosc.isFinishing());
		final PrzegladanieWynikowFragment.WynikiBadan naSerwerze = new PrzegladanieWynikowFragment.WynikiBadan();
		new BazaDanychSerwer(aktywnosc).wczytajBadania(naSerwerze, null);
		// Exactly one test on the server shows that the earlier saved test was sent.
		assertEquals(1, naSerwerze.id.size());
	}
}
