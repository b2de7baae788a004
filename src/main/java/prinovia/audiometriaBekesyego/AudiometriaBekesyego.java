/*
 * Runs a Békésy tracking test on top of the audiogram drawing class: a tone sweeps upward in
 * frequency while its level drifts up or down, and the user's chosen direction is recorded as a
 * curve of points. startKrzywej resumes the current curve from its last stored point and starts
 * the generator, which then calls przyWpisaniuTonuZmiennegoDoBufora for every buffer it fills.
 * That callback applies direction changes, appends points and animates a marker through a Handler.
 * Once the frequency passes CZEST_KON, a one-off thread moves on to the next curve or ends the
 * test. Curves 0 and 1 belong to the left ear and later ones to the right.
 */
package prinovia.audiometriaBekesyego;

import android.os.Handler;

import prinovia.GeneratorDzwieku;

public class AudiometriaBekesyego extends AudiogramBekesyego implements
		GeneratorDzwieku.NasluchGenerowaniaTonuZmiennego {

	/**
	 * Indeks aktualnego przedziału (numerowany od 1) czyli liczba aktualnie
	 * odtworzonych przedziałów
	 */
	public int aktInd = 0;
	/**
	 * Counter kept modulo 10 while the generator reports the tone out of range, so only one point
	 * in ten consecutive such callbacks is added.
	 */
	public int pozaZakresem = 0;

	protected final GeneratorDzwieku generatorDzwieku;

	/**
	 * Level slope of ±2 dB per second, signed by kierunek; the frequency sweep below is one octave
	 * per minute.
	 */
	public final double zmianaNatdBNaS = 2.0;
	public final double zmianaCzestOktNaS = 1.0 / 60.0;

	protected final Handler uchwyt = new Handler();
	/**
	 * Remaining 40 ms marker animation steps; a positive value means a Handler chain is already
	 * running.
	 */
	protected int liczbaPrzesuniec = 0;

	public int kierunek = 1;
	/**
	 * nowyKierunek is taken over into kierunek only by the next generator callback, which restarts
	 * the tone with the new slope.
	 */
	public int nowyKierunek = 1;

	protected boolean szumMaskujacy = true;

	/**
	 * 25 refreshes per second gives the 1000 / 25 = 40 ms delay between marker steps.
	 */
	public final static int CZEST_ODSWIEZANIA_HZ = 25;

	/**
	 * A null generator skips configuration, but start, stop and playback calls dereference it
	 * unchecked.
	 */
	public AudiometriaBekesyego(GeneratorDzwieku generatorDzwieku) {
		this.generatorDzwieku = generatorDzwieku;
		if (generatorDzwieku != null) {
			generatorDzwieku.ustalOkresStym(0.5);
			generatorDzwieku.ustalOkresModulacji(0.5);
			generatorDzwieku
					.ustalNasluchGenerowaniaTonuZmiennego(AudiometriaBekesyego.this);
			generatorDzwieku.przygotuj();
		}
	}

	public void start() {
		startKrzywej();
		uaktualnij();
	}

	/**
	 * Resetting liczbaPrzesuniec to 0 makes the animation chain stop after any step already
	 * posted.
	 */
	public void stop(boolean oczywiscie) {
		generatorDzwieku.zakoncz(oczywiscie);
		kierunek = 1;
		liczbaPrzesuniec = 0;
		uaktualnij();
	}

	public boolean czyTrwaOdtwarzanie() {
		return generatorDzwieku.czyTrwaOdtwarzanie();
	}

	public double podajAktIntensywnosc() {
		int ind = this.aktInd;
		if (dane == null || dane.krzywa == null
				|| podajAktKrzywa() >= dane.krzywa.length
				|| dane.krzywa[podajAktKrzywa()] == null
				|| ind >= dane.krzywa[podajAktKrzywa()].length)
			return Double.NaN;
		else
			return dane.krzywa[podajAktKrzywa()][ind];
	}

	public void ustalNowyKierunek(int kierunek) {
		this.nowyKierunek = kierunek;
	}

	public void ustalSzumMaskujacy(boolean szum) {
		this.szumMaskujacy = szum;
	}

	/**
	 * Replaces the data for all curves with a fresh set, then restarts whichever curve is current.
	 */
	public void restart() {
		ustalDane(new Dane(liczbaKrzywych));
		startKrzywej();
	}

	public void startKrzywej() {
		generatorDzwieku.zakoncz(false);
		if (dane.czestotliwosci[podajAktKrzywa()] == null)
			wyczyscKrzywa();
		// aktInd becomes the point count, so aktInd − 1 is the last stored point; a curve already
		// past CZEST_KON stays silent.
		aktInd = dane.czestotliwosci[podajAktKrzywa()].length;
		if (dane.czestotliwosci[podajAktKrzywa()][aktInd - 1] < CZEST_KON) {
			odtworzTon(podajAktKrzywa(),
					dane.czestotliwosci[podajAktKrzywa()][aktInd - 1],
					dane.krzywa[podajAktKrzywa()][aktInd - 1]);
			generatorDzwieku.rozpocznij();
		}
	}

	public void wyczyscKrzywa() {
		dane.czestotliwosci[podajAktKrzywa()] = new double[] { CZEST_POCZ };
		dane.krzywa[podajAktKrzywa()] = new double[] { NAT_POCZ };
	}


	/**
	 * Playback state is read before zakoncz, so the next curve starts if the previous one was
	 * playing or if the new one has no points yet.
	 */
	public void nastepnaKrzywa() {
		boolean aktywny = generatorDzwieku.czyTrwaOdtwarzanie();
		generatorDzwieku.zakoncz(false);
		ustalAktKrzywa(podajAktKrzywa() + 1);
		if (aktywny || czyAktKrzywaPusta())
			startKrzywej();
	}

	/**
	 * Odtwarza ton zmienny dla ucha danej krzywej; przy kilku krzywych drugie
	 * ucho jest wyciszone.
	 */
	protected void odtworzTon(int ktora, double czest, double nat) {
		// With four curves and ktora 2, the left ear gets CISZA and slope 0 while the right gets
		// nat and 2·kierunek dB/s; with a single curve both ears play.
		boolean lewo = ktora < 2;
		double natL = !lewo && liczbaKrzywych != 1 ? GeneratorDzwieku.CISZA : nat;
		double natP = lewo && liczbaKrzywych != 1 ? GeneratorDzwieku.CISZA : nat;
		double przesZmianyIntensywnosciL = !lewo && liczbaKrzywych != 1 ? 0
				: zmianaNatdBNaS * kierunek;
		double przesZmianyIntensywnosciP = lewo && liczbaKrzywych != 1 ? 0
				: zmianaNatdBNaS * kierunek;
		generatorDzwieku.odtworzTonZmiennyISzum(czest, czest, //
				natL, natP, //
				zmianaCzestOktNaS, zmianaCzestOktNaS, //
				przesZmianyIntensywnosciL, przesZmianyIntensywnosciP);
	}

	/**
	 * Runs on the worker thread started by the generator callback.
	 */
	public void zakonczonoKrzywa() {
		if (!czyBadanieZakonczone())
			nastepnaKrzywa();
		else {
			generatorDzwieku.zakoncz(false);
			uaktualnij();
			if (nasluchAudiogramu != null)
				nasluchAudiogramu.przyZakonczeniuBadania(this);
		}
		// Clearing the field lets a later crossing of CZEST_KON start a new end-of-curve thread.
		watekKonczacy = null;
	}
	public Thread watekKonczacy;

	@Override
	public void przyWpisaniuTonuZmiennegoDoBufora(double fpL, double fpP,
			double natL, double natP, boolean zakresTonuL,
			boolean zakresTonuP) {
		boolean lewo = podajAktKrzywa() < 2;
		double fp = lewo ? fpL : fpP;
		double nat = lewo ? natL : natP;
		boolean zakresTonu = lewo ? zakresTonuL : zakresTonuP;
		if (generatorDzwieku.czyTrwaOdtwarzanie()) {
			// Past the end frequency every callback adds a new point index.
			if (CZEST_KON < fp) {

				aktInd++;
			} else if (nowyKierunek != kierunek) {
				kierunek = nowyKierunek;
				odtworzTon(podajAktKrzywa(), fp, nat);
				aktInd++;
			} else if (zakresTonu) {
				// With the counter at 0 the index advances and the counter becomes 1; the next
				// nine callbacks only count until it wraps back to 0.
				if (pozaZakresem == 0)
					aktInd++;
				pozaZakresem = (pozaZakresem + 1) % 10;
			} else {
				pozaZakresem = 0;
			}
			dodajDoAktKrzywej(aktInd, fp, nat);
			rozpocznijPrzesuwanie();
			uaktualnij();
		}
		// The null check makes only one end-of-curve thread start per crossing, even if more
		// callbacks arrive before it finishes.
		if (CZEST_KON < fp && watekKonczacy == null) {
			watekKonczacy = new Thread() {
				public void run() {
					zakonczonoKrzywa();
				}
			};
			watekKonczacy.start();
		}
	}

	@Override
	public void rozpocznijPrzesuwanie() {
		int aktIndPr = dane.czestotliwosci[aktKrzywa].length - 1;
		czestPktPrzesuwanego = (float) dane.czestotliwosci[aktKrzywa][aktIndPr];
		natPktPrzesuwanego = (float) dane.krzywa[aktKrzywa][aktIndPr];
		czyRysujPktPrzesuwany = true;
		// Both branches add about one stimulus period of 40 ms steps (25 × 0.5 s = 12.5 with the
		// period set in the constructor), but only an idle chain is started.
		if (liczbaPrzesuniec > 0)
			liczbaPrzesuniec += CZEST_ODSWIEZANIA_HZ
					* generatorDzwieku.podajOkresStym();
		else {
			liczbaPrzesuniec += CZEST_ODSWIEZANIA_HZ
					* generatorDzwieku.podajOkresStym();
			wykonajPrzesuniecie();
		}
	}

	public void wykonajPrzesuniecie() {
		if (generatorDzwieku.czyTrwaOdtwarzanie() && liczbaPrzesuniec > 0)
			uchwyt.postDelayed(new Runnable() {
				@Override
				public void run() {
					// przesunięcie o zmianaCzestOktNaS / CZEST_ODSWIEZANIA_HZ oktawy
					czestPktPrzesuwanego *= Math.pow(2.0, zmianaCzestOktNaS / CZEST_ODSWIEZANIA_HZ);
					// Each step multiplies the frequency by 2^(1/1500) and moves the level by
					// ±0.08 dB, matching the tone's rates over 40 ms.
					natPktPrzesuwanego += kierunek * (zmianaNatdBNaS / CZEST_ODSWIEZANIA_HZ);
					uaktualnij();
					liczbaPrzesuniec--;
					wykonajPrzesuniecie();
				}
			}, 1000 / CZEST_ODSWIEZANIA_HZ);
	}

	@Override
	public double podajNatSzumu(double poziomTonu) {
		// Tones up to 40 dB, or any tone with masking off, get CISZA; 55 dB gets 40 dB noise and
		// 70 dB gets 60 dB.
		return poziomTonu <= 40 || !szumMaskujacy ? GeneratorDzwieku.CISZA : poziomTonu <= 60 ? 40
				: 60;
	}
}
