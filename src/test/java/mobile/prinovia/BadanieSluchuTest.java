/*
 * Robolectric tests that drive the pro BadanieSluchu activity as a user would. They pick list rows
 * through wybierz, press buttons and dialog buttons, and idle the main looper so fragment
 * transactions finish. They then check the fragment in R.id.kontener, dialog and toast texts, or
 * what Repozytorium and WspKalibMobile stored. Tests that save or load data make paused AsyncTasks
 * run on the calling thread, and hearing-test runs install ZegarDzwieku and call its uplyw between
 * presses.
 */
package mobile.prinovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.ustawienia.CzestBadania;
import prinovia.AudiogramTonalny;

@RunWith(RobolectricTestRunner.class)
public class BadanieSluchuTest {

	@Test
	public void startPokazujeMenuGlowneZDwiemaOpcjami() {
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final ListView lista = (ListView) aktywnosc.findViewById(R.id.listaOpcji);
		// Without a layout pass the ListView creates no child views, and getChildCount would be 0.
		lista.layout(0, 0, 480, 800);
		assertEquals(2, lista.getChildCount());
		assertEquals("Nowe badanie", ((TextView) lista.getChildAt(0).findViewById(android.R.id.text1)).getText());
		assertEquals("Wyniki badań", ((TextView) lista.getChildAt(1).findViewById(android.R.id.text1)).getText());
	}

	@Test
	public void wynikiBezBadanPokazujaKomunikat() {
		// AsyncTask background work then runs at once on this thread, so the empty result is known
		// before the toast is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		// Row 1 is the results entry; with nothing stored it shows only a toast.
		wybierz(aktywnosc, 1);
		assertEquals("Nie wykonano jeszcze żadnego badania.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noweBadanieBezKalibracjiOtwieraAudiometrieTonalna() {
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		wybierz(aktywnosc, 0);
		// Row 2 of the list shown next is the path without headphone calibration, the same one
		// rozpocznijBadanieBezKalibracji takes.
		wybierz(aktywnosc, 2);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(aktywnosc.getString(R.string.etykietaOpisWykonaniaAudiometriiTonalnej), Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the fragment transaction started by the positive button complete before the
		// container is read.
		ShadowLooper.idleMainLooper();
		final AudiometriaTonalnaFragment badanie = (AudiometriaTonalnaFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		// Without calibration the test runs with coefficient set 5, the set other tests pass as
		// WspKalibMobile(5).
		assertEquals(5, badanie.wspKalib.rodzajWsp);
		assertTrue(((RadioButton) aktywnosc.findViewById(R.id.przyciskStrPrawa)).isChecked());
		badanie.wstrzymajBadanie();
	}

	/** Each microphone is quiet for 10 intervals, loud for the next 20, then quiet again. */
	@Test
	public void glosnyMikrofonPrzezKilkaInterwalowPokazujeJednoOstrzezenie() throws Exception {
		// computeIfAbsent gives each AudioRecord one source with its own read counter, so every
		// microphone sees the same quiet, loud, quiet sequence.
		final java.util.Map<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource> zrodla = new java.util.concurrent.ConcurrentHashMap<>();
		ShadowAudioRecord.setSourceProvider(nagranie -> zrodla.computeIfAbsent(nagranie, n -> new ShadowAudioRecord.AudioRecordSource() {
			private int odczyty;

			@Override
			public int readInShortArray(final short[] probki, final int od, final int ile, final boolean blokujaco) {
				// Reads 0 to 9 and from 30 on are silent, and reads 10 to 29 are filled with 3000;
				// each call counts once, whatever its length.
				java.util.Arrays.fill(probki, od, od + ile, (short) (odczyty >= 10 && odczyty < 30 ? 3000 : 0));
				odczyty++;
				return ile;
			}
		}));
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		rozpocznijBadanieBezKalibracji(aktywnosc);
		ShadowLooper.idleMainLooper();
		final BadanieFragment badanie = (BadanieFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		// Waits at most 500 times 10 ms, 5 s in all, until the background-noise distribution holds
		// 40 elements.
		for (int i = 0; i < 500 && badanie.rejestratorSzumu.rozkladSzumuTla.podajLiczbeElem() < 40; i++)
			Thread.sleep(10);
		badanie.wstrzymajBadanie();
		ShadowAudioRecord.clearSource();
		ShadowLooper.idleMainLooper();
		final String ostrzezenie = aktywnosc.getString(R.string.etykietaZaDuzySzum);
		// Counts dialogs that are showing, belong to this activity and carry the noise warning;
		// exactly one means the loud span gave a single warning, not one per loud interval.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
				&& ((android.content.ContextWrapper) d.getContext()).getBaseContext() == aktywnosc
				&& ostrzezenie.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))).count());
	}

	/** New test, no headphone calibration, OK on the information dialog. */
	private static void rozpocznijBadanieBezKalibracji(final BadanieSluchu aktywnosc) {
		wybierz(aktywnosc, 0);
		wybierz(aktywnosc, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Presses Back and gives the screen then shown. */
	private static android.support.v4.app.Fragment wstecz(final BadanieSluchu aktywnosc) {
		// The idle lets the back-stack pop finish, so the container then holds the screen shown.
		aktywnosc.onBackPressed();
		ShadowLooper.idleMainLooper();
		return aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
	}

	private static void wybierz(final BadanieSluchu aktywnosc, final int pozycja) {
		wybierz(aktywnosc, R.id.listaOpcji, pozycja);
	}

	private static void wybierz(final BadanieSluchu aktywnosc, final int idListy, final int pozycja) {
		final ListView lista = (ListView) aktywnosc.findViewById(idListy);
		// Laid out on every call because the list may belong to a newly shown fragment whose rows
		// do not exist yet.
		lista.layout(0, 0, 480, 800);
		lista.performItemClick(lista.getChildAt(pozycja), pozycja, pozycja);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sluchawkiZZestawuBezWspolczynnikowProponujaKalibracje() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		wybierz(aktywnosc, 0);
		// Row 0 of the headphone list: with no stored coefficients for these headphones the app
		// shows BrakWspKalibSluchawkiZZestawuFragment.
		wybierz(aktywnosc, 0);
		assertTrue(aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener) instanceof BrakWspKalibSluchawkiZZestawuFragment);
		// Accepting its proposal opens the Bekesy calibration for coefficient set 1.
		wybierz(aktywnosc, 0);
		final KalibracjaBekesyegoFragment kalibracja = (KalibracjaBekesyegoFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		assertEquals(1, kalibracja.rodzajWspKalib);
	}

	@Test
	public void badanieTonalneOdpowiedzianeWKazdymPunkcieZapisujeSieRazIPowrotOmijaZakonczoneBadanie() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ZegarDzwieku.zainstaluj();
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		// The frequencies 1000 and 2000 Hz are stored as "1000;2000", the text konwertujTabInt
		// makes, so the test has 2 frequencies × 2 sides = 4 points.
		BadanieSluchu.podajWlasciwosci(aktywnosc).edit().putString(CzestBadania.CZESTBADANIA, prinovia.Narzedzia.konwertujTabInt(new int[] { 1000, 2000 })).commit();
		rozpocznijBadanieBezKalibracji(aktywnosc);
		// Each point takes one press of przyciskSlysze and then one of przyciskNaGranicySlyszenia,
		// with uplyw(1000) after each press; the fourth point completes the test.
		for (int punkt = 0; punkt < 4; punkt++) {
			aktywnosc.findViewById(R.id.przyciskSlysze).performClick();
			ZegarDzwieku.uplyw(1000);
			aktywnosc.findViewById(R.id.przyciskNaGranicySlyszenia).performClick();
			ZegarDzwieku.uplyw(1000);
		}
		assertEquals(aktywnosc.getString(R.string.etykietaBadanieZapisane), tekst(aktywnosc, R.id.etykietaOpisWyboru));
		// Back skips the finished test screen and lands on the headphone choice.
		assertTrue(wstecz(aktywnosc) instanceof WyborSluchawekFragment);
		final PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
		Repozytorium.wczytajBadania(aktywnosc, wyniki);
		assertEquals(1, wyniki.id.size());
		// Every point ends at 35, 5 below the 40 dB HL start that ustalWartosciDomyslne gives.
		assertEquals("[[35, 35], [35, 35]]", java.util.Arrays.deepToString(wyniki.dane.get(0).krzywaProgowa));
	}

	@Test
	public void kalibracjaBekesyegoPrzezNaciskanieIZwalnianieZapisujeWspolczynniki() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ZegarDzwieku.zainstaluj();
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		wybierz(aktywnosc, 0);
		wybierz(aktywnosc, 0);
		wybierz(aktywnosc, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Before any tracking, the calibration has no result to convert.
		assertNull(((KalibracjaBekesyegoFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener)).konwertujWynikiNaWspKalib());
		aktywnosc.findViewById(R.id.przyciskStartStop).performClick();
		ShadowLooper.idleMainLooper();
		final WspKalibMobile wspKalib = new WspKalibMobile(1);
		// Up to 60 rounds of press and release, with uplyw(5000) after each event, re-reading set
		// 1 after each round until it holds data.
		for (int i = 0; i < 60 && !wspKalib.saDane(); i++) {
			final View przycisk = aktywnosc.findViewById(R.id.przyciskSlyszeNieslysze);
			for (final int akcja : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// The button may be gone once the calibration ends and the screen changes, hence
				// the null check.
				if (przycisk != null)
					przycisk.dispatchTouchEvent(MotionEvent.obtain(0, 0, akcja, 0, 0, 0));
				ZegarDzwieku.uplyw(5000);
			}
			wspKalib.wczytaj(aktywnosc);
		}
		assertTrue(wspKalib.saDane());
		for (final double zeroRef : wspKalib.zeroRef)
			assertTrue(zeroRef > 0 && zeroRef < 12);
		// After calibration the container holds the tonal test, now using set 1.
		final AudiometriaTonalnaFragment badanie = (AudiometriaTonalnaFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		assertEquals(1, badanie.wspKalib.rodzajWsp);
		assertTrue(wstecz(aktywnosc) instanceof WyborSluchawekFragment);
		assertFalse(wstecz(aktywnosc) instanceof KalibracjaBekesyegoFragment);
	}

	@Test
	public void wynikiPokazujaBadanieZapisujaNotatkeIUsuwajaBadanie() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		// Two tests are saved, with side 0 at 50 and at 10 dB HL; side 1 keeps the default 40.
		for (final int prog : new int[] { 50, 10 }) {
			final AudiogramTonalny.Dane dane = new AudiogramTonalny.Dane();
			dane.ustalWartosciDomyslne(new int[] { 500, 1000, 2000, 4000 });
			java.util.Arrays.fill(dane.krzywaProgowa[0], prog);
			new AudiometriaTonalnaFragment.ZapisDanychAudiometriiTonalnej(aktywnosc, dane, new WspKalibMobile(5), null).uruchom();
			ShadowLooper.idleMainLooper();
		}
		// Clears the back stack so the main menu is shown again.
		aktywnosc.getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ShadowLooper.idleMainLooper();
		wybierz(aktywnosc, 1);
		// Row 1 is the first saved test: 45dB matches (50 + 40) / 2, where the second test would
		// give (10 + 40) / 2 = 25.
		wybierz(aktywnosc, R.id.listaBadan, 1);
		assertEquals(aktywnosc.getString(R.string.stopienNiedosluchu1), tekst(aktywnosc, R.id.stopienNiedosluchu));
		assertEquals("45dB", tekst(aktywnosc, R.id.etykietaWartSredniProgObustronny));
		((TextView) aktywnosc.findViewById(R.id.opis)).setText("kontrola");
		// The note is saved, both Backs lead to the menu, and reopening the same row must show the
		// note again.
		aktywnosc.findViewById(R.id.przyciskZapiszNotatke).performClick();
		ShadowLooper.idleMainLooper();
		aktywnosc.onBackPressed();
		aktywnosc.onBackPressed();
		ShadowLooper.idleMainLooper();
		wybierz(aktywnosc, 1);
		wybierz(aktywnosc, R.id.listaBadan, 1);
		assertEquals("kontrola", tekst(aktywnosc, R.id.opis));
		aktywnosc.findViewById(R.id.przyciskUsunBadanie).performClick();
		ShadowLooper.idleMainLooper();
		final ListView lista = (ListView) aktywnosc.findViewById(R.id.listaBadan);
		lista.layout(0, 0, 480, 800);
		// After the deletion the list shows one row, and reopening the results shows that the
		// adapter still holds one test.
		assertEquals(1, lista.getChildCount());
		aktywnosc.onBackPressed();
		ShadowLooper.idleMainLooper();
		wybierz(aktywnosc, 1);
		assertEquals(1, ((ListView) aktywnosc.findViewById(R.id.listaBadan)).getAdapter().getCount());
	}

	private static String tekst(final BadanieSluchu aktywnosc, final int id) {
		return ((TextView) aktywnosc.findViewById(id)).getText().toString();
	}

	@Test
	public void badanieTonalneGraTonPrzezSciezkeDzwieku() throws Exception {
		final AtomicInteger bajty = new AtomicInteger();
		// Sums the bytes written to any AudioTrack, which shows whether the generator played
		// sound.
		ShadowAudioTrack.addAudioDataListener((sciezka, dane, format) -> bajty.addAndGet(dane.length));
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final AudioManager audioManager = (AudioManager) aktywnosc.getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 0, so the final check shows the stream was set to the generator's
		// index.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		rozpocznijBadanieBezKalibracji(aktywnosc);
		ShadowLooper.idleMainLooper();
		final AudiometriaTonalnaFragment badanie = (AudiometriaTonalnaFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		// Waits at most 100 times 20 ms for the first audio data.
		for (int i = 0; i < 100 && bajty.get() == 0; i++)
			Thread.sleep(20);
		badanie.wstrzymajBadanie();
		assertTrue(bajty.get() > 0);
		final int indeks = ((GeneratorDzwieku) badanie.generatorDzwieku).indGlosnosci;
		assertTrue(indeks > 0);
		// The volume index must be above 0 and equal to the stream volume that was 0 before the
		// test started.
		assertEquals(indeks, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The screen is re-created (as on rotation) before the age is confirmed and once after. */
	@Test
	public void normyWiekoweSzacujaWiekSluchuIZapisujaWiek() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final org.robolectric.android.controller.ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup();
		BadanieSluchu aktywnosc = kontroler.get();
		final AudiogramTonalny.Dane dane = new AudiogramTonalny.Dane();
		dane.ustalWartosciDomyslne(new int[] { 1000, 4000 });
		// 11 and 34 dB HL match the median at age 70 in StatProguSlyszenia: 0.0040 × (70 − 18)² =
		// 10.8 at 1000 Hz and 0.0125 × 52² = 33.8 at 4000 Hz, the age the dialog is expected to
		// name.
		dane.krzywaProgowa = new int[][] { { 11, 34 }, { 11, 34 } };
		new AudiometriaTonalnaFragment.ZapisDanychAudiometriiTonalnej(aktywnosc, dane, new WspKalibMobile(5), null).uruchom();
		ShadowLooper.idleMainLooper();
		wybierz(aktywnosc, R.id.listaBadan, 0);
		aktywnosc.findViewById(R.id.przyciskNormyWiekowe).performClick();
		ShadowLooper.idleMainLooper();
		// The age buttons below must still be found after this re-creation.
		aktywnosc = kontroler.recreate().get();
		// One press of przyciskZwiekszWiek, then confirmation; the text below expects age 51.
		aktywnosc.findViewById(R.id.przyciskZwiekszWiek).performClick();
		aktywnosc.findViewById(R.id.przyciskZatwierdzWiek).performClick();
		ShadowLooper.idleMainLooper();
		aktywnosc = kontroler.recreate().get();
		ShadowLooper.idleMainLooper();
		final String porownanie = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etykietaPorownanieDoNormWiekowych)).getText().toString();
		assertTrue(porownanie, porownanie.startsWith("Wiek: 51 lat.") && porownanie.contains("wiekowi około 70 lat"));
		PrzegladanieWynikowFragment.WynikiBadan wyniki = null;
		// Polls the repository up to 100 times, 20 ms apart, until the first test has age 51
		// stored.
		for (int i = 0; i < 100; i++, Thread.sleep(20)) {
			wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
			Repozytorium.wczytajBadania(aktywnosc, wyniki);
			if (Integer.valueOf(51).equals(wyniki.wiek.get(0)))
				break;
		}
		assertEquals(Integer.valueOf(51), wyniki.wiek.get(0));
	}

	/**
	 * Saves a test of 40 dB HL at 500 to 4000 Hz with calibration set 5, opens it from the results,
	 * chooses the given action and closes the action's information dialog.
	 */
	private static BadanieSluchu otworzAkcjeZapisanegoBadania(final int idAkcji) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final AudiogramTonalny.Dane dane = new AudiogramTonalny.Dane();
		dane.ustalWartosciDomyslne(new int[] { 500, 1000, 2000, 4000 });
		new AudiometriaTonalnaFragment.ZapisDanychAudiometriiTonalnej(aktywnosc, dane, new WspKalibMobile(5), null).uruchom();
		ShadowLooper.idleMainLooper();
		wybierz(aktywnosc, R.id.listaBadan, 0);
		aktywnosc.findViewById(idAkcji).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return aktywnosc;
	}

	@Test
	public void korektaKalibracjiPrzesuwaWspolczynnikiORozniceProgow() {
		final BadanieSluchu aktywnosc = otworzAkcjeZapisanegoBadania(R.id.przyciskKorektaKalibracji);
		// 18 rounds, each one przyciskZwiekszNat press and one przyciskZatwierdzWiek press
		// followed by uplyw(1000), finish the correction.
		for (int punkt = 0; punkt < 18; punkt++) {
			aktywnosc.findViewById(R.id.przyciskZwiekszNat).performClick();
			ZegarDzwieku.uplyw(1000);
			aktywnosc.findViewById(R.id.przyciskZatwierdzWiek).performClick();
			ZegarDzwieku.uplyw(1000);
		}
		assertEquals(aktywnosc.getString(R.string.etykietaKorektaDlaSluchawekUzytkownikaZakonczona), ShadowToast.getTextOfLatestToast());
		final WspKalibMobile skorygowane = new WspKalibMobile(3);
		skorygowane.wczytaj(aktywnosc);
		final WspKalibMobile dawne = new WspKalibMobile(5);
		// Each zeroRef of set 3 must equal set 5's minus 5, to within 1e-9.
		for (int i = 0; i < dawne.zeroRef.length; i++)
			assertEquals(dawne.zeroRef[i] - 5, skorygowane.zeroRef[i], 1e-9);
	}

	@Test
	public void weryfikacjaKalibracjiPoZakonczonymSledzeniuPokazujeZgodnosc() {
		final BadanieSluchu aktywnosc = otworzAkcjeZapisanegoBadania(R.id.przyciskWeryfikacjaKalibracji);
		final WeryfikacjaKalibracjiFragment weryfikacja = (WeryfikacjaKalibracjiFragment) aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
		final prinovia.AudiogramBekesyego.Dane sledzenie = new prinovia.AudiogramBekesyego.Dane();
		sledzenie.czestotliwosci[0] = new double[30];
		sledzenie.krzywa[0] = new double[30];
		for (int k = 0; k < 30; k++) {
			// Quarter-octave steps from 125 Hz: k = 4 gives 250 Hz, and k = 29 gives 125 × 2^7.25
			// ≈ 19 kHz.
			sledzenie.czestotliwosci[0][k] = 125 * Math.pow(2, k / 4.0);
			sledzenie.krzywa[0][k] = k % 2 == 0 ? 5 : -5;
		}
		weryfikacja.audiometria.ustalDane(sledzenie, true);
		aktywnosc.findViewById(R.id.przyciskStartStop).performClick();
		ShadowLooper.idleMainLooper();
		final Dialog wynik = ShadowDialog.getLatestDialog();
		// With this tracking the result dialog is expected to report good agreement.
		assertEquals(aktywnosc.getString(R.string.etykietaZgodnoscDobra), ((TextView) wynik.findViewById(R.id.etykietaZgodnosc)).getText().toString());
	}
}
