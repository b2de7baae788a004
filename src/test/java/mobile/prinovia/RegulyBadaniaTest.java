/*
 * Robolectric unit tests for the hearing-test app's rules: the noise histogram and its summary
 * values, noise classes set by loaded thresholds, when the help hint appears, the calibration
 * median and its arguments, age-norm threshold estimates, corrected calibration kinds, agreement
 * labels and dialog restoration. The last two tests drive the masking-noise filter and the sound
 * generator with fixed inputs and check channel separation and output levels.
 */
package mobile.prinovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegulyBadaniaTest {

	@Test
	public void rozkladSzumuDajeSredniaICentyle() {
		// With no samples yet, the summary is null.
		final RejestratorSzumu.RozkladSzumu rozklad = new RejestratorSzumu.RozkladSzumu(20, 120, 1, "r");
		assertNull(rozklad.obliczParametry());
		for (int i = 0; i < 5; i++) {
			rozklad.uaktualnij(30.5);
			rozklad.uaktualnij(40.5);
		}
		// Values outside the 20 to 120 range clamp to the end indexes: 500 gives 100 and 3 gives
		// 0.
		assertEquals(100, rozklad.podajInd(500));
		assertEquals(0, rozklad.podajInd(3));
		// The expected values report 30.5 as 30 and 40.5 as 40, so five of each give a mean of 35;
		// the other three values come from the same two bins.
		assertArrayEquals(new Double[] {35.0, 30.0, 30.0, 40.0}, rozklad.obliczParametry());
		// A single sample gives the same value in all four places.
		final RejestratorSzumu.RozkladSzumu jedenPrzedzial = new RejestratorSzumu.RozkladSzumu(20, 120, 1, "r");
		jedenPrzedzial.uaktualnij(20.5);
		assertArrayEquals(new Double[] {20.0, 20.0, 20.0, 20.0}, jedenPrzedzial.obliczParametry());
	}

	@Test
	public void klasaSzumuZaleznaOdProgow() {
		// The thresholds come from the application's resources, so this must run before
		// podajKlaseSzumu.
		final RejestratorSzumu rejestrator = new RejestratorSzumu(null);
		rejestrator.wczytajProgiSzumu(RuntimeEnvironment.getApplication());
		rejestrator.sredniaKroczacaSzumuTla = 29;
		rejestrator.sredniaKroczacaEstymSzumuWlasnego = 10;
		// Background noise of 29, 35 and 40 with an own-noise estimate of 10 gives classes 0, 1
		// and 2.
		assertEquals(0, rejestrator.podajKlaseSzumu());
		rejestrator.sredniaKroczacaSzumuTla = 35;
		assertEquals(1, rejestrator.podajKlaseSzumu());
		rejestrator.sredniaKroczacaSzumuTla = 40;
		assertEquals(2, rejestrator.podajKlaseSzumu());
		// A higher own-noise estimate brings the class for the same 40 back to 0.
		rejestrator.sredniaKroczacaEstymSzumuWlasnego = 38;
		assertEquals(0, rejestrator.podajKlaseSzumu());
	}

	@Test
	public void podpowiedzPoDwochParachSlyszeNieSlysze() {
		final AudiometriaTonalnaFragment badanie = new AudiometriaTonalnaFragment();
		badanie.przyciskSlysze = new Button(RuntimeEnvironment.getApplication());
		badanie.przyciskNieSlysze = new Button(RuntimeEnvironment.getApplication());
		// Two full NieSlysze then Slysze pairs give no hint; the fifth press, a NieSlysze, is the
		// first to return true.
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertTrue(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		// While the alternation goes on, each NieSlysze keeps returning true.
		assertTrue(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		// A view that is neither button returns false and restarts the count, so the next pair
		// gives no hint.
		assertFalse(badanie.czyWyswietlicPomoc(new View(RuntimeEnvironment.getApplication())));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
	}

	@Test
	public void kalibracjaBierzeMedianeIOdrzucaPustePasmo() {
		// Input is unsorted; an even count averages the two middle values (2 and 3 give 2.5), an
		// odd count takes the middle one, and an empty list gives NaN.
		assertEquals(2.5, KalibracjaBekesyegoFragment.podajMediane(new ArrayList<>(Arrays.asList(4.0, 1.0, 3.0, 2.0))), 0);
		assertEquals(2.0, KalibracjaBekesyegoFragment.podajMediane(new ArrayList<>(Arrays.asList(3.0, 1.0, 2.0))), 0);
		assertTrue(Double.isNaN(KalibracjaBekesyegoFragment.podajMediane(new ArrayList<Double>())));
		final KalibracjaBekesyegoFragment kalibracja = new KalibracjaBekesyegoFragment();
		// Argument 4 stores kind 1 and argument 3 stores kind 0 under "rodzajWspKalib".
		kalibracja.ustalArgumenty(4);
		assertEquals(1, kalibracja.getArguments().getInt("rodzajWspKalib"));
		kalibracja.ustalArgumenty(3);
		assertEquals(0, kalibracja.getArguments().getInt("rodzajWspKalib"));
	}

	@Test
	public void progWgNormWiekowychZZakresuCzestIStronyCentyla() {
		final prinovia.StatProguSlyszenia stat = prinovia.StatProguSlyszenia.statProguSlyszenia;
		// At the 50th centile the estimate is the median itself, 6.4 at 1000 Hz and age 58.
		assertEquals(6.4, stat.estymujProg(1000, 58, 50), 1e-9);
		// 84.13 and 15.87 lie one standard deviation either side of a normal median, and the two
		// sides use different terms: +6.12 + 0.445·6.4 ≈ 15.37 above, −4.89 − 0.356·6.4 ≈ −0.77
		// below.
		assertEquals(6.4 + 6.12 + 0.445 * 6.4, stat.estymujProg(1000, 58, 84.13), 0.01);
		assertEquals(6.4 - 4.89 - 0.356 * 6.4, stat.estymujProg(1000, 58, 15.87), 0.01);
		// The high-frequency table gives 0.0185 · 1600 = 29.6 at 12500 Hz.
		assertEquals(0.0185 * 1600, prinovia.StatProguSlyszenia.wysokoczestStatProguSlyszenia.estymujProg(12500, 58, 50), 1e-9);
	}

	@Test
	public void rodzajSkorygowanychWspolczynnikow() {
		final KorektaKalibracjiFragment.ZapisSkorygowanychWspKalib zapis = new KorektaKalibracjiFragment.ZapisSkorygowanychWspKalib(RuntimeEnvironment.getApplication(), 0, null, null, null);
		// Kinds 0 to 7 map to these values, and kind 7 gives -1.
		final int[] oczekiwane = { 3, 4, 4, 3, 4, 3, 4, -1 };
		for (int rodzaj = 0; rodzaj <= 7; rodzaj++)
			assertEquals(oczekiwane[rodzaj], zapis.podajRodzajWspSkorygowanych(new WspKalibMobile(rodzaj)));
	}

	@Test
	public void trzyPrzedzialyZgodnosciWeryfikacji() {
		final BadanieSluchu aktywnosc = org.robolectric.Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		// The three value pairs are expected to give good, moderate and weak agreement, in that
		// order.
		final double[][] przypadki = { { 4.9, 9.9 }, { 4, 12 }, { -10, 0 } };
		final int[] etykiety = { R.string.etykietaZgodnoscDobra, R.string.etykietaZgodnoscUmiarkowana, R.string.etykietaZgodnoscSlaba };
		for (int i = 0; i < przypadki.length; i++) {
			new WeryfikacjaKalibracjiFragment.OknoDialogoweWynikuWeryfikacjiKalibracjiFragment()
					.ustalArgumenty(przypadki[i][0], przypadki[i][1]).show(aktywnosc.getSupportFragmentManager(), null);
			// The dialog shows only after the main looper runs, so getLatestDialog would miss it
			// without this call.
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			final android.widget.TextView zgodnosc = (android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.etykietaZgodnosc);
			assertEquals(aktywnosc.getString(etykiety[i]), zgodnosc.getText().toString());
		}
	}

	@Test
	public void opisWeryfikacjiPoOdtworzeniuEkranuZachowujeRodzajSluchawek() {
		final org.robolectric.android.controller.ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler = org.robolectric.Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup();
		new WeryfikacjaKalibracjiFragment.OknoDialogoweInformacjiOWeryfikacjiKalibracjiFragment().ustalArgumenty(1).show(kontroler.get().getSupportFragmentManager(), "opis");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// recreate rebuilds the Activity; the fragment manager restores the dialog from its saved
		// arguments under the tag "opis".
		final BadanieSluchu aktywnosc = kontroler.recreate().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		final android.app.AlertDialog opis = (android.app.AlertDialog) ((android.support.v4.app.DialogFragment) aktywnosc.getSupportFragmentManager().findFragmentByTag("opis")).getDialog();
		// The message must still end with the label chosen by argument 1 after recreation.
		assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(opis).getMessage()).endsWith(aktywnosc.getString(R.string.etykietaOpisWeryfikacjiKalibracjiSluchawkiZZestawu)));
	}

	/** Left and right noise at the same frequency: the right channel is filtered from its own samples. */
	@Test
	public void filtrSzumuFiltrujeKazdyKanalZJegoProbek() {
		final short[] szum = new short[4000], obaKanaly = new short[4000], prawyKanal = new short[4000];
		// A fixed seed gives the same samples in −10000..10000 on each run.
		final java.util.Random los = new java.util.Random(7);
		for (int i = 0; i < szum.length; i++)
			szum[i] = (short) (los.nextInt(20001) - 10000);
		final float[] rmsObu = new float[2], rmsPrawego = new float[2];
		prinovia.klient.FiltrSzumuMaskujacego.filtruj(obaKanaly, rmsObu, szum, 1000, 1000);
		prinovia.klient.FiltrSzumuMaskujacego.filtruj(prawyKanal, rmsPrawego, szum, 1000, Double.NaN);
		// Odd indexes hold the right channel of the interleaved buffer, so equal samples show that
		// filtering the left channel does not change the right one.
		for (int i = 1; i < szum.length; i += 2)
			assertEquals(prawyKanal[i], obaKanaly[i]);
		assertEquals(rmsPrawego[1], rmsObu[1], 0);
	}

	/**
	 * Words are queued before a word base is set, so silent blocks are written; then a word base
	 * is set, and the word (left, 60 dB) is written with 60 dB of noise on the right, whose RMS
	 * matches that of a 1 kHz sine at 60 dB, 1000 / sqrt(2).
	 */
	@Test
	public void mowaBezBazySlowCzekaAPotemGraZSzumemOPoziomieSzumu() throws Exception {
		// The generator's thread adds blocks while the test thread reads the list, and this list
		// lets both run without ConcurrentModificationException.
		final java.util.List<short[]> bloki = new java.util.concurrent.CopyOnWriteArrayList<>();
		final long poczatek = System.nanoTime();
		final prinovia.klient.GeneratorDzwieku generator = new prinovia.klient.GeneratorDzwieku() {
			@Override
			protected void wpiszNaLinie(final short[] blok) {
				bloki.add(blok);
			}

			@Override
			protected long podajPozycjeLiniiWMikrosekundach() {
				return (System.nanoTime() - poczatek) / 1000;
			}
		};
		generator.ustalModulacje(false);
		generator.przygotuj();
		generator.odtworzSlowa(-100, 60, 60, -100, new int[] { 0 }, false);
		generator.start();
		// Waits up to 300 × 10 ms = 3 s for two blocks.
		for (int i = 0; i < 300 && bloki.size() < 2; i++)
			Thread.sleep(10);
		assertTrue(generator.czyTrwaOdtwarzanie() && bloki.size() >= 2);
		final short[] slowo = new short[44100];
		for (int i = 0; i < slowo.length; i++)
			slowo[i] = (short) (10000 * Math.sin(2 * Math.PI * 1000 * (i / 2) / 44100.0));
		generator.ustalBazeSlow(new prinovia.BazaDzwiekow(new String[][] { { "slowo" } }, false, true) {
			{
				// The instance initializer puts the test sine in place of the first word's signal.
				sygnaly[0][0] = slowo;
			}
		});
		short[] blokSlowa = null;
		// The word's block is found as the first one whose length differs from the first silent
		// block.
		for (int i = 0; i < 300 && blokSlowa == null; i++, Thread.sleep(10))
			for (final short[] blok : bloki)
				if (blok.length != bloki.get(0).length)
					blokSlowa = blok;
		generator.stop();
		double suma = 0;
		// Sums the squares of the odd-index (right) samples only, over blockSlowa.length / 2
		// values.
		for (int i = 1; i < blokSlowa.length; i += 2)
			suma += (double) blokSlowa[i] * blokSlowa[i];
		// The RMS must come within 100 of 1000 / √2 ≈ 707.1.
		assertEquals(1000 / Math.sqrt(2), Math.sqrt(suma / (blokSlowa.length / 2)), 100);
	}
}
