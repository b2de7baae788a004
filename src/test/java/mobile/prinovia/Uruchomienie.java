/*
 * Start command: runs the app under Robolectric, its host here, and works it line by line from
 * standard input: "tap <visible text or id name>", "type <id name> <text>", "press <text or id>"
 * and "release <text or id>" (touch down and up), "menu <title>" (an options menu item),
 * "wait <milliseconds>", "back" and "quit". An Activity that the app starts is shown until it
 * finishes.
 * After each line a second passes on the main looper, with the tones played along through
 * ZegarDzwieku, the background tasks run, and the screen is printed: the visible texts with their
 * id names, an open dialog's title, texts and buttons, and the latest toast. It does only the
 * host's part; the app's own code does the rest.
 */
package mobile.prinovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class Uruchomienie {

	public static void main(final String[] args) {
		final Result wynik = new JUnitCore().run(Sesja.class);
		for (final Failure blad : wynik.getFailures())
			System.err.println(blad.getTrace());
		System.exit(wynik.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Sesja {

		private Activity aktywnosc;
		/** The started Activities, the shown one last. */
		private final Deque<ActivityController<? extends Activity>> stos = new ArrayDeque<>();
		private Toast ostatniToast;

		@Test
		public void uruchom() throws Exception {
			// Background tasks run at once on the calling thread; their results come through the
			// main looper.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ZegarDzwieku.zainstaluj();
			stos.push(Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup());
			aktywnosc = stos.peek().get();
			pokaz();
			final BufferedReader wejscie = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String linia;
			while ((linia = wejscie.readLine()) != null && !linia.trim().equals("quit")) {
				linia = linia.trim();
				if (linia.isEmpty())
					continue;
				System.out.println("> " + linia);
				wykonaj(linia);
				pokaz();
			}
		}

		private void wykonaj(final String linia) throws ClassNotFoundException {
			final Dialog dialog = otwartyDialog();
			if (linia.equals("back")) {
				if (dialog != null)
					dialog.onBackPressed();
				else
					aktywnosc.onBackPressed();
			} else if (linia.startsWith("tap ")) {
				final View widok = znajdz(linia.substring(4).trim());
				if (widok == null)
					System.out.println("! nothing visible matches");
				else
					kliknij(widok);
			} else if (linia.startsWith("type ")) {
				final String[] czesci = linia.substring(5).trim().split(" ", 2);
				final View widok = znajdz(czesci[0]);
				if (widok instanceof EditText)
					((EditText) widok).setText(czesci.length > 1 ? czesci[1] : "");
				else
					System.out.println("! no text field " + czesci[0]);
			} else if (linia.startsWith("press ") || linia.startsWith("release ")) {
				final String[] czesci = linia.split(" ", 2);
				final View widok = znajdz(czesci[1].trim());
				if (widok == null)
					System.out.println("! nothing visible matches");
				else
					dotknij(widok, czesci[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
			} else if (linia.startsWith("menu ")) {
				MenuItem pozycja = null;
				final Menu menu = Shadows.shadowOf(aktywnosc).getOptionsMenu();
				for (int i = 0; menu != null && i < menu.size(); i++)
					if (menu.getItem(i).getTitle().toString().equals(linia.substring(5).trim()))
						pozycja = menu.getItem(i);
				if (pozycja == null)
					System.out.println("! no such menu item");
				else
					aktywnosc.onOptionsItemSelected(pozycja);
			} else if (linia.matches("wait \\d+"))
				ZegarDzwieku.uplyw(Long.parseLong(linia.substring(5)));
			else
				System.out.println("! commands: tap <text|id>, type <id> <text>, press <text|id>, release <text|id>, menu <title>, wait <ms>, back, quit");
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			ZegarDzwieku.uplyw(1000);
			przelaczAktywnosc();
		}

		/**
		 * Brings up each Activity that the app started, stopping the one under it, and returns to
		 * the one under a finished Activity.
		 */
		private void przelaczAktywnosc() throws ClassNotFoundException {
			// Robolectric hands the started Activities back newest first.
			final Deque<Intent> nowe = new ArrayDeque<>();
			Intent intent;
			while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				nowe.push(intent);
			for (final Intent nowy : nowe) {
				if (nowy.getComponent() == null) {
					System.out.println("! started outside the app: " + nowy);
					continue;
				}
				stos.peek().pause().stop();
				final Class<? extends Activity> klasa = Class.forName(nowy.getComponent().getClassName()).asSubclass(Activity.class);
				stos.push(Robolectric.buildActivity(klasa, nowy).setup());
			}
			while (stos.size() > 1 && stos.peek().get().isFinishing()) {
				stos.pop().pause().stop().destroy();
				stos.peek().restart().start().resume();
			}
			aktywnosc = stos.peek().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}

		/** Touches the middle of the view, down or up. */
		private void dotknij(final View widok, final int akcja) {
			final long teraz = SystemClock.uptimeMillis();
			final MotionEvent zdarzenie = MotionEvent.obtain(teraz, teraz, akcja, widok.getWidth() / 2f, widok.getHeight() / 2f, 0);
			widok.dispatchTouchEvent(zdarzenie);
			zdarzenie.recycle();
		}

		/** Clicks the view, the list row holding it, or its nearest clickable parent. */
		private void kliknij(View widok) {
			for (View v = widok; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof AdapterView) {
					final AdapterView<?> lista = (AdapterView<?>) v.getParent();
					final int pozycja = lista.getPositionForView(v);
					lista.performItemClick(v, pozycja, lista.getItemIdAtPosition(pozycja));
					return;
				}
				if (v.isClickable()) {
					v.performClick();
					return;
				}
			}
		}

		private Dialog otwartyDialog() {
			final Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		}

		/** The open dialog's window, else the Activity's. */
		private View korzen() {
			final Dialog dialog = otwartyDialog();
			return (dialog != null ? dialog.getWindow() : aktywnosc.getWindow()).getDecorView();
		}

		private View znajdz(final String cel) {
			return znajdz(korzen(), cel);
		}

		private View znajdz(final View widok, final String cel) {
			if (!widok.isShown())
				return null;
			if (cel.equals(nazwaId(widok)) || cel.equals(String.valueOf(widok.getContentDescription()))
					|| (widok instanceof TextView && cel.equals(((TextView) widok).getText().toString())))
				return widok;
			if (widok instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) widok).getChildCount(); i++) {
					final View znaleziony = znajdz(((ViewGroup) widok).getChildAt(i), cel);
					if (znaleziony != null)
						return znaleziony;
				}
			return null;
		}

		private String nazwaId(final View widok) {
			if (widok.getId() == View.NO_ID)
				return null;
			try {
				return widok.getResources().getResourceEntryName(widok.getId());
			} catch (final Resources.NotFoundException e) {
				return null;
			}
		}

		private void pokaz() {
			final View korzen = korzen();
			korzen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			korzen.layout(0, 0, 480, 800);
			System.out.println("--- screen ---");
			final Dialog dialog = otwartyDialog();
			if (dialog instanceof AlertDialog) {
				final CharSequence tytul = Shadows.shadowOf((AlertDialog) dialog).getTitle();
				if (tytul != null && tytul.length() > 0)
					System.out.println("dialog title: " + tytul);
			}
			wypisz(korzen);
			final Toast toast = ShadowToast.getLatestToast();
			if (toast != null && toast != ostatniToast) {
				ostatniToast = toast;
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}

		private void wypisz(final View widok) {
			if (!widok.isShown())
				return;
			if (widok instanceof TextView && (((TextView) widok).getText().length() > 0 || widok instanceof Checkable)) {
				final String id = nazwaId(widok);
				String opis = (id != null ? id + ": " : "") + ((TextView) widok).getText();
				if (widok instanceof Checkable)
					opis += ((Checkable) widok).isChecked() ? " [x]" : " [ ]";
				if (!widok.isEnabled())
					opis += " (disabled)";
				System.out.println(opis);
			} else if (!(widok instanceof TextView) && widok.getContentDescription() != null)
				System.out.println((nazwaId(widok) != null ? nazwaId(widok) + ": " : "") + "[" + widok.getContentDescription() + "]");
			if (widok instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) widok).getChildCount(); i++)
					wypisz(((ViewGroup) widok).getChildAt(i));
		}
	}
}
