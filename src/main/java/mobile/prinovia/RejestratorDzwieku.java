/*
 * Records the microphone in intervals of half a second on its own thread. For each interval it
 * works out the background noise level in dB and an estimate of the device's own noise (the
 * quietest interval so far), keeps moving averages of both, and then tells its listener. Levels
 * are taken as 120 dB at the microphone's full scale.
 */
package mobile.prinovia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import prinovia.klient.PodsluchRejestratoraDzwieku;

/**Rejestruje dźwięk z mikrofonu i szacuje z niego szum tła*/
public class RejestratorDzwieku {

	protected static final int CZESTOTLIWOSC = 44100;
	/**Długość interwału pomiaru (w sekundach)*/
	protected static final double DLUGOSC_INTERWALU = 0.5;
	/**Poziom dźwięku odpowiadający pełnej skali mikrofonu (w decybelach)*/
	protected static final double POZIOM_PELNEJ_SKALI = 120;
	/**Waga najnowszego interwału w średniej kroczącej*/
	protected static final double WAGA_SREDNIEJ = 0.2;

	protected PodsluchRejestratoraDzwieku podsluch;
	protected volatile Thread watek;

	protected double chwilowySzumTla = Double.NaN;
	protected double chwilowyEstymSzumWlasny = Double.NaN;
	protected double sredniaKroczacaSzumuTla = Double.NaN;
	protected double sredniaKroczacaEstymSzumuWlasnego = Double.NaN;

	/**Rejestracja nie korzysta z ustawień dźwięku, więc audioManager nie jest przechowywany*/
	public RejestratorDzwieku(AudioManager audioManager) {
	}

	public void ustalPodsluch(PodsluchRejestratoraDzwieku podsluch) {
		this.podsluch = podsluch;
	}

	/**Rozpoczyna rejestrację; bez dostępu do mikrofonu nic nie rejestruje*/
	public void start() {
		if (watek != null)
			return;
		final int rozmiar = (int) (CZESTOTLIWOSC * DLUGOSC_INTERWALU);
		final AudioRecord nagranie;
		try {
			nagranie = new AudioRecord(MediaRecorder.AudioSource.MIC, CZESTOTLIWOSC,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * rozmiar);
			nagranie.startRecording();
		} catch (RuntimeException e) {
			return;
		}
		watek = new Thread() {
			public void run() {
				short[] bufor = new short[rozmiar];
				while (watek == this) {
					int n = nagranie.read(bufor, 0, rozmiar);
					if (n > 0)
						dodajInterwal(bufor, n);
				}
				nagranie.stop();
				nagranie.release();
			}
		};
		watek.start();
	}

	/**Kończy rejestrację*/
	public void stop() {
		watek = null;
	}

	/**Oblicza poziomy interwału z jego próbek i powiadamia podsłuch*/
	protected void dodajInterwal(short[] probki, int n) {
		double suma = 0;
		for (int i = 0; i < n; i++)
			suma += (double) probki[i] * probki[i];
		// A silent interval counts as one unit of amplitude, so the level stays finite.
		double poziom = POZIOM_PELNEJ_SKALI + 20 * Math.log10(Math.max(Math.sqrt(suma / n), 1) / 32768);
		chwilowySzumTla = poziom;
		chwilowyEstymSzumWlasny = Double.isNaN(chwilowyEstymSzumWlasny) ? poziom : Math.min(chwilowyEstymSzumWlasny, poziom);
		sredniaKroczacaSzumuTla = srednia(sredniaKroczacaSzumuTla, chwilowySzumTla);
		sredniaKroczacaEstymSzumuWlasnego = srednia(sredniaKroczacaEstymSzumuWlasnego, chwilowyEstymSzumWlasny);
		if (podsluch != null)
			podsluch.obliczonoSzumTla();
	}

	private static double srednia(double srednia, double wartosc) {
		return Double.isNaN(srednia) ? wartosc : srednia + WAGA_SREDNIEJ * (wartosc - srednia);
	}

	public double podajDlugoscInterwalu() {
		return DLUGOSC_INTERWALU;
	}

	public double podajChwilowySzumTla() {
		return chwilowySzumTla;
	}

	public double podajChwilowyEstymSzumWlasny() {
		return chwilowyEstymSzumWlasny;
	}

	public double podajSredniaKroczacaSzumuTla() {
		return sredniaKroczacaSzumuTla;
	}

	public double podajSredniaKroczacaEstymSzumuWlasnego() {
		return sredniaKroczacaEstymSzumuWlasnego;
	}
}
