/*
 * Turns a queue of sound descriptions into blocks of interleaved 16-bit stereo samples at 44100 Hz
 * and passes each block to wpiszNaLinie, which a subclass overrides to send it to output. The
 * sound types are pure tones, gliding tones, a calibration tone, speech words mixed with noise,
 * and a masker. Public methods build ParamDzwieku records and put them in kolejkaOdtwarzania while
 * holding synchrObjOdtwarzanie. The WatekGenerowania thread runs uruchom, which waits on
 * podajPozycjeLiniiWMikrosekundach, moves the head of the queue into paramDzwieku and writes one
 * block of the matching type. Levels in dB become amplitudes through podajAmpSygSin, which adds
 * the reference curve from podajRetspl and the offset from ustalNatSystem. przygotuj must run
 * before start, because the write methods use the buffers and window it allocates.
 */
package prinovia.klient;

import prinovia.BazaDzwiekow;
import prinovia.GeneratorMaskera;
import prinovia.Narzedzia;

import java.util.ArrayList;

public class GeneratorDzwieku{
	/**
	 * Result of one gliding-tone block: the frequency and level each channel reached at the
	 * block's end, and whether that end level hit the podajMaxGlosnosc cap. wpiszSygSinZmienny
	 * fills it and uruchom passes it to the listener.
	 */
	protected class WynikWpisaniaSygSinZmiennego{
		public double czestL;
		public double czestP;
		public double natL;
		public double natP;
		public boolean pozaZakresemL;
		public boolean pozaZakresemP;

		public WynikWpisaniaSygSinZmiennego() {
		}
	}

	/**
	 * One queued sound. rodzajDzwieku picks which fields are used. Tone levels default to 0 dB,
	 * while noise and speech levels default to CISZA, which means off. lista and slowo start at
	 * -1, so odtworzNowaListe following a non-speech record opens list 0.
	 */
	public class ParamDzwieku{
		public static final int RD_BRAK 			= 0;
		public static final int RD_SYGTONALNY 	= 2;
		public static final int RD_SYGTONALNYNARASTAJACY = 3;
		public static final int RD_SYGTONALNYOPADAJACY = 4;
		public static final int RD_SYGKALIB 	= 1;
		public static final int RD_SYGMOWY 		= 5;
		public static final int RD_SZUMMASKUJACY = 6;
		public static final int RD_SYGTONALNYZMIENNY = 7;

		/**
		 * Bit flags. odtworzSlowa combines them with |= and dodajZbocze tests them with &, so a
		 * value of 3 gives both a rising and a falling ramp.
		 */
		public static final int ZB_BRAK			= 0;  //bez zbocza
		public static final int ZB_ROSNACE		= 1;   //  /
		public static final int ZB_OPADAJACE	= 2;   //  \

		public double natL;  //tony
		public double natP;
		public double czestL;  //tony
		public double czestP;

		/**
		 * Rates of change used by wpiszSygSinZmienny. zmCzest is in octaves per second, because
		 * the frequency is multiplied by 2^(zmCzest·t). zmNat is in dB per second and is added
		 * linearly.
		 */
		public double zmNatL;  //tony w ruchu
		public double zmNatP;
		public double zmCzestL;  //tony w ruchu
		public double zmCzestP;


		public double natSzumL;
		public double natSzumP;
		public double roznicaSygKalib;
		public double natMowyL;
		public double natMowyP;
		public int slowo;  //nr słowa w liście
		public int lista;  //nr listy
		public int rodzajDzwieku;
		public int zbocze;
		/**
		 * Used only by speech records. uruchom clears it once the word has been written, so the
		 * same record seen again on later passes produces silent blocks instead of repeating the
		 * word.
		 */
		public boolean akt;

		public ParamDzwieku() {
			natL = 0;
			natP = 0;
			czestL = 0;
			czestP = 0;

			zmNatL = 0;
			zmNatP = 0;
			zmCzestL = 0;
			zmCzestP = 0;

			natSzumL = GeneratorDzwieku.CISZA;
			natSzumP = GeneratorDzwieku.CISZA;
			roznicaSygKalib = 0;
			natMowyL = GeneratorDzwieku.CISZA;
			natMowyP = GeneratorDzwieku.CISZA;

			slowo = -1;
			lista = -1;
			rodzajDzwieku = ParamDzwieku.RD_BRAK;
			zbocze = ParamDzwieku.ZB_BRAK;
			akt = true;
		}

		@Override
		public ParamDzwieku clone() {
			ParamDzwieku pd = new ParamDzwieku();

			pd.czestP = czestP;
			pd.czestL = czestL;
			pd.natP = natP;
			pd.natL = natL;
			pd.zmCzestP = zmCzestP;
			pd.zmCzestL = zmCzestL;
			pd.zmNatP = zmNatP;
			pd.zmNatL = zmNatL;
			pd.natSzumP = natSzumP;
			pd.natSzumL = natSzumL;
			pd.roznicaSygKalib = roznicaSygKalib;
			pd.natMowyP = natMowyP;
			pd.natMowyL = natMowyL;
			pd.lista = lista;
			pd.slowo = slowo;
			pd.rodzajDzwieku = rodzajDzwieku;
			pd.zbocze = zbocze;
			pd.akt = true;
			return pd;
		}
	}

	public enum TypRetspl {ZERO, AWEIGHT, TABLICA}

	/*Stałe*/
	public static final int CZESTOTLIWOSC = 44100;
	/**
	 * Frequency of the low background tone. dodajTlo rounds it so that each block holds a whole
	 * number of cycles.
	 */
	public static final int CZESTTLA = 5;  //częstotliwość tła w Hz
	public static final double PROGSYGNALUMOWY = 0.03;  //próg (jako procentowa część max amplitudy sygnału mowy), poniżej którego sygnał uznany jest za ciszę (nie wliczany do obliczania RMS)
	public static final double LICZBAOKRESOWFALINAZBOCZU = 5;
	public static final double REZERWANATEZENIA = 10;
	/**
	 * Sentinel level meaning "off". podajAmpSygSin returns 0 for levels at or below it, and
	 * dodajSzum skips the channel.
	 */
	public static final int CISZA = -100;

	public static final int GORNEOGRANICZENIEGLOSNOSCI = 100;
	public static final int NATAMPPREF = 50;


	/*Parametry*/
	protected ParamDzwieku paramDzwieku;
	protected PodsluchGeneratoraDzwieku podsluchGeneratoraDzwieku;

	/**
	 * Row 0 holds frequencies and row 1 the matching thresholds. podajRetsplZTablicy treats [0][0]
	 * as the lowest frequency.
	 */
	protected double [][] tablicaRetspl; //czestotliwosci (w Hz) i odpowiadajace progi SPL[u]
	protected TypRetspl typRetspl; //rodzaj progu odniesienia
	protected double nat0; //poziom odniesienia

	protected boolean modulacja;
	protected double okresStym;   //dł trwania pojedynczej stymulacji w s
	protected double okresModulacji;   //okres modulacji w s


	/*Zmienne parametry*/
	protected float przesuniecieKatoweStrPrawaSygZmiennego; //przesunięcia fazowe dla sygnałów zmiennych
	protected float przesuniecieKatoweStrLewaSygZmiennego;

	/**
	 * Read position in the speech-noise pattern. podajSzumMowy advances it so that consecutive
	 * words continue the noise instead of restarting it. przygotujSzumMowy resets it.
	 */
	protected int offsetSzumu;

	/*Obliczone parametry, bufory*/
	protected double calkCzasOdtwarzania;      //laczny czas usłyszanych dźwięków
	protected double calkCzasCiszy;     //laczny czas ciszy
	/**
	 * Value of calkCzasOdtwarzania when the current record was taken from the queue.
	 * wpiszSygSinZmienny receives the difference as the time elapsed in the glide.
	 */
	private   double poczOdtwarzania;  //poczatek odtwarzania danego dźwięku
	/**
	 * Block shared by wpiszSygSin and wpiszSygSinZmienny, holding okresStym·44100 frames as
	 * interleaved L,R shorts. It is sized once in przygotuj.
	 */
	private   short[] buf;     //bufor na odtwarzane sygnaly (stereo)
	private   short[] szumBialy;
	private   short[] szumPoFiltracji;
	private   float[] rmsSzumuPoFiltracji;
	private   short[] szumMowy;
	private   float[] oknoModulacjiBuf;

	/*Pozostałe*/
	protected BazaDzwiekow bazaSlow;
	protected GeneratorMaskera generatorMaskera;
	/**
	 * Lock for kolejkaOdtwarzania and for swapping paramDzwieku. Every public queue method and the
	 * take step in uruchom hold it.
	 */
	protected Object synchrObjOdtwarzanie;
	protected ArrayList<ParamDzwieku> kolejkaOdtwarzania;  //kolejka parametrów dźwięków do odtworzenia
	protected WatekGenerowania watekGenerowania;


	/**
	 * Defaults are 0.5 s blocks, a 0.5 s modulation period, modulation on and the A-weighting
	 * reference.
	 */
	public GeneratorDzwieku() {
		tablicaRetspl = null;
		typRetspl = TypRetspl.AWEIGHT;
		nat0 = 0;
		modulacja = true;
		okresStym = 0.5;
		okresModulacji = 0.5;

		przesuniecieKatoweStrPrawaSygZmiennego = 0;
		przesuniecieKatoweStrLewaSygZmiennego = 0;

		offsetSzumu = 0;

		calkCzasOdtwarzania = 0;
		calkCzasCiszy = 0;
		poczOdtwarzania = 0;

		bazaSlow = null;
		generatorMaskera = null;
		synchrObjOdtwarzanie = new Object();
		kolejkaOdtwarzania = new ArrayList<>();
		watekGenerowania = null;

	}


	public void ustalModulacje(boolean modulacjaWlaczona) {
	modulacja = modulacjaWlaczona;
}

	/**
	 * Read by przygotuj, wydluzSygMowy and podajSzumMowy. The modulation window only changes when
	 * przygotuj runs again.
	 */
	public void ustalOkresModulacji(double okresModulacji) {
		this.okresModulacji = okresModulacji;
	}


	/**
	 * Sets the length of every block. Buffer sizes follow it only after przygotuj is called again.
	 */
	public void ustalOkresStym(double okres) {
		this.okresStym = okres;
	}

	/**
	 * Added to the reference only when the type is AWEIGHT.
	 */
	public void ustalPoziomOdniesienia(double nat0) {
		this.nat0 = nat0;
	}

	public void ustalBazeSlow(BazaDzwiekow bazaSlow) {
		this.bazaSlow = bazaSlow;
	}

	public void ustalGeneratorMaskera(GeneratorMaskera generatorMaskera) {
		this.generatorMaskera = generatorMaskera;
	}

	public void ustalTabliceRetspl(double[][] tablicaRetspl) {
		this.tablicaRetspl = tablicaRetspl;
	}

	//ustala typ krzywej wzorcującej (dla układu słuchowego człowieka)
	public void ustalTypRetspl(TypRetspl retspl) {
		typRetspl = retspl;
	}


	public double podajPoziomOdniesienia() {
		return nat0;
	}

	/**
	 * Upper level limit at a frequency. The base returns 0, so without an override
	 * wpiszSygSinZmienny caps every level at 0 and wpiszSygnalMaskera compresses any masker whose
	 * peak level is 0 or more.
	 */
	public double podajMaxGlosnosc(double czest) {
		return 0;  //domyślnie zwraca 0
	}

	/**zwraca natężenie odniesienia dla sinusoidy o danej częstotliwości, zależnie od typu krzywej wzorcującej*/
	public double podajRetspl(double czest) {
		double retspl = 0;
		switch(typRetspl) {
		case ZERO:
			break;
		case AWEIGHT:
			retspl = nat0 + podajAWeight(czest);
			break;
		case TABLICA:
			if(czest < 10000)
				retspl = podajRetsplZTablicy(czest);
			break;
		}
		return retspl;
	}

	/**
	 * ra is the squared A-weighting response, so 10·log10 gives its gain in dB. The sign is
	 * flipped so that frequencies A-weighting attenuates receive a positive correction. At 0 Hz ra
	 * is 0 and the result is +Infinity.
	 */
	public static double podajAWeight(double czestotliwosc) {
		//krzywa ważenia A
		double ra = ( Math.pow(10,16) * 3.5041384 * Math.pow(czestotliwosc,8) ) / ( Math.pow((20.598997*20.598997 + czestotliwosc*czestotliwosc),2) * (107.65265*107.65265 + czestotliwosc*czestotliwosc) * (737.86223*737.86223 + czestotliwosc*czestotliwosc) * Math.pow((12194.217*12194.217  + czestotliwosc*czestotliwosc),2));// Calculate A-weighted Response (Ra)
		return -1.*(10.0*Math.log10(ra));
	}

	public void dodajPodsluchGeneratoraDzwieku(PodsluchGeneratoraDzwieku pos) {
		podsluchGeneratoraDzwieku = pos;
	}

	/*Zwraca korektę do odniesienia progu A-W */
	public double podajRetsplZTablicy(double czest) {
		// Returns 0 while no table is set. Below the lowest table frequency, the A-weighting
		// difference between czest and that frequency is added, so the curve continues with the
		// A-weighting shape.
		double wynik = 0;
		if(tablicaRetspl != null) {
			wynik = Narzedzia.estymuj(tablicaRetspl[0], tablicaRetspl[1], czest);
			//poniżej najniższej częstotliwości z tablicy korzystamy z przebiegu krzywej A-W
			if(czest < tablicaRetspl[0][0])
				wynik += podajAWeight(czest) - podajAWeight(tablicaRetspl[0][0]);
		}
		return wynik;
	}


	/**
	 * 88200·okresStym is the interleaved stereo length of one block. For example, 0.5 s gives
	 * 44100 shorts, each uniformly random in ±32767.
	 */
	protected short[] przygotujSzumBialy() {
		short[] szumBialy = new short[(int)Math.round(88200.0*okresStym)];
		for(int i = 0; i < szumBialy.length; i++)
			szumBialy[i] = (short) (Short.MAX_VALUE*(2.0*Math.random() - 1));
		return szumBialy;
	}

	/**
	 * Periodic window of period dlOkna: a raised-cosine rise over zbocze samples, 1 up to half the
	 * period, a cosine fall over zbocze samples, then 0. With dlOkna 22050 and zbocze 1102, it
	 * rises over 0–1101, holds 1 up to 11024, falls over 11025–12126 and is 0 after that.
	 */
	protected double przygotujProbkeOknaProstZeZboczemCos(int i, int zbocze, int dlOkna) {
		double wartoscOkna = 0;
		int pozycjaWOkresie = i % dlOkna;
		if(pozycjaWOkresie < zbocze) //zbocze narastające
			wartoscOkna = 0.5 - Math.cos(pozycjaWOkresie*Math.PI/zbocze)/2;
		else if(pozycjaWOkresie < dlOkna/2) //środek (do 1/2 dł okresu)
			wartoscOkna = 1;
		else if(pozycjaWOkresie < dlOkna/2 + zbocze) //zbocze opadające
			wartoscOkna = Math.cos((dlOkna/2 - pozycjaWOkresie)*Math.PI/zbocze)/2 + 0.5;
		else //poza środkiem
			wartoscOkna = 0;
		return wartoscOkna;
	}

	//sygnał kalibracyjny: amplituda narasta od ampMin do ampMax, a w połowie czasu trwania opada z powrotem do ampMin
	protected static double[][] przygotujFragmentSygnaluKalib(int czest, double czestKalib, double czasTrwania, double ampMax, double ampMin) {
		// Both channels are filled with the same mono sine. With czest 44100 and a 0.5 s duration,
		// dt is 2205 and dl is 22050. The amplitude climbs over 0–2204, holds ampMax up to 11024,
		// falls over 11025–13229 and stays at ampMin after that.
		double[][] buf = new double[2][];
		buf[0] = new double[(int)(czest*czasTrwania)];
		buf[1] = new double[(int)(czest*czasTrwania)];
		int dt = (int)(czest*0.050);  //50 ms
		int dl = (int)(czest*czasTrwania);
		double amp;
		for(int i = 0; i < buf[0].length; i++) {
			if(i < dt)
				amp = ampMin + (ampMax - ampMin)*i/dt;
			else if(i < dl/2)
				amp = ampMax;
			else if(i < dl/2 + dt)
				amp = ampMax + (ampMin - ampMax)*(i - dl/2)/dt;
			else
				amp = ampMin;

			buf[0][i] = Math.sin(2*Math.PI*i*czestKalib/czest)*amp;
			buf[1][i] = buf[0][i];
		}

		return buf;
	}

	protected boolean przygotujSzumMowy(String adres) {
		// Loads the recording through a one-entry BazaDzwiekow and keeps it without its first 2205
		// samples. On failure it returns false and leaves szumMowy as it was; while szumMowy is
		// null, podajSzumMowy uses fresh white noise.
		boolean wynik = true;
		int offset = 2205;  //pominięcie początku nagrania (50 ms)

		BazaDzwiekow baza = new BazaDzwiekow(new String[][]{{adres}}, false, true);
		if(baza.przygotujSygnalMowy(0, 0)) {
			short[] temp = baza.podajSygnalMowy(0, 0);
			szumMowy = new short[temp.length - offset];
			for(int i = 0; i < szumMowy.length; i++)
				szumMowy[i] = temp[offset + i];
			offsetSzumu = 0;
		} else {
			wynik = false;
		}
		return wynik;
	}


	//przygotowuje szum biały i okno do modulowania sygnałów, musi być wywołane
	public void przygotuj() {
		szumBialy = przygotujSzumBialy();
		szumPoFiltracji = new short[szumBialy.length];
		rmsSzumuPoFiltracji = new float[2];  //[0] - kanał lewy, [1] - kanał prawy
		oknoModulacjiBuf = new float[(int) (okresStym*CZESTOTLIWOSC)];
		for(int i = 0; i < oknoModulacjiBuf.length; i++)
			oknoModulacjiBuf[i] = (float)przygotujProbkeOknaProstZeZboczemCos(i, 1102, (int) (okresModulacji*CZESTOTLIWOSC));  //zbocze ok. 25 ms
		buf= new short[(int) (okresStym*CZESTOTLIWOSC)*2];
	}

	//skopiowanie pierwszego parametru sygnału (równieZ usunięcie go z kolejki)
	private boolean przepiszParametryDzwieku() {
		boolean wynik = false;
		if(!kolejkaOdtwarzania.isEmpty()) {
			paramDzwieku = kolejkaOdtwarzania.remove(0);
			wynik = true;
		}
		return wynik;
	}


	//zapisuje sygnały do kolejki - do przetwarzania przez generator
	public void dodajDoKolejkiOdtwarzaniaTonISzum(double czestP, double czestL, double natP, double natL, double szumP, double szumL, int zbocze) {
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SYGTONALNY;
			pd.czestP = czestP;
			pd.czestL = czestL;
			pd.natP = natP;
			pd.natL = natL;
			pd.natSzumP = szumP;
			pd.natSzumL = szumL;
			pd.zbocze = zbocze;
			kolejkaOdtwarzania.add(pd);
		}
	}


	public void wyczyscKolejkeOdtwarzania() {
		synchronized(synchrObjOdtwarzanie) {
			kolejkaOdtwarzania.clear();
		}
	}

	//zmienia natężenie szumu w aktualnie odtwarzanym dźwięku
	public void zmienSzum(double szumP, double szumL) {
		synchronized(synchrObjOdtwarzanie) {
			if(paramDzwieku != null) {
				ParamDzwieku pd = paramDzwieku.clone();
				pd.natSzumP = szumP;
				pd.natSzumL = szumL;
				kolejkaOdtwarzania.clear();
				kolejkaOdtwarzania.add(pd);
			}
		}
	}


	//usuwa wszystkie zapisane do przetworzenia sygnały i od razu zapisuje podany
	public void odtworzTonISzum(double czestP, double czestL, double natP, double natL, double szumP, double szumL, int zbocze) {
		// Clearing and adding happen in a single hold of the lock, so the generator thread never
		// takes from the momentarily empty queue. The nested synchronized block in
		// dodajDoKolejkiOdtwarzaniaTonISzum re-enters the same monitor.
		synchronized(synchrObjOdtwarzanie) {
			kolejkaOdtwarzania.clear();
			dodajDoKolejkiOdtwarzaniaTonISzum(czestP, czestL, natP, natL, szumP, szumL, zbocze);
		}
	}

	//czestotliwosc w Hz
	//nat w dB SPL
	//szumP/szumL: poziom szumu w dB SPL
	public void odtworzTonISzum(double czestP, double czestL, double natP, double natL, double szumP, double szumL) {
		odtworzTonISzum(czestP, czestL, natP, natL, szumP, szumL, ParamDzwieku.ZB_BRAK);
	}

	/**
	 * The record's noise levels stay at CISZA; wpiszSygSinZmienny takes noise levels from the
	 * listener instead. Because uruchom sets poczOdtwarzania when it takes this record, the
	 * glide's elapsed time restarts at 0.
	 */
	public void odtworzTonZmiennyISzum(double czestP, double czestL, double natP, double natL, double zmCzestP, double zmCzestL, double zmNatP, double zmNatL) {
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SYGTONALNYZMIENNY;
			pd.czestP = czestP;
			pd.czestL = czestL;
			pd.natP = natP;
			pd.natL = natL;
			pd.zmCzestP = zmCzestP;
			pd.zmCzestL = zmCzestL;
			pd.zmNatP = zmNatP;
			pd.zmNatL = zmNatL;
			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(pd);
		}
	}

	/*roznica tylko dla kalibracji*/
	public void odtworzSygKalib(int nat, double czest, double roznicaSygKalib) {
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SYGKALIB;
			pd.natP = nat;
			pd.natL = nat;
			pd.czestP = czest;
			pd.czestL = czest;
			pd.roznicaSygKalib = roznicaSygKalib;
			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(pd);
		}
	}

	//nowa lista (nastepna)
	public void odtworzNowaListe(int natMowyP, int natMowyL, int natSzumP, int natSzumL) {
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SYGMOWY;
			pd.lista = (paramDzwieku != null) ? paramDzwieku.lista + 1 : 0;
			pd.slowo = 0;
			pd.natP = CISZA;
			pd.natL = CISZA;
			pd.natMowyP = natMowyP;
			pd.natMowyL = natMowyL;
			pd.natSzumP = natSzumP;
			pd.natSzumL = natSzumL;
			pd.zbocze = ParamDzwieku.ZB_BRAK;
			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(pd);
		}
	}

	//następne słowo
	public void odtworzNastSlowo() {
		synchronized(synchrObjOdtwarzanie) {
			if(paramDzwieku != null) {
				ParamDzwieku pd = paramDzwieku.clone();
				pd.slowo = paramDzwieku.slowo + 1;
				kolejkaOdtwarzania.clear();
				kolejkaOdtwarzania.add(pd);
			}
		}
	}

	//nrSlow: numery słów do odtworzenia
	public void odtworzSlowa(int natMowyP, int natMowyL, int natSzumP, int natSzumL, int[] nrSlow, boolean zbocze)
	{
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SYGMOWY;
			pd.lista = 0;
			pd.slowo = 0;
			pd.natP = CISZA;
			pd.natL = CISZA;
			pd.natMowyP = natMowyP;
			pd.natMowyL = natMowyL;
			pd.natSzumP = natSzumP;
			pd.natSzumL = natSzumL;
			pd.zbocze = ParamDzwieku.ZB_BRAK;
			kolejkaOdtwarzania.clear();
			for(int i = 0; i < nrSlow.length; i++) {
				ParamDzwieku pd2 = pd.clone();
				pd2.slowo = nrSlow[i];
				if(zbocze && i == 0)
					pd2.zbocze |= ParamDzwieku.ZB_ROSNACE;
				if(zbocze && i == nrSlow.length-1)
					pd2.zbocze |= ParamDzwieku.ZB_OPADAJACE;
				kolejkaOdtwarzania.add(pd2);
			}
		}
	}

	public void odtworzSzumMaskujacy() {
		synchronized(synchrObjOdtwarzanie) {
			ParamDzwieku pd = new ParamDzwieku();
			pd.rodzajDzwieku = ParamDzwieku.RD_SZUMMASKUJACY;
			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(pd);
		}
	}

	/*zwraca różnicę natężeń (deltaNat) dla systemu
	 *domyślnie 0, należy dostosować w klasie potomnej*/
	protected double ustalNatSystem(double natMax) {
		return 0;
	}

	//max - największa amplituda w buforze
	//deltaNat - różnica między poziomem max amplitudy w buforze a poziomem dB SPL
	//wynik - amplituda tła
	protected double podajAmpTla(double max, double deltaNat) {
		return Math.max(0, Math.pow(2, 8) - max);
	}

	//natężenie sygnału w dB SPL, czestotliwosc w Hz, deltaNat - różnica między poziomem max amplitudy w buforze a poziomem dB SPL
	//zwraca amplitudę sinusoidy
	protected double podajAmpSygSin(double nat, double czest, double deltaNat) {
		return (CISZA < nat) ? Math.min(Math.pow(10, (podajRetspl(czest) + nat + deltaNat)/20), Short.MAX_VALUE) : 0;
	}


	/**
	 * strona 0 is the left channel and 1 the right, stepping by 2. The RMS covers the span from
	 * the first to the last sample whose signed value is above 3% of the channel peak, excluding
	 * the last one. With no such sample, or only one, the division gives NaN and the method
	 * returns 1.
	 */
	protected float podajRMS(int strona, short[] buf) {
		float rms = 0;
		int max = 0;
		for(int i = strona; i < buf.length; i += 2)
			max = Math.max(max, Math.abs(buf[i]));

		/*Ustalamy najdalsze elementy spełniające > max*PROGSYGNALUMOWY*/
		int pocz = -1;
		int kon = -1;
		for(int i = strona; i < buf.length; i += 2)
			if(max*PROGSYGNALUMOWY < buf[i]) {
				if(pocz == -1)
					pocz = i;
				kon = i;
			}

		for(int i = pocz; i < kon; i += 2)
			rms += buf[i]*buf[i];

		rms /= (kon - pocz)/2;
		rms = (0 < rms) ? (float) Math.sqrt(rms) : 1; //1 - zabezpieczenie przed dzieleniem przy przy wpisywaniu ciszy i zeor wielkości wyjściowej
		return rms;
	}


	/*Zwraca RMS oddzielnie dla kanału lewego i prawego*/
	protected float[] podajRMS(short[] buf) {
		float []rms = new float[2];
		rms[0] = podajRMS(0, buf);  //lewy
		rms[1] = podajRMS(1, buf);  //prawy
		return rms;
	}

	/**
	 * Scales each channel so that its RMS equals that of a 1 kHz sine at the target level, which
	 * is amp/√2. For example, an amplitude of 1000 gives an RMS of 707, and a measured RMS of 2000
	 * gives a factor of 0.354.
	 */
	protected short[] modyfikujSygMowy(short[] buf, double natP, double natL, double deltaNat) {
		float [] temp = podajRMS(buf);
		double amp = podajAmpSygSin(natL, 1000, deltaNat);
		double rms = amp/Math.sqrt(2);
		double wspL = rms/temp[0];
		amp = podajAmpSygSin(natP, 1000, deltaNat);
		rms = amp/Math.sqrt(2);
		double wspP = rms/temp[1];

		short[] buf2 = new short[buf.length];
		for(int i = 0; i < buf.length; i += 2) {
			buf2[i] = (short)(buf[i]*wspL);
			buf2[i+1] = (short)(buf[i+1]*wspP);
		}
		return buf2;
	}


	/**
	 * Noise is scaled so that its RMS, given in szumRMS, matches a 1 kHz sine at each channel's
	 * level. A channel at CISZA is left untouched. Left samples are at even indexes and right
	 * samples at odd indexes. The noise wraps with i % szum.length.
	 */
	protected void dodajSzum(short[] buf, short[] szum, float[] szumRMS, double natP, double natL, double deltaNat){
		double aL;
		if(CISZA < natL) {
			double a = podajAmpSygSin(natL, 1000, deltaNat);
			double rms = a/Math.sqrt(2);
			aL = rms/szumRMS[0];  //rms - rms sygnału docelowego, szumRMS - rms szumu dla lewej
		}
		else
			aL = 0;

		double aP;
		if(CISZA < natP) {
			double a = podajAmpSygSin(natP, 1000, deltaNat);
			double rms = a/Math.sqrt(2);
			aP = rms/szumRMS[1];  //rms - rms sygnału docelowego, szumRMS - rms szumu dla prawej
		} else
			aP = 0;

		// Fade length in array indexes, 10 or less, giving 5 frames per channel. The first and
		// last span are faded linearly, for example a weight of 0.4 at index 4, to avoid clicks at
		// the block edges.
		int dlLacznika = Math.min(10, szum.length/2);
		int i;

		if(aL != 0) {
			for(i = 0; i < dlLacznika; i += 2)
				buf[i] += szum[i % szum.length]*aL*i/dlLacznika;
			for(i = dlLacznika; i < buf.length - dlLacznika; i += 2)
				buf[i] += szum[i % szum.length]*aL;
			for(i = buf.length - dlLacznika; i < buf.length; i += 2)
				buf[i] += szum[i % szum.length]*aL*(buf.length - i)/dlLacznika;
		}

		if(aP != 0) {
			for(i = 1; i < dlLacznika; i += 2)
				buf[i] += szum[i % szum.length]*aP*i/dlLacznika;
			for(i = dlLacznika + 1; i < buf.length - dlLacznika; i += 2)
				buf[i] += szum[i % szum.length]*aP;
			for(i = buf.length - dlLacznika + 1; i < buf.length; i += 2)
				buf[i] += szum[i % szum.length]*aP*(buf.length - i)/dlLacznika;
		}
	}


	/**
	 * Adds the same background tone to both channels, and only when podajAmpTla is positive. Its
	 * phase starts at 0 in every block.
	 */
	protected void dodajTlo(short[] buf, double deltaNat) {
		//1. największa amplituda istniejąca w buforze
		double max = 0;
		for(int i = 0; i < buf.length; i++)
			max = Math.max(Math.abs(buf[i]), max);

		//2. amplituda tła (wartość przykryta przez istniejący sygnał)
		double ampTlo = podajAmpTla(max, deltaNat);

		//3. przygotuj i dodaj tło, jeżeli jest potrzebne
		if(0 < ampTlo) {
			// Rounds the background tone to a whole number of cycles per block. With 22050 frames,
			// 22050·5/44100 = 2.5 rounds to 3 cycles, and 3/22050·44100 gives 6 Hz, so consecutive
			// blocks join without a jump.
			double czestTla = (double)(Math.round(buf.length/2.0*CZESTTLA/CZESTOTLIWOSC))/(buf.length/2)*CZESTOTLIWOSC;
			double pom = 2*Math.PI*czestTla/CZESTOTLIWOSC;
			for(int i = 0, j = 0; i < buf.length; i += 2, j++) {
				short tlo = (short)(Math.sin(pom*j)*ampTlo);
				buf[i] += tlo;
				buf[i+1] += tlo;
			}
		}
	}

	/*dlZbocza podawana jako liczba indeksów w buforze (stereo)*/
	protected void dodajZbocze(short[] buf, int dlZbocza, int rodzajZbocza) {
		//4. zbocza
		if((paramDzwieku.zbocze & ParamDzwieku.ZB_ROSNACE) != 0)
			for(int i = 0; i < dlZbocza; i += 2) {
				buf[i] = (short)(buf[i]*i/(double)dlZbocza);
				buf[i+1] = (short)(buf[i+1]*i/(double)dlZbocza);
			}

		if((paramDzwieku.zbocze & ParamDzwieku.ZB_OPADAJACE) != 0)
			for(int i = 0; i < dlZbocza; i += 2) {
				int j = buf.length - i-2;
				buf[j] = (short)(buf[j]*i/(double)dlZbocza);
				buf[j+1] = (short)(buf[j+1]*i/(double)dlZbocza);
			}

	}

	//zwraca zapisany czas wpisywania ciszy do bufora
	protected double wpiszCisze() {
		double deltaNat = ustalNatSystem(CISZA);

		short[] buf = new short[(int) (okresStym*CZESTOTLIWOSC)*2];

		for(int i = 0; i < buf.length; i += 2) {
			buf[i] = 0;
			buf[i+1] = 0;
		}
		dodajTlo(buf, deltaNat);
		wpiszNaLinie(buf);
		return buf.length/2.0/CZESTOTLIWOSC;
	}

	/**
	 * deltaNat is based on the loudest of the four tone and noise levels, so every component in
	 * the block uses the same system offset.
	 */
	protected double wpiszSygSin() {
		double natMax = Math.max(Math.max(Math.max(paramDzwieku.natP, paramDzwieku.natL), paramDzwieku.natSzumP), paramDzwieku.natSzumL);
		double deltaNat = ustalNatSystem(natMax);


		//1. przygotuj sygnał sinusoidalny
		double ampP = podajAmpSygSin(paramDzwieku.natP, paramDzwieku.czestP, deltaNat);
		double ampL = podajAmpSygSin(paramDzwieku.natL, paramDzwieku.czestL, deltaNat);

		// The tone phase and the window both restart at frame 0 in every block, and the window is
		// applied even when modulacja is off. With equal block and modulation periods the window
		// is 0 at both block ends, so the phase restart does not click.
		float pomL = (float) (2*Math.PI*paramDzwieku.czestL/CZESTOTLIWOSC);
		float pomP = (float) (2*Math.PI*paramDzwieku.czestP/CZESTOTLIWOSC);
		for(int i = 0, j = 0; i < buf.length; i += 2, j++) {
			buf[i] = (short)(oknoModulacjiBuf[j]*ampL*Math.sin(pomL*j));
			buf[i + 1] = (short)(oknoModulacjiBuf[j]*ampP*Math.sin(pomP*j));
		}

		//2. przygotuj szum
		FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji, szumBialy, (CISZA < paramDzwieku.natSzumP) ? paramDzwieku.czestP : Double.NaN, (CISZA < paramDzwieku.natSzumL) ? paramDzwieku.czestL : Double.NaN);
		dodajSzum(buf, szumPoFiltracji, rmsSzumuPoFiltracji, paramDzwieku.natSzumP, paramDzwieku.natSzumL, deltaNat);


		//3. tło (po) - ew. jeżeli nie przykrywane to dodawaj
		dodajTlo(buf, deltaNat);

		//4. przekaż do wpisania
		wpiszNaLinie(buf);

		return buf.length/2.0/CZESTOTLIWOSC;
	}


	//wypełnia jeden kanał bufora sinusoidą, której częstotliwość i amplituda zmieniają się wykładniczo od wartości początkowej do końcowej
	//zwraca przesunięcie fazowe (dla kolejnych sygnałów zmiennych)
	private float podajFragmentSygSinZmiennego(int strona, float czestPocz, float czestKon, float ampPocz, float ampKon, float przesuniecie) {
		double wspM = czestKon/czestPocz;
		double wspC = ampKon/ampPocz;
		float piC = (float)(2*Math.PI);
		double m = 0;   //m = i/len -> i=m*len
		double mSkok = 2.0/buf.length;
		float k = 0;  //faza liczona w okresach

		float czest;
		float amp;
		float f;

		for(int i = strona, j = 0; i < buf.length; i += 2, j++) {
			czest = czestPocz*(float)Math.pow(wspM, m);
			amp = ampPocz*(float)Math.pow(wspC, m);

			f = (modulacja) ? oknoModulacjiBuf[j] : 1;

			buf[i] = (short)(amp*f*(float)Math.sin(piC*k + przesuniecie));
			k += czest/CZESTOTLIWOSC;
			m += mSkok;
		}
		/*pozycja z przesunieciem: k - k.floor*/
		return (float)(k - Math.floor(k))*piC + przesuniecie;
	}

	/**
	 * t is the number of seconds since the record started. With czest 1000, zmCzest 1 octave/s, t
	 * 0.5 and okresStym 0.5, the block glides from 1000·2^0.5 ≈ 1414 Hz to 2000 Hz. Levels change
	 * linearly and are capped at the lower podajMaxGlosnosc of the two end frequencies.
	 */
	protected double wpiszSygSinZmienny(double czasOdtwarzania, WynikWpisaniaSygSinZmiennego wyn) {
		float czestPPocz = (float)(Math.pow(2, paramDzwieku.zmCzestP*czasOdtwarzania)*paramDzwieku.czestP);
		float czestPKon =  (float)(Math.pow(2, (okresStym + czasOdtwarzania)*paramDzwieku.zmCzestP)*paramDzwieku.czestP);

		double natPMax = Math.min(podajMaxGlosnosc(czestPPocz), podajMaxGlosnosc(czestPKon));
		double natPPocz = Math.min(natPMax, paramDzwieku.natP + paramDzwieku.zmNatP*czasOdtwarzania);
		double natPKon =  Math.min(natPMax, paramDzwieku.natP + (okresStym + czasOdtwarzania)*paramDzwieku.zmNatP);

		float czestLPocz = (float)(Math.pow(2, paramDzwieku.zmCzestL*czasOdtwarzania)*paramDzwieku.czestL);
		float czestLKon =  (float)(Math.pow(2, (okresStym + czasOdtwarzania)*paramDzwieku.zmCzestL)*paramDzwieku.czestL);

		double natLMax = Math.min(podajMaxGlosnosc(czestLPocz), podajMaxGlosnosc(czestLKon));
		double natLPocz = Math.min(natLMax, paramDzwieku.natL + paramDzwieku.zmNatL*czasOdtwarzania);
		double natLKon =  Math.min(natLMax, paramDzwieku.natL + (okresStym + czasOdtwarzania)*paramDzwieku.zmNatL);

		// The right-channel noise level is computed from the left channel's end level, and the
		// left one from the right's. Without a listener both are CISZA.
		double natSzumP = (podsluchGeneratoraDzwieku == null) ? CISZA : podsluchGeneratoraDzwieku.podajNatSzumu(natLKon);
		double natSzumL = (podsluchGeneratoraDzwieku == null) ? CISZA : podsluchGeneratoraDzwieku.podajNatSzumu(natPKon);

		double natMax = Math.max(Math.max(Math.max(natPPocz, natPKon), Math.max(natLPocz, natLKon)), Math.max(natSzumP, natSzumL));
		double deltaNat = ustalNatSystem(natMax);


		//1. przygotuj sygnał sinusoidalny (z uwzględnieniem modulacji)

		//1.1 ustal chwilowe amplitudy
		float ampPPocz = (float)podajAmpSygSin(natPPocz, czestPPocz, deltaNat);
		float ampPKon = (float)podajAmpSygSin(natPKon, czestPKon, deltaNat);

		float ampLPocz = (float)podajAmpSygSin(natLPocz, czestLPocz, deltaNat);
		float ampLKon = (float)podajAmpSygSin(natLKon, czestLKon, deltaNat);

		wyn.czestP = czestPKon;
		wyn.natP = natPKon;

		wyn.czestL = czestLKon;
		wyn.natL = natLKon;

		wyn.pozaZakresemP = natPMax <= natPKon;
		wyn.pozaZakresemL = natLMax <= natLKon;


		//1.2 wypełnij kanały, zapamiętaj przesunięcie fazowe dla następnego fragmentu
		if(ampLPocz == 0 && ampLKon == 0)
			for(int i = 0; i < buf.length; i += 2)
				buf[i] = 0;
		else
			przesuniecieKatoweStrLewaSygZmiennego = podajFragmentSygSinZmiennego(0, czestLPocz, czestLKon, ampLPocz, ampLKon, przesuniecieKatoweStrLewaSygZmiennego);

		if(ampPPocz == 0 && ampPKon == 0)
			for(int i = 1; i < buf.length; i += 2)
				buf[i] = 0;
		else if(ampPPocz == ampLPocz && ampPKon == ampLKon && czestPPocz == czestLPocz && czestPKon == czestLKon)
			for(int i = 0; i < buf.length; i += 2)
				buf[i +1] = buf[i];
		else
			przesuniecieKatoweStrPrawaSygZmiennego = podajFragmentSygSinZmiennego(1, czestPPocz, czestPKon, ampPPocz, ampPKon, przesuniecieKatoweStrPrawaSygZmiennego);


		//2. przygotuj szum
		FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji, szumBialy, (CISZA < natSzumP) ? czestPPocz : Double.NaN, (CISZA < natSzumL) ? czestLPocz : Double.NaN);
		dodajSzum(buf, szumPoFiltracji, rmsSzumuPoFiltracji, natSzumP, natSzumL, deltaNat);


		//3. tło (po) - ew. jeżeli nie przykrywane to dodawaj
		dodajTlo(buf, deltaNat);


		//4. przekaż do wpisania
		wpiszNaLinie(buf);

		return buf.length/2.0/CZESTOTLIWOSC;
	}



	/**
	 * deltaNat is based on the nominal level, not on the loud phase, which is higher by half of
	 * roznicaSygKalib. No noise is added to this block.
	 */
	protected double wpiszSygKalib() {
		double natMax = paramDzwieku.natP;
		double deltaNat = ustalNatSystem(natMax);

		//1. Przygotuj sygnał (ze zmiennymi chwilowymi amp)
		double ampMax = podajAmpSygSin(paramDzwieku.natP + paramDzwieku.roznicaSygKalib/2.0, paramDzwieku.czestP, deltaNat);
		double ampMin = podajAmpSygSin(paramDzwieku.natP - paramDzwieku.roznicaSygKalib/2.0, paramDzwieku.czestP, deltaNat);
		double[][] buf = przygotujFragmentSygnaluKalib(CZESTOTLIWOSC, paramDzwieku.czestP, okresStym, ampMax, ampMin);

		short[] buf2 = new short[buf[0].length*2];
		for(int i = 0, j = 0; j < buf[0].length; i += 2, j++) {
			buf2[i] = (short)buf[0][j];
			buf2[i+1] = (short)buf[1][j];
		}


		//3. tło (po) - ew. jeżeli nie przykrywane to dodawaj
		dodajTlo(buf2, deltaNat);


		//4. przekaż do wpisania
		wpiszNaLinie(buf2);

		return buf2.length/2.0/CZESTOTLIWOSC;
	}


	/**
	 * Magnitudes below 12767 pass through unchanged. Above that, a soft knee approaches 32767
	 * without reaching it: an input of 32767 gives 32767 − 20000·e^-1 ≈ 25409. The curve equals
	 * 12767 at the knee, so it is continuous.
	 */
	public static short kompresujDynamike(double amp) {
		short prog = 20000;
		short max = Short.MAX_VALUE;
		return (short)((Math.abs(amp) < max - prog) ? amp : Math.signum(amp)*(max - prog*Math.exp((-Math.abs(amp) + max - prog)/prog)));
	}

	/*Zwraca czas wpisywania do bufora w sekundach*/
	protected double wpiszSygnalMaskera() {
		double wynik = 0;
		if(generatorMaskera != null && generatorMaskera.czyDostepnyFragmentMaskera()) {
			double[][] sygnal = generatorMaskera.podajFragmentSygnaluMaskera();
			double maxNat = GeneratorMaskera.obliczMaksymalneNatezenie(sygnal);
			double deltaNat = ustalNatSystem(maxNat);
			double wsp = podajAmpSygSin(podajRetspl(1000), 1000, deltaNat)/1.0;  //1 - amplituda maksymalna (w sygnale)

			short[] buf = new short[sygnal[0].length*2];

			if(maxNat < podajMaxGlosnosc(1000))
				for(int i = 0, j = 0; i < buf.length; i += 2, j++) {
					buf[i] = (short)(sygnal[0][j]*wsp);
					buf[i + 1] = (short)(sygnal[1][j]*wsp);
				}
			else
				for(int i = 0, j = 0; i < buf.length; i += 2, j++) {
					buf[i] = kompresujDynamike(sygnal[0][j]*wsp);
					buf[i + 1] = kompresujDynamike(sygnal[1][j]*wsp);
				}

			dodajTlo(buf, deltaNat);
			wpiszNaLinie(buf);
			wynik = buf.length/2.0/CZESTOTLIWOSC;
		}
		else
			wynik = wpiszCisze();
		return wynik;
	}

	//1. Wyrównaj do pełnej liczby okresów nałożonej modulacji
	//2. Wydłuż o naPocz i naKon z częstotliwściami nałożonej modulacji
	protected short[] wydluzSygMowy(short[] buf, double naPocz, double naKon) {
		int okres = (int)(okresModulacji*CZESTOTLIWOSC);
		int poczDl = (int)(Math.round(naPocz*CZESTOTLIWOSC/okres)*okres);
		int konDl = (int)(Math.round(naKon*CZESTOTLIWOSC/okres)*okres);
		int bufDl = (int)(Math.ceil(buf.length/(double)okres)*okres);
		short[] buf2 = new short[poczDl + bufDl + konDl];
		System.arraycopy(buf, 0, buf2, poczDl, buf.length);
		return buf2;
	}

	//zwraca szum o długości dl (przy włączonej modulacji tłumiony w drugiej połowie każdego okresu modulacji)
	protected short[] podajSzumMowy(int dl) {
		int okres = (int)(okresModulacji*CZESTOTLIWOSC);
		/*współczynnik tłumienia szumu (-15 dB)*/
		double dol = 1.0/Math.pow(10, 0.75);

		short[] wzorzec;
		if(szumMowy != null)
			wzorzec = szumMowy;
		else
			wzorzec = przygotujSzumBialy();

		short[] szum = new short[dl];
		for(int i = 0; i < szum.length; i++) {
			double d = (modulacja) ? ((offsetSzumu + i) % okres < okres/2) ? 1 : dol : 1;
			szum[i] = (short)(wzorzec[(offsetSzumu + i) % wzorzec.length]*d);
		}
		offsetSzumu += szum.length;

		return szum;
	}

	//zwraca czas wpisywania w sekundach
	protected float wpiszSygMowy(boolean wpiszSlowo) {
		double natMax = Math.max(Math.max(paramDzwieku.natMowyP, paramDzwieku.natMowyL), Math.max(paramDzwieku.natSzumP, paramDzwieku.natSzumL));
		double deltaNat = ustalNatSystem(natMax);

		short[] buf;
		if(wpiszSlowo) {
			buf = bazaSlow.podajSygnalMowy(paramDzwieku.lista, paramDzwieku.slowo);
			buf = modyfikujSygMowy(buf, paramDzwieku.natMowyP, paramDzwieku.natMowyL, deltaNat);
			buf = wydluzSygMowy(buf, 0.5, 0.5);
			short[] szum = podajSzumMowy(buf.length);
			float []rmsSzumu = podajRMS(szum);
			dodajSzum(buf, szum, rmsSzumu, paramDzwieku.natSzumP, paramDzwieku.natSzumL, deltaNat);
			dodajZbocze(buf, 1102, paramDzwieku.zbocze);
		} else
			buf = new short[(int) (okresStym*CZESTOTLIWOSC)*2];

		dodajTlo(buf, deltaNat);

		wpiszNaLinie(buf);

		if(bazaSlow != null)
			bazaSlow.zwolnijSygnalyMowy(paramDzwieku.lista, paramDzwieku.slowo);

		return (float)(buf.length/2.0/CZESTOTLIWOSC);
	}

	/**
	 * Receives each finished block as interleaved L,R 16-bit samples. The base discards it.
	 */
	protected void wpiszNaLinie(short[] byteBuf) {
		//Metoda do przedefiniowania w klasie potomnej
	}

	//czas od ruchomego początku linii jako liczba mikrosekund
	protected long podajPozycjeLiniiWMikrosekundach() {
		//Metoda do przedefiniowania w klasie potomnej
		return 0;
	}



	//uruchom metodę uruchom(watekGenerowania) dzieki ktorej zakolejkowane dźwięki będą odtworzone i pobierze je z kolejki, pamiętać przy tym że to nie jest metoda synchroniczna
	public class WatekGenerowania extends Thread {
		public volatile boolean koniec;
		public GeneratorDzwieku generator;

		public WatekGenerowania(GeneratorDzwieku generator) {
			this.generator = generator;
		}

		@Override
		public void run() {
			generator.uruchom(this);
		}
	}

	/**
	 * A second call while a thread exists does nothing. przygotuj must have run first.
	 */
	public void start() {
		if(watekGenerowania == null) {
			watekGenerowania = new WatekGenerowania(this);
			watekGenerowania.start();
		}
	}

	/**
	 * An interruption is printed and only cuts the sleep short.
	 */
	private void czekaj(int milisek) {
		if(0 < milisek) {
			try {
				Thread.sleep(milisek);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}

	//analiza list sygnałów i kolejkowanie odtwarzania
	public void uruchom(WatekGenerowania watek) {
		long temp;
		calkCzasOdtwarzania = 0;
		calkCzasCiszy = 0;
		while(!watek.koniec) {
			// Sleeps until the written audio is only half a block ahead of the line. For example,
			// with 1.0 s written, okresStym 0.5 and a position of 0, it waits 1000·(1.0−0.25) =
			// 750 ms.
			temp = (int)(1000*(calkCzasOdtwarzania + calkCzasCiszy - okresStym/2) - podajPozycjeLiniiWMikrosekundach()/1000);

			if(0 < temp)
				czekaj((int)temp);

			synchronized(synchrObjOdtwarzanie) {
				// The record is taken under the lock. When a new one arrives, the glide clock is
				// reset.
				if(przepiszParametryDzwieku())
					poczOdtwarzania = calkCzasOdtwarzania;
			}

			if(!watek.koniec) {
				if(paramDzwieku == null) {
					calkCzasCiszy += wpiszCisze();
				} else {
					switch(paramDzwieku.rodzajDzwieku) {
					case ParamDzwieku.RD_BRAK:
					default:
						calkCzasCiszy += wpiszCisze();
						break;
					case ParamDzwieku.RD_SYGTONALNY:
						calkCzasOdtwarzania += wpiszSygSin();
						break;
					case ParamDzwieku.RD_SYGKALIB:
						calkCzasOdtwarzania += wpiszSygKalib();
						break;
					case ParamDzwieku.RD_SYGMOWY:
						// A word is written once, when it is ready; after that akt is false and
						// later passes for this record write silent blocks. If the word is not
						// ready yet, a silent block is written and the check is repeated on the
						// next pass.
						if(paramDzwieku.akt && bazaSlow != null && bazaSlow.czyGotowySygMowy(paramDzwieku.lista, paramDzwieku.slowo)) {
							calkCzasOdtwarzania += wpiszSygMowy(true);
							//slowo wpisane - wywolaj ew. zdarzenie
							if(podsluchGeneratoraDzwieku != null && !watek.koniec)
								podsluchGeneratoraDzwieku.zakonczonoWpisywanieSlowaDoBufora(paramDzwieku.lista, paramDzwieku.slowo);
							paramDzwieku.akt = false;
						} else {
							calkCzasOdtwarzania += wpiszSygMowy(false);
						}
						break;
					case ParamDzwieku.RD_SZUMMASKUJACY:
						if(generatorMaskera != null && generatorMaskera.czyDostepnyFragmentMaskera()) {
							if(podsluchGeneratoraDzwieku != null && !watek.koniec)
								podsluchGeneratoraDzwieku.rozpoczetoWpisywanieMaskeraDoBufora(generatorMaskera.podajPoziomMaskera());
							calkCzasOdtwarzania += wpiszSygnalMaskera();		
						} else {
							calkCzasCiszy += wpiszCisze();
						}
						break;
					case ParamDzwieku.RD_SYGTONALNYZMIENNY:
						WynikWpisaniaSygSinZmiennego w = new WynikWpisaniaSygSinZmiennego();
						calkCzasOdtwarzania += wpiszSygSinZmienny(calkCzasOdtwarzania - poczOdtwarzania, w);
						if(podsluchGeneratoraDzwieku != null && !watek.koniec)
							podsluchGeneratoraDzwieku.zakonczonoWpisywanieSygnaluDoBufora(w.czestP, w.czestL, w.natP, w.natL, w.pozaZakresemP, w.pozaZakresemL);
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets koniec, waits for the loop to end, then sleeps until the line should have played what
	 * was written: 2.7 s written waits 2700 ms less the line position. Clearing the reference
	 * allows start to create a new thread.
	 */
	public void stop()
	{
		if(watekGenerowania != null) {
			watekGenerowania.koniec = true;
			try {
				watekGenerowania.join();
				long t = (long)(1000*(calkCzasOdtwarzania + calkCzasCiszy)) - podajPozycjeLiniiWMikrosekundach()/1000;
				if(0 < t)
					Thread.sleep(t);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			watekGenerowania = null;
		}
	}

	/**
	 * Returns false once stop has set the flag and again after it has cleared the thread
	 * reference.
	 */
	public boolean czyTrwaOdtwarzanie() {
		return (watekGenerowania != null && watekGenerowania.koniec == false);
	}

}
