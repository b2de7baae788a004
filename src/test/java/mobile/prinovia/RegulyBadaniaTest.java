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
		final RejestratorSzumu.RozkladSzumu rozklad = new RejestratorSzumu.RozkladSzumu(20, 120, 1, "r");
		assertNull(rozklad.obliczParametry());
		for (int i = 0; i < 5; i++) {
			rozklad.uaktualnij(30.5);
			rozklad.uaktualnij(40.5);
		}
		assertEquals(100, rozklad.podajInd(500));
		assertEquals(0, rozklad.podajInd(3));
		assertArrayEquals(new Double[] {35.0, 29.0, 29.0, 39.0}, rozklad.obliczParametry());
	}

	@Test
	public void klasaSzumuZaleznaOdProgow() {
		final RejestratorSzumu rejestrator = new RejestratorSzumu(null);
		rejestrator.wczytajProgiSzumu(RuntimeEnvironment.getApplication());
		rejestrator.sredniaKroczacaSzumuTla = 29;
		rejestrator.sredniaKroczacaEstymSzumuWlasnego = 10;
		assertEquals(0, rejestrator.podajKlaseSzumu());
		rejestrator.sredniaKroczacaSzumuTla = 35;
		assertEquals(1, rejestrator.podajKlaseSzumu());
		rejestrator.sredniaKroczacaSzumuTla = 40;
		assertEquals(2, rejestrator.podajKlaseSzumu());
		rejestrator.sredniaKroczacaEstymSzumuWlasnego = 38;
		assertEquals(0, rejestrator.podajKlaseSzumu());
	}

	@Test
	public void podpowiedzPoDwochParachSlyszeNieSlysze() {
		final AudiometriaTonalnaFragment badanie = new AudiometriaTonalnaFragment();
		badanie.przyciskSlysze = new Button(RuntimeEnvironment.getApplication());
		badanie.przyciskNieSlysze = new Button(RuntimeEnvironment.getApplication());
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertTrue(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertTrue(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(new View(RuntimeEnvironment.getApplication())));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskSlysze));
		assertFalse(badanie.czyWyswietlicPomoc(badanie.przyciskNieSlysze));
	}

	@Test
	public void kalibracjaBierzeMedianeIOdrzucaPustePasmo() {
		assertEquals(2.5, KalibracjaBekesyegoFragment.podajMediane(new ArrayList<>(Arrays.asList(4.0, 1.0, 3.0, 2.0))), 0);
		assertEquals(2.0, KalibracjaBekesyegoFragment.podajMediane(new ArrayList<>(Arrays.asList(3.0, 1.0, 2.0))), 0);
		assertTrue(Double.isNaN(KalibracjaBekesyegoFragment.podajMediane(new ArrayList<Double>())));
		final KalibracjaBekesyegoFragment kalibracja = new KalibracjaBekesyegoFragment();
		kalibracja.ustalArgumenty(4);
		assertEquals(1, kalibracja.getArguments().getInt("rodzajWspKalib"));
		kalibracja.ustalArgumenty(3);
		assertEquals(0, kalibracja.getArguments().getInt("rodzajWspKalib"));
	}

	@Test
	public void progWgNormWiekowychZZakresuCzestIStronyCentyla() {
		final prinovia.StatProguSlyszenia stat = prinovia.StatProguSlyszenia.statProguSlyszenia;
		assertEquals(6.4, stat.estymujProg(1000, 58, 50), 1e-9);
		assertEquals(6.4 + 6.12 + 0.445 * 6.4, stat.estymujProg(1000, 58, 84.13), 0.01);
		assertEquals(6.4 - 4.89 - 0.356 * 6.4, stat.estymujProg(1000, 58, 15.87), 0.01);
		assertEquals(0.0185 * 1600, prinovia.StatProguSlyszenia.wysokoczestStatProguSlyszenia.estymujProg(12500, 58, 50), 1e-9);
	}

	@Test
	public void rodzajSkorygowanychWspolczynnikow() {
		final KorektaKalibracjiFragment.ZapisSkorygowanychWspKalib zapis = new KorektaKalibracjiFragment.ZapisSkorygowanychWspKalib(RuntimeEnvironment.getApplication(), 0, null, null, null);
		final int[] oczekiwane = { 3, 4, 4, 3, 4, 3, 4, -1 };
		for (int rodzaj = 0; rodzaj <= 7; rodzaj++)
			assertEquals(oczekiwane[rodzaj], zapis.podajRodzajWspSkorygowanych(new WspKalibMobile(rodzaj)));
	}

	@Test
	public void trzyPrzedzialyZgodnosciWeryfikacji() {
		final BadanieSluchu aktywnosc = org.robolectric.Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final double[][] przypadki = { { 4.9, 9.9 }, { 4, 12 }, { -10, 0 } };
		final int[] etykiety = { R.string.etykietaZgodnoscDobra, R.string.etykietaZgodnoscUmiarkowana, R.string.etykietaZgodnoscSlaba };
		for (int i = 0; i < przypadki.length; i++) {
			new WeryfikacjaKalibracjiFragment.OknoDialogoweWynikuWeryfikacjiKalibracjiFragment()
					.ustalArgumenty(przypadki[i][0], przypadki[i][1]).show(aktywnosc.getSupportFragmentManager(), null);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			final android.widget.TextView zgodnosc = (android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.etykietaZgodnosc);
			assertEquals(aktywnosc.getString(etykiety[i]), zgodnosc.getText().toString());
		}
	}
}
