/*
 * Runs Bekesy-style tracking audiometry on the inherited audiogram data: a GeneratorDzwieku tone
 * rises in frequency while its level moves up or down with the current direction, and each buffer
 * callback records where the sweep has got to. przygotuj must come first; it configures the
 * generator, registers this object as its listener and loads the data, after which start or
 * restart resumes the current curve from its last point. zakonczonoWpisywanieSygnaluDoBufora
 * drives the test: it applies a pending direction change, stores points and animates the moving
 * marker through the Handler. Past CZESTKON it hands off to a separate thread, which moves to the
 * next curve or finishes and notifies the audiogram listeners. Curves 0 and 1 follow the right
 * channel and higher curves the left.
 */
package prinovia.klient;

import android.os.Handler;

import prinovia.AudiogramBekesyego;
import prinovia.PodsluchAudiogramu;
import prinovia.PoziomMaskera;

public class AudiometriaBekesyego extends AudiogramBekesyego implements PodsluchGeneratoraDzwieku {
	
	/** indeks pomiaru bieżącego progu słyszenia */
	public int aktInd = 0;
	/** informuje czy wysterowanie przetwornika było poza zakresem */	
	public int pozaZakresem = 0;
	/** określa kierunek przesuwania się sygnału, 
	*   wartość dodatnia, jak rozumie ma zwiększać się nat,
	*   -1, jak rozumie ma zmniejszać się 
	*/	
	public int kierunek = 1;
	/** określa nowy kierunek przesuwania się sygnału */
	public int nowyKierunek = 1;
	protected boolean zmienKierunek;	
	/** informuje czy jest załączony szum maskujący */
	protected boolean szumMaskujacy = true;
	/** szybkość zmian nat sygnału w dB na sekundę */
	public double zmianaNatdBNaS = 2;
	/** szybkość zmian czestotliwości sygnału w oktawach na sekunde */
	public double zmianaCzestOktNaS = 1/60.;
	/** wyznacza następną krzywę po badaniu bieżacej */
	protected boolean nastepnaKrzywa;
	/**informuje czy jatki watek konczacy jest juz aktywny<br>
	  zmienna pomocnicza tak, aby dla jednego końca wykonano tylko jedną operację */
	public Thread watekKonczacy;
	/** obiekt za pomocą którego wątek wysyła polecenie w pętli do interfejsu użytkownika */
	protected Handler uchwyt = new Handler();
	/** liczba wykonnych przesunięć punktu na audogramie */
	protected int liczbaPrzesuniec = 0;
	
	/**
	 * Refresh rate of the marker animation: the 40 ms post delay in wykonajPrzesuniecie is 1000 /
	 * 25, and an okresStym of 0.5 adds 12 steps per buffer once the compound assignment truncates
	 * 12.5 to int.
	 */
	public static final int CZEST_ODSWIEZANIA_HZ = 25;
	
	protected GeneratorDzwieku generatorDzwieku;
	
	public AudiometriaBekesyego(GeneratorDzwieku generatorDzwieku) {
		this.generatorDzwieku = generatorDzwieku;
	}

	/**
	 *  przygotowuje audiometrię Bekesyego
	 * @param dane
	 */
	public void przygotuj(Dane dane) {		
		// Modulation is only a starting value, because odtworzTon sets it again for each curve
		// before every tone.
		generatorDzwieku.ustalModulacje(true);
		generatorDzwieku.ustalOkresStym(0.5);
		generatorDzwieku.ustalOkresModulacji(0.5);
		generatorDzwieku.dodajPodsluchGeneratoraDzwieku(this);
		generatorDzwieku.przygotuj();					
		ustalDane(dane,true);
		
	}		
	
	/**
	 * rozpoczyna audiometrie zaczynajac od aktualnej krzywej
	 */
	public void start() {		
		startKrzywej(); 	
		rysujPonownie();
	}
	
	public void stop() {
		generatorDzwieku.stop();
		// Direction goes back to rising and pending marker steps are cleared, so the next start
		// begins from a clean state.
		kierunek = 1;
		liczbaPrzesuniec = 0;
		rysujPonownie();
	}

	public boolean czyTrwaOdtwarzanie() {
		return generatorDzwieku.czyTrwaOdtwarzanie();
	}
	
	public int podajKierunek() {
		return kierunek;
	}
	
	public double podajAktIntensywnosc() {
		int pomAktInd = aktInd, pomKrzywa = podajAktKrzywa();
		// Locals take one copy of aktInd and the current curve, so the checks and the read see the
		// same values; a missing array or an index past the end gives NaN instead of throwing.
		if (dane == null || dane.krzywa == null || pomKrzywa >= dane.krzywa.length || dane.krzywa[pomKrzywa] == null || pomAktInd >= dane.krzywa[pomKrzywa].length)
			return Double.NaN;
		else return dane.krzywa[pomKrzywa][pomAktInd];
	}
	
	public void ustalNowyKierunek(int nowyKierunek) {
		// Only stored here; the next buffer callback compares it with kierunek and restarts the
		// tone, so a change takes effect at a buffer boundary.
		this.nowyKierunek = nowyKierunek;
	}
	
	public void ustalSzumMaskujacy(boolean szumMaskujacy) {
		this.szumMaskujacy = szumMaskujacy;
	}
	
	public void restart() {
		Dane dane = new Dane();
		ustalDane(dane, true);
		startKrzywej();
	}
	
	
	/**
	 * rozpoczyna badanie aktualnej krzywej od jej ostatniego punktu
	 */
	public void startKrzywej() {
		// Stopping first keeps the old tone from playing while the index and starting point are
		// reset.
		generatorDzwieku.stop();
		//gdy krzywa nie ma jeszcze punktow, ustawia punkt poczatkowy
		if (dane.czestotliwosci[podajAktKrzywa()] == null)  wyczyscKrzywa();
		// aktInd is set one past the last stored point, so the first point the callback stores
		// uses the next index.
		aktInd = dane.czestotliwosci[podajAktKrzywa()].length;
		double czest = dane.czestotliwosci[podajAktKrzywa()][aktInd-1];
		//gdy częstości ostatniego punktu krzywej nie przekracza ostatniej mozliwej czestotliwości do zbadania
		if (czest < AudiogramBekesyego.CZESTKON) {
			// Resumes from the last point's frequency and level; if that frequency has already
			// reached CZESTKON, the generator stays stopped.
			odtworzTon(podajAktKrzywa(), dane.czestotliwosci[podajAktKrzywa()][aktInd-1], dane.krzywa[podajAktKrzywa()][aktInd-1]);
			generatorDzwieku.start();
		}
	}
	
	public void wyczyscKrzywa() {
		dane.czestotliwosci[podajAktKrzywa()] = new double[] {AudiogramBekesyego.CZESTPOCZ};
		dane.krzywa[podajAktKrzywa()] = new double[] {AudiogramBekesyego.NATPOCZ};
	}
	
	/**
	 * przechodzi do nastepnej krzywej; rozpoczyna jej badanie,
	 * gdy trwalo odtwarzanie lub nowa krzywa jest pusta
	 */
	public void nastepnaKrzywa() {
		// Playback state has to be read before stop() is called.
		boolean trwaOdtwarzanie = generatorDzwieku.czyTrwaOdtwarzanie();
		generatorDzwieku.stop();
		ustalAktKrzywa(podajAktKrzywa()+1);
		// The next curve starts by itself only if the previous one was playing or the new one has
		// no points; otherwise it waits for start.
		if (trwaOdtwarzanie || czyAktKrzywaPusta()) {
			startKrzywej();
		}		
	}
	
	
	protected void odtworzTon(int krzywa, double czest, double nat) {								
		double zmNatP, natP, natL, zmNatL;
		// With four curves, curve 1 is right and modulated, giving natP = nat, natL = -100, zmNatP
		// = 2 * kierunek and zmNatL = 0, while curve 2 is left and unmodulated. With one curve,
		// both channels get the same level and rate, and modulation stays on.
		boolean czyPrawa = krzywa < 2;
		boolean modulacja = krzywa % 2 == 0 && liczbaKrzywych != 1 ? false : true;
		//gdy po strony przeciwnej wybrano -100, to tam odcisz, lub dla trybów lewa prawa, to dla jej kanału odcisz
		natP = czyPrawa || liczbaKrzywych == 1 ? nat : GeneratorDzwieku.CISZA;
		natL = !czyPrawa || liczbaKrzywych == 1 ? nat : GeneratorDzwieku.CISZA;
		zmNatP = !czyPrawa && liczbaKrzywych != 1 ? 0 : zmianaNatdBNaS * kierunek;
		zmNatL = czyPrawa && liczbaKrzywych != 1 ? 0 : zmianaNatdBNaS * kierunek;
		generatorDzwieku.ustalModulacje(modulacja);
		generatorDzwieku.odtworzTonZmiennyISzum(czest, czest, natP, natL,
				zmianaCzestOktNaS, zmianaCzestOktNaS, zmNatP, zmNatL);
	}
	
	/**
	 * po zakonczeniu krzywej przechodzi do nastepnej, a gdy badanie jest zakonczone,
	 * zatrzymuje generator i powiadamia podsluchy audiogramu
	 */
	public void zakonczonoKrzywa() {				
		// Runs on the ending thread started by the buffer callback, not on the thread that owns
		// the Handler.
		if (!czyBadanieZakonczone()) {			
			nastepnaKrzywa();
		}
		else {
			generatorDzwieku.stop();
			rysujPonownie();
			for (PodsluchAudiogramu pod : this.podsluchAudiogramu)
				pod.zakonczonoBadanie(this);
		}	
		
		// Clearing the guard last lets a later pass beyond CZESTKON start a new ending thread;
		// while it is set, no further one is started.
		watekKonczacy = null;
	}
	
	
	/**
	 * używana przez obiekt GeneratorDzwieku w ramach emisji powiadomień do klasy podrzędnej
	 * rozpoczyna działanie w momencie kiedy GeneratorDzwieku użyje wciśniętej akcji metody  
	 * zakonczonoWpisywanieSygnaluDoBufora klasy GeneratorDzwieku. 
	 * @param czestPKon - częstotliwość zakończonego rządka po stronie prawej
	 * @param czestLKon - częstotliwość zakończonego rządka po stronie lewej
	 * @param natPKon - natężenie w dB nHL u dzwięku po stronie prawej po zapisie do bufora
	 * @param natLKon - natężenie w dB nHL u dzwięku po stronie lewej po zapisie do bufora
	 * @param pozaZakresemP - czy natą prawa ucha była poza zakresem
	 * @param pozaZakresemL - czy natą lewa ucha była poza zakresem
	 */
	
	public void zakonczonoWpisywanieSygnaluDoBufora(double czestPKon, double czestLKon,
			double natPKon, double natLKon, boolean pozaZakresemP, boolean pozaZakresemL) {		
		// Chooses channels the same way as odtworzTon: the right values for curves 0 and 1.
		boolean czyPrawa = podajAktKrzywa() < 2;
		double czestKon = czyPrawa ? czestPKon : czestLKon;
		double natKon = czyPrawa ? natPKon : natLKon;
		boolean pozaZakresem = false;
		// Points are stored only while the generator is playing; the end check below runs either
		// way.
		if (generatorDzwieku.czyTrwaOdtwarzanie()) {
			// The negated comparison treats a NaN frequency as inside the range. A set
			// nastepnaKrzywa flag sends callbacks down the same path as passing the end frequency.
			if (!(AudiogramBekesyego.CZESTKON < czestKon) && !nastepnaKrzywa) {
				// On a reversal, the tone restarts from the frequency and level just reached with
				// the new direction, and the index moves on, so each turning point keeps its own
				// slot.
				if (nowyKierunek != kierunek) {
					kierunek = nowyKierunek;
					odtworzTon(podajAktKrzywa(), czestKon, natKon);
					aktInd++;
				} else {
					pozaZakresem = czyPrawa ? pozaZakresemP : pozaZakresemL;
					// While the level is out of range, the index advances on the first such buffer
					// and then on every tenth, because the counter runs 0 to 9 and wraps: buffers
					// 1 and 11 of a run get new indices. An in-range buffer resets the counter.
					if (pozaZakresem) {
						if (this.pozaZakresem == 0)
							aktInd++;
						this.pozaZakresem = (this.pozaZakresem+1)%10;
					} else this.pozaZakresem = 0;
				}
			} else {
				//przekroczono czestotliwosc koncowa krzywej, dodaje nowy punkt
				aktInd++;
			}
			// If the index is unchanged, the same slot is passed again with the latest frequency
			// and level.
			dodajDoAktKrzywej(aktInd,czestKon,natKon);									
			rozpocznijPrzesuwanie();
			rysujPonownie();
		}
		
		// Several buffers can report frequencies past CZESTKON before zakonczonoKrzywa finishes,
		// so the non-null watekKonczacy keeps each end to one thread.
		if (AudiogramBekesyego.CZESTKON < czestKon && watekKonczacy == null) {
			watekKonczacy = new Thread() {
				public void run() {
					zakonczonoKrzywa();
				}
			};	
			watekKonczacy.start();
		}
		
	}

	public void zakonczonoWpisywanieSlowaDoBufora(int lista, int slowo) {		
	}
	
	public synchronized void rozpocznijPrzesuwanie() {
		int ind = dane.czestotliwosci[aktKrzywa].length - 1;		
		czestPktPrzesuwanego = (float) dane.czestotliwosci[aktKrzywa][ind];
		natPktPrzesuwanego = (float) dane.krzywa[aktKrzywa][ind];
		czyRysujPktPrzesuwany = true;
		// Steps add up for each buffer, and the posting loop starts only when none were pending,
		// so a running chain is extended instead of a second one starting. The check and the
		// chain's step hold the same lock, and a chain that ends clears the count.
		if (liczbaPrzesuniec > 0) liczbaPrzesuniec += generatorDzwieku.okresStym*CZEST_ODSWIEZANIA_HZ;
		else {
			liczbaPrzesuniec += generatorDzwieku.okresStym*CZEST_ODSWIEZANIA_HZ;				
			wykonajPrzesuniecie();
		}
	}
	
	public void wykonajPrzesuniecie() {
		if (generatorDzwieku.czyTrwaOdtwarzanie() && liczbaPrzesuniec > 0) {
			// new Handler() posts to the thread that built this object, so drawing runs there; the
			// chain stops when playback stops or the step count reaches zero.
			uchwyt.postDelayed(new Runnable() {
				public void run() {
					// Each step moves the marker by 1/25 s of sweep: frequency times 2^(1/1500) at
					// 1/60 octave per second, and level by 2/25 = 0.08 dB in the current
					// direction.
					czestPktPrzesuwanego *= Math.pow(2, zmianaCzestOktNaS/CZEST_ODSWIEZANIA_HZ);
					natPktPrzesuwanego += (zmianaNatdBNaS/CZEST_ODSWIEZANIA_HZ)*kierunek;					
					rysujPonownie();
					synchronized (AudiometriaBekesyego.this) {
						liczbaPrzesuniec--;
						wykonajPrzesuniecie();
					}
				}
			}, 40);
		} else
			liczbaPrzesuniec = 0;
	}
	
	public void rozpoczetoWpisywanieMaskeraDoBufora(PoziomMaskera poziomMaskera) {
	}
	
	public double podajNatSzumu(double natSygnaluPoStrPrzeciwnej) {
		// With masking off, or at 35 dB on the opposite side, the result is -100; 55 gives 40 and
		// 70 gives 60.
		return natSygnaluPoStrPrzeciwnej <= 40 || !szumMaskujacy ? 
				GeneratorDzwieku.CISZA : (natSygnaluPoStrPrzeciwnej <= 60 ? 40 : 60);
	}

}
