package prinovia.audiometriaTonalna;

import android.os.Handler;

import prinovia.GeneratorDzwieku;
import prinovia.Grafika;
import prinovia.Narzedzia;
import prinovia.Rect;

import java.util.Date;

/** Kontrolka audiometrii tonalnej. */
public class AudiometriaTonalna extends AudiogramTonalny {

	/** Dane badań, operacje na nich oraz ich parsowanie i formatowanie do
	 formatu zapisu. */
	public static class Dane extends AudiogramTonalny.Dane {

		/** Przekształcenie opisu badań do obiektu.
		 @param daneOpisu Opis badań.
		 @return Obiekt zawierający badania lub null, gdy opis jest błędny. */
		public static AudiometriaTonalna.Dane Parsuj(String daneOpisu) {
			AudiometriaTonalna.Dane o = new AudiometriaTonalna.Dane();
			if (!o.parsuj(daneOpisu))
				return null;
			return o;
		}

		/** Czas przeprowadzania pomiarów. */
		public double[][] czas;

		/** Informacja, czy podczas pomiaru podłączone były słuchawki. */
		public boolean[][] sluchawki;

		/** Tworzenie nieważnej postaci obiektu. */
		protected Dane() {
			czas = null;
			sluchawki = null;
		}

		/** Ustalenie danych audiometrii.
		 @param czestotliwosci Przebadane częstotliwości.
		 @param liczbaStron Liczba stron badań. */
		public Dane(int[] czestotliwosci, int liczbaStron) {
			super(czestotliwosci, liczbaStron);

			czas = new double[liczbaStron][];
			sluchawki = new boolean[liczbaStron][];

			for (int s = 0; s < liczbaStron; s++) {
				czas[s] = new double[this.czestotliwosci.length];
				sluchawki[s] = new boolean[this.czestotliwosci.length];
			}
		}

		/** Rozpoczęcie pomiaru czasu przebadania obecnego progu. */
		public void rozpocznijPomiarCzasuBadania() {
			// This starts only when no lap is running, so repeated calls do not drop time already
			// counted.
			if (ostatniMiedzyczas == 0)
				ostatniMiedzyczas = new Date().getTime();
		}

		/** Chwila ostatniego międzyczasu pomiaru [ms]; 0, gdy pomiar nie trwa. */
		private long ostatniMiedzyczas;

		/** Przerwanie pomiaru czasu przeprowadzania badania obecnego progu. */
		public void przerwijPomiarCzasuBadania() {
			ostatniMiedzyczas = 0;
		}

		@Override
		public boolean parsuj(String daneOpisu) {
			if (daneOpisu == null)
				return false;

			String[] czesci = daneOpisu.split("\\|");

			try {
				double[][] czas = null;
				boolean[][] sluchawki = null;

				// The appended fields are read from index 7: times for sides 0 and 1 at 7 and 8,
				// headphone flags at 9 and 10. This is the order doLancuchaZnakow writes them. An
				// empty part 8 means a one-sided test. A record of the seven base parts alone has
				// none of them.
				if (7 < czesci.length) {
					int liczbaStron = "".equals(czesci[8]) ? 1 : 2;
					czas = new double[liczbaStron][];
					sluchawki = new boolean[liczbaStron][];

					for (int s = 0; s < liczbaStron; s++) {
						czas[s] = Narzedzia.konwertujDoTabDouble(czesci[7 + s]);
						sluchawki[s] = Narzedzia.konwertujDoTabBool(czesci[9 + s]);
					}
				}

				// Fields are assigned only after the base data parses, so a failed parse leaves
				// them unchanged. Any exception while reading the parts makes the method return
				// false. With 7 parts or fewer both arrays become null.
				if (super.parsuj(daneOpisu)) {
					this.czas = czas;
					this.sluchawki = sluchawki;
					return true;
				}
			} catch (Exception exc) {}

			return false;
		}

		/** Uaktualnienie parametrów kontrolnych po zmianie wybranego progu.
		 @param wynikiPktPoprz Poprzedni indeks częstotliwości.
		 @param wynikiStronaPoprz Poprzedni indeks strony.
		 @param sluchawkiAkt Informacja o tym, czy słuchawki są aktualnie
		 podłączone do urządzenia. */
		public void uaktualnijParamKontrolne(int wynikiPktPoprz, int wynikiStronaPoprz,
				boolean sluchawkiAkt) {
			if (czas != null && wynikiStronaPoprz < czas.length && czas[wynikiStronaPoprz] != null &&
					wynikiPktPoprz < czas[wynikiStronaPoprz].length &&
					sluchawki != null && wynikiStronaPoprz < sluchawki.length &&
					sluchawki[wynikiStronaPoprz] != null &&
					wynikiPktPoprz < sluchawki[wynikiStronaPoprz].length) {
				long t = new Date().getTime();
				if (ostatniMiedzyczas != 0) {
					// Elapsed time is credited to the threshold being left, and the lap restarts
					// from now. A gap of 2500 ms adds 2.5 s.
					czas[wynikiStronaPoprz][wynikiPktPoprz] += (t - ostatniMiedzyczas) / 1000.0; // [s]
					ostatniMiedzyczas = t;
				}
				sluchawki[wynikiStronaPoprz][wynikiPktPoprz] = sluchawkiAkt;
			}
		}

		/** Podanie całkowitego czasu przeprowadzania badań (w sekundach). */
		public double podajSumarycznyCzasBadania() {
			double result = 0;
			if (czas != null)
				for (double[] r : czas)
					if (r != null)
						for (double c : r)
							result += c;

			// The running lap is added to the result without being credited or restarted.
			if (ostatniMiedzyczas != 0) {
				long t = new Date().getTime();
				result += (t - ostatniMiedzyczas) / 1000.0; // [s]
			}

			return result;
		}

		@Override
		public String doLancuchaZnakow() {
			String result = super.doLancuchaZnakow();
			// The second side's fields are written as empty strings when there is one side, and
			// parsuj reads that back as one side.
			if (result != null && czas != null)
				result += "|" + Narzedzia.konwertujTabDouble(czas[0], "#.##") + '|' +
						(1 < czas.length ? Narzedzia.konwertujTabDouble(czas[1], "#.##") : "") + '|' +
						Narzedzia.konwertujTabBool(sluchawki[0]) + '|' +
						(1 < sluchawki.length ? Narzedzia.konwertujTabBool(sluchawki[1]) : "");

			return result;
		}
	}

	public AudiometriaTonalna(GeneratorDzwieku generatorDzwieku) {
		this.generatorDzwieku = generatorDzwieku;

		if (generatorDzwieku != null) {
			// Periods are set before przygotuj.
			generatorDzwieku.ustalOkresStym(0.5);
			generatorDzwieku.ustalOkresModulacji(0.5);
			generatorDzwieku.przygotuj();
		}
	}

	@Override
	public Dane podajDane() {
		return (Dane)dane;
	}

	/** Ustalenie, czy korzystamy z szumu maskującego. */
	public void ustalSzumMaskujacy(boolean szumMaskujacy) {
		this.szumMaskujacy = szumMaskujacy;
	}

	@Override
	public void ustalUkrywanieWynikow(boolean ukrywanieWynikow) {
		super.ustalUkrywanieWynikow(ukrywanieWynikow);
		// The current point is animated in place so the vertical offset follows the new hiding
		// setting.
		rozpocznijPrzesuwanieRuchemJednostajnym(aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd],
				dane.przebadano[aktStrona][aktInd]);
	}

	public void ustalDane(Dane dane) {
		super.ustalDane(dane);
		ustalRodzajePkt(RodzajPunktu.pktKolo, RodzajPunktu.pktX);
		// After loading, the first threshold not yet examined is selected.
		if (!czyPrzebadanoWszystkieProgi())
			zmienCzestotliwoscAutomatycznie();
	}

	/** Uchwyt wątku interfejsu graficznego. */
	final protected Handler uchwyt = new Handler();

	/** Generator dźwięków. */
	final protected GeneratorDzwieku generatorDzwieku;

	public void rozpocznij() {
		// The tone is set before the generator starts, and timing starts last.
		odtworzTonISzum();

		if (generatorDzwieku != null)
			generatorDzwieku.rozpocznij();

		if (dane != null)
			podajDane().rozpocznijPomiarCzasuBadania();
	}

	public void zakoncz(boolean przerwij) {
		boolean czySluchawki = false;

		if (generatorDzwieku != null) {
			// The generator is stopped before the headphone state is read. The current threshold
			// then gets its last lap before timing stops.
			generatorDzwieku.zakoncz(przerwij);
			czySluchawki = generatorDzwieku.czyPodlaczoneSluchawki();
		}

		if (dane != null) {
			podajDane().uaktualnijParamKontrolne(aktInd, aktStrona, czySluchawki);
			podajDane().przerwijPomiarCzasuBadania();
		}
	}

	/** Podłączanie i odtworzenie tonu badawczego wraz z szumem maskującym,
	 o ile istnieje. */
	protected void odtworzTonISzum() {
		if (generatorDzwieku == null)
			return;

		Integer fTonu = podajAktCzestotliwosc();
		Float natTonu = podajAktNatezenie();

		// Jeśli błędna konfiguracja, wyciszamy:
		if (fTonu != null && natTonu != null) {
			// With one side, the tone goes to both channels and there is no masking noise. With
			// two sides, the tone goes to the tested side and noise to the opposite one. -100 is
			// used as the silent level.
			if (dane.krzywaProgowa.length == 1) {
				// Załączenie tylko jednej strony (grajmy jej):
				generatorDzwieku.odtworzTonISzum(
						fTonu, fTonu,
						natTonu, natTonu,
						GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA);
			}
			else {
				float natSzumu = podajNatSzumuMaskujacego(fTonu, natTonu);

				// Załączamy obie strony:
				if (aktStrona == 0)
					generatorDzwieku.odtworzTonISzum(
							fTonu, fTonu,
							natTonu, GeneratorDzwieku.CISZA,
							GeneratorDzwieku.CISZA, natSzumu);
				else
					generatorDzwieku.odtworzTonISzum(
							fTonu, fTonu,
							GeneratorDzwieku.CISZA, natTonu,
							natSzumu, GeneratorDzwieku.CISZA);
			}
		} else { // Dając -100 nie wiemy, kto słyszy, ale nikt nie uszkodzi ucha
			// With no frequency or level, a 1000 Hz tone is sent with every level at -100.
			generatorDzwieku.odtworzTonISzum(
					1e3, 1e3,
					GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA,
					GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA);
		}
	}

	/** Uaktualnienie natężenia i kanału testowanego progu. */
	public void uaktualnij(int ind, int strona, float natezenie) {
		ustalNatezenie(ind, strona, natezenie);

		uaktualnij(ind, strona);
	}

	/** Uaktualnienie mierzonej strony i indeksu (np. po zmianie kanału
	 lub przesunięciu progu). */
	public void uaktualnij(int ind, int strona) {
		// Side 2 passes this check.
		if (ind < 0 || ind >= dane.czestotliwosci.length ||
				strona < 0 || 2 < strona)
			return;

		boolean czySluchawki = generatorDzwieku != null && generatorDzwieku.czyPodlaczoneSluchawki();
		// Time and headphone state must be credited to the previous threshold before aktInd and
		// aktStrona change. Otherwise they would go to the new threshold.
		podajDane().uaktualnijParamKontrolne(aktInd, aktStrona, czySluchawki);

		aktInd = ind;
		aktStrona = strona;

		odtworzTonISzum();

		super.uaktualnij();
	}

	/** Zatwierdzenie aktualnego progu i przejście do kolejnego nieprzebadanego
	 lub zakończenie badania. */
	public void zatwierdzProg() {
		dane.przebadano[aktStrona][aktInd] = true;

		if (!czyPrzebadanoWszystkieProgi())
			zmienCzestotliwoscAutomatycznie();
		else if (nasluchAudiogramu != null)
			nasluchAudiogramu.przyZakonczeniuBadania(this);
	}

	/** Czy aktualne natężenie jest największym, przy którym nie jest
	 potrzebny szum maskujący? */
	public boolean czyMaxNatBezSzumuMaskujacego() {
		Integer fTonu = podajAktCzestotliwosc();
		Float natTonu = podajAktNatezenie();

		// True when the current level needs no noise but one step higher does. With masking on and
		// a step of 5, this holds at 40.
		return fTonu != null && natTonu != null &&
				podajNatSzumuMaskujacego(fTonu, natTonu) == GeneratorDzwieku.CISZA &&
				podajNatSzumuMaskujacego(fTonu, natTonu + podajSkokNatezenia()) != GeneratorDzwieku.CISZA;
	}

	/** Czy przebadano wszystkie progi? */
	public boolean czyPrzebadanoWszystkieProgi() {
		if (dane == null || dane.przebadano == null)
			return false;

		for (int s = 0; s < dane.przebadano.length; s++)
			for (int pkt = 0; pkt < dane.przebadano[s].length; pkt++)
				if (!dane.przebadano[s][pkt])
					return false;

		return true;
	}

	/** Podanie minimalnego natężenia badanego progu. */
	private float podajMinNat(float fTonu) {
		return -20;
	}

	/** Podanie maksymalnego natężenia badanego progu. */
	private float podajMaxNat(float fTonu) {
		float krokNatez = podajSkokNatezenia();
		// The generator's maximum is rounded down to a whole step: 87 with a step of 5 gives 85.
		// Without a generator there is no practical upper limit.
		return generatorDzwieku != null ? (int)Math.floor(
				generatorDzwieku.podajMaxGlosnosc(fTonu) / krokNatez) * krokNatez
				: Integer.MAX_VALUE;
	}

	/** Ustalenie i uaktualnienie zaznaczonego progu. */
	private void ustalNatezenie(int ind, int strona, float natezenie) {
		float minNat = podajMinNat(dane.czestotliwosci[ind]),
				maxNat = podajMaxNat(dane.czestotliwosci[ind]);

		// The out-of-range flag is taken from the level before clamping and only marks levels
		// above the maximum.
		dane.pozaZakresem[strona][ind] = maxNat < natezenie;

		float f = Math.min(Math.max(minNat, natezenie), maxNat);

		// Only a real change of level clears the examined flag.
		if (dane.krzywaProgowa[strona][ind] != f) {
			dane.krzywaProgowa[strona][ind] = f;
			dane.przebadano[strona][ind] = false;
		}
	}

	/** Czy korzystamy z szumu maskującego? */
	protected boolean szumMaskujacy = true;

	/** Podanie natężenia szumu maskującego dla zadanych tonu oraz jego natężenia. */
	private float podajNatSzumuMaskujacego(int fTonu, float natTonu) {
		// No masking noise (-100) when masking is off or the tone is at most 40. Above 60 at up to
		// 8000 Hz the noise is 60; otherwise it is 40. A tone of 70 gives 60 at 4000 Hz and 40 at
		// 10000 Hz.
		return !szumMaskujacy || natTonu <= 40 ? GeneratorDzwieku.CISZA : (
				60 < natTonu && fTonu <= 8e3 ? 60 : 40);
	}

	private float podajDocelowyPrzesuwY(float wynik) {
		// With results hidden, the offset is the level in steps minus 10: 50 with a step of 5
		// gives 0. With results shown it is always 0.
		return ukrywanieWynikow ? wynik / podajSkokNatezenia() - 10 : 0;
	}

	@Override
	protected void rysujAudiogram(Grafika graf) {
		if (dane != null && dane.krzywaProgowa != null) {
			if (aktInd != -1) { // Ukrycie skali pionowej, jeśli pierwszy punkt
				// poniżej lub powyżej krawędzi:
				float natOdniesienia = wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego
						? natPktPrzesuwanego : dane.krzywaProgowa[aktStrona][aktInd],
						wynikBezwzgl = natOdniesienia / podajSkokNatezenia(),
						wynikWzgl = 10 - wynikBezwzgl;

				// The vertical scale fades out as przesuwY approaches the reference point's
				// distance from 10 steps.
				if (wynikWzgl == 0)
					alfaUkryciaSkali = ukrywanieWynikow ? 0 : 1;
				else
					alfaUkryciaSkali = Math.max(0, 1 - Math.abs(przesuwY) / Math.abs(wynikWzgl));
			}
		}

		super.rysujAudiogram(graf);
		rysujStrzalke(graf);
	}

	// Przesuwanie ***************************************************************************************************

	/** Minimalna prędkość przesuwania. */
	public static final float MIN_PREDKOSC = 0.21f;

	/** Prędkości przesuwania automatycznego. */
	private float predkoscX, predkoscY, predkoscPrzesuwYRoznica;

	/** Docelowy indeks i strona przesuwania. */
	private int indKonPrzesuwania, stronaKonPrzesuwania;

	/** Docelowe natężenie przesuwania i pozostała różnica przesunięcia w pionie. */
	private float natKonPrzesuwania, przesuwYRoznica;

	/** Częstotliwość odświeżania animacji [Hz]. */
	public static final int CZEST_ODSWIEZANIA_HZ = 25;

	/** Kierunek i intensywność strzałki. */
	private float zwrotStrzalki, intensywnoscStrzalki;

	/** Czy trwa wymazywanie strzałki. */
	private boolean wTrakcieWymazywaniaStrzalki = false;

	/** Czy próg przesunięty w pionie ma zostać oznaczony jako przebadany. */
	private boolean czyPrzebadanoPoPrzesunieciu = false;

	protected void rysujStrzalke(Grafika graf) {
		if (!ukrywanieWynikow || !przesunietyWPionie ||
				zwrotStrzalki == 0 || intensywnoscStrzalki == 0)
			return;	// rysujemy tylko przy ukrytych wynikach i ruchu pionowym

		float wspX = podajWspXZWart(dane.czestotliwosci[aktInd]),
				wspY = podajWspYZWart(!wTrakciePrzesuwania && !wTrakciePrzesuwaniaAutomatycznego
						? dane.krzywaProgowa[aktStrona][aktInd] : natPktPrzesuwanego),
				wysZnacz = zwrotStrzalki * 2 * rozmPkt,
				szerZnacz = zwrotStrzalki * 1.5f * rozmPkt;

		int kolor;

		if (aktStrona == 0)
			kolor = kolorKrzywaStrPrawa;
		else
			kolor = kolorKrzywaStrLewa;

		// Rozjaśnianie kolejnych składowych koloru w stronę bieli:
		graf.ustalKolor(interpolujKolor(kolor, 0xFFFFFFFF, 1 - intensywnoscStrzalki, 24) |
				interpolujKolor(kolor, 0xFFFFFFFF, 1 - intensywnoscStrzalki, 16) |
				interpolujKolor(kolor, 0xFFFFFFFF, 1 - intensywnoscStrzalki, 8) |
				interpolujKolor(kolor, 0xFFFFFFFF, 1 - intensywnoscStrzalki, 0));

		// Rysowanie pozycji
		wspY -= zwrotStrzalki * rozmPkt; // dostosowujemy do zwrotu

		float[] trojStrzalkiX = {
				wspX,
				wspX + szerZnacz / 2,
				wspX + szerZnacz / 6,
				wspX + szerZnacz / 6,
				wspX - szerZnacz / 6,
				wspX - szerZnacz / 6,
				wspX - szerZnacz / 2,
				wspX
		};

		float[] trojStrzalkiY = {
				wspY - wysZnacz,
				wspY - wysZnacz + szerZnacz / 2,
				wspY - wysZnacz + szerZnacz / 2,
				wspY,
				wspY,
				wspY - wysZnacz + szerZnacz / 2,
				wspY - wysZnacz + szerZnacz / 2,
				wspY - wysZnacz
		};

		graf.wypelnijWielokat(trojStrzalkiX, trojStrzalkiY);
	}

	/** Podanie indeksu częstotliwości badanej po zadanej. */
	private int podajNastIndCzestotliwosci(int ind) {
		// Order of visiting: from the starting index p down to 0, then from p + 1 up to the last
		// index, then back to p. With 7 frequencies and p = 2 the order is 2, 1, 0, 3, 4, 5, 6, 2.
		int p = podajPoczInd();

		if (0 < ind && ind <= p)
			return ind - 1;
		else if (ind == 0) {
			p++;
			return p < dane.czestotliwosci.length ? p : podajPoczInd();

		} else if (p < ind && ind < dane.czestotliwosci.length - 1)
			return ind + 1;
		else
			return podajPoczInd();
	}

	/** Zmiana częstotliwości na kolejną, nieprzebadaną skalą audiometru. */
	public void zmienCzestotliwoscAutomatycznie() {
		int ind = aktInd, indWejsc = aktInd,
				strona = aktStrona, stronaWejsc = aktStrona;
		boolean pierwszaPetla = true;

		// Pętla dobra, jeśli nie wróciliśmy na punkt startu oraz mamy próg przebadany:
		while (((ind != indWejsc || strona != stronaWejsc) || pierwszaPetla) &&
				dane != null && dane.przebadano != null && dane.przebadano[strona][ind]
				) {
			// Idziemy:
			ind = podajNastIndCzestotliwosci(ind);

			// Jeśli skończyliśmy, zmieniamy stronę:
			if (ind == podajPoczInd())
				strona = (strona + 1) % dane.krzywaProgowa.length;

			pierwszaPetla = false;
		}

		// Jeśli skończyliśmy pętlę (nie mogąc wyjść poza punkt startu) a jesteśmy
		// na przebadanym punkcie, co oznacza, iż wróciliśmy do punktu startu,
		// przechodzimy dalej i wychodzimy z pętli
		if (dane != null && dane.przebadano != null && dane.przebadano[strona][ind]) {
			ind = podajNastIndCzestotliwosci(ind);

			// Jeśli skończyliśmy, zmieniamy stronę:
			if (ind == podajPoczInd())
				strona = (strona + 1) % dane.krzywaProgowa.length;
		}

		// uaktualniamy wybrany element:
		if (dane != null && dane.krzywaProgowa != null) {
			// The move keeps the current level and marks the target as not examined.
			rozpocznijPrzesuwanieRuchemJednostajnym(strona, ind, dane
					.krzywaProgowa[aktStrona][aktInd], false);
		}
	}

	/** Zmiana strony na inną i jej uaktualnienie. */
	public void zmienStrone(boolean strPrawa) {
		int s = strPrawa ? 0 : 1;
		// This only takes effect with two sides and a side that differs from the current one; true
		// selects side 0.
		if (dane.krzywaProgowa.length == 2 && s != podajAktStrone()) {
			uaktualnij(podajAktInd(), s);
			przesuwY = podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd]);

			przesun(aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd]);
		}
	}

	/** Uaktualnienie natężenia obecnie badanego tonu. */
	public void zmienIntensywnoscDzwieku(boolean zwieksz) {
		float natezenie = dane.krzywaProgowa[aktStrona][aktInd] +
				(zwieksz ? podajSkokNatezenia() : -podajSkokNatezenia()),
				minNat = podajMinNat(dane.czestotliwosci[aktInd]),
				maxNat = podajMaxNat(dane.czestotliwosci[aktInd]);

		// A step past either limit is stored clamped and confirmed at once, with no animation.
		if (natezenie < minNat || maxNat < natezenie) {
			uaktualnij(aktInd, aktStrona, natezenie);
			zatwierdzProg();
		} else
			rozpocznijPrzesuwanieRuchemJednostajnym(
					aktStrona, aktInd, natezenie, true);
	}

	/** Zmiana aktualnej częstotliwości na inną. */
	public void zmienCzestotliwosc(boolean wyzsza) {
		rozpocznijPrzesuwanieRuchemJednostajnym(
				aktStrona, aktInd + (wyzsza ? 1 : -1), dane.krzywaProgowa[aktStrona][aktInd], false);
	}

	/** Wybór punktu na podstawie podanych wartości ekranowych. */
	public void wybierzPunkt(int wspXEkr, int wspYEkr) {
		if (dane == null || dane.czestotliwosci == null ||
				dane.krzywaProgowa == null || dane.pozaZakresem == null)
			return;

		int strona = aktStrona;
		boolean znaleziono = false;

		for (int s = 0; s < dane.krzywaProgowa.length; s++, strona = (strona + 1) %
				dane.krzywaProgowa.length) {
			if (znaleziono)
				continue;

			for (int pkt = 0; pkt < dane.czestotliwosci.length; pkt++)
				// Ignorowanie, jeśli nie ta sama ramka:
				if (podajPrzesuwXDlaInd(pkt) != przesuwX)
					continue;
				else if (new Rect(
						podajWspXZWart(dane.czestotliwosci[pkt]) - (int)rozmPkt,
						podajWspYZWart(dane.krzywaProgowa[strona][pkt]) - (int)rozmPkt,
						(int)rozmPkt * 2, (int)rozmPkt * 2)
								.zawiera(wspXEkr, wspYEkr)
						) {
					if (pkt != aktInd || strona != aktStrona)
						uaktualnij(pkt, strona);

					znaleziono = true;
				}
		}
	}

	/** Rozpoczęcie ręcznego przesuwania aktualnego punktu. */
	public void rozpocznijPrzesuwanie(boolean przebadano) {
		// Jeżeli wynik rysowany ze zmianą przesunięcia Y
		if (przesuwY != podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd])) {
			// ...to przejdź do zsunięcia
			rozpocznijPrzesuwanieRuchemJednostajnym(
					aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd],
					dane.przebadano[aktStrona][aktInd]);
		} else {
			wTrakciePrzesuwania = true;
			wTrakciePrzesuwaniaAutomatycznego = false;

			przesunietyWPionie = przesunietyWPoziomie = false;

			natPktPrzesuwanego = dane.krzywaProgowa[aktStrona][aktInd];
			indPktPrzesuwanego = aktInd;

			czyPogrubPktAktywny = false;
			czyRysujPktPrzesuwany = true;

			czyPrzebadanoPoPrzesunieciu = przebadano;
		}
	}

	/** Pomocnicza metoda zwracająca indeks strony. */
	private int normalizujStrone(int strona, float ind) {
		// The side is found by counting whole frequency rows from a shifted origin. Adding (strona
		// + number of sides) × number of frequencies keeps the numerator positive for ind down to
		// minus the number of frequencies. Example with 2 sides and 7 frequencies on side 0: ind
		// -1 gives 13.5 / 7 = 1.93, so side 1; ind 7 gives side 1; ind 3 stays on side 0.
		return (int)((float)(ind +
				((strona + dane.krzywaProgowa.length) * dane.czestotliwosci.length + 0.5))	// przesunięcie co do pełnej liczby
				/ dane.czestotliwosci.length)		// wynik do wartości liczbowej
				% dane.krzywaProgowa.length;
	}

	/** Pomocnicza metoda redukująca nadmiarowe wartości przesunięcia indeksu. */
	private float normalizujInd(int strona, float ind) {
		// This wraps an index that runs off one end of the row onto the other end. The +0.5 and
		// -0.5 keep fractional indices near 0 on the same side as normalizujStrone. With 7
		// frequencies, -1 becomes 6 and 7 becomes 0.
		float i = (float)(ind + (strona * dane.czestotliwosci.length + 0.5));
		while (i < 0)
			i += dane.czestotliwosci.length;
		return i % dane.czestotliwosci.length - 0.5f;
	}

	/** Przesunięcie punktu na podaną pozycję (indeks może być ułamkowy). */
	public void przesun(int strona, float ind, float natezenie) {
		if (!wTrakciePrzesuwania && !wTrakciePrzesuwaniaAutomatycznego ||
				aktInd == -1)
			return; // nie trwa przesuwanie

		// The first call that moves more than 0.1 of an index or of a step locks the drag to that
		// axis. After that the other axis stays excluded until the flags are reset.
		przesunietyWPoziomie |= !przesunietyWPionie &&
				(predkoscX != 0 || 0.1 < Math.abs(aktInd - ind % dane.czestotliwosci.length));
		przesunietyWPionie |= !przesunietyWPoziomie &&
				(predkoscY != 0 || przesuwYRoznica != 0 ||
						0.1 < Math.abs((dane.krzywaProgowa[aktStrona][aktInd] - natezenie) / podajSkokNatezenia()));

		// Wymuszenie poziomu:
		if (przesunietyWPoziomie) {
			int str = normalizujStrone(strona, ind);
			indPktPrzesuwanego = normalizujInd(strona, ind);

			int i = Math.round(indPktPrzesuwanego);

			// Opanowanie granic skali:
			if (indPktPrzesuwanego < 0)
				natPktPrzesuwanego = dane.krzywaProgowa[str][0];
			else if (dane.czestotliwosci.length - 1 < indPktPrzesuwanego)
				natPktPrzesuwanego = dane.krzywaProgowa[str][dane.czestotliwosci.length - 1];
			else { // interpolacja liniowa między sąsiednimi progami
				// For drawing between frequencies, the level is interpolated linearly between the
				// two neighbouring thresholds.
				int indPktD = (int)Math.floor(indPktPrzesuwanego);
				int indPktG = (int)Math.ceil(indPktPrzesuwanego);
				float natDolneJ = dane.krzywaProgowa[aktStrona][indPktD];
				natPktPrzesuwanego = natDolneJ + (dane.krzywaProgowa[aktStrona][indPktG] - natDolneJ) * (indPktPrzesuwanego - indPktD);
			}

			float przesuwYZmiana = podajDocelowyPrzesuwY(natPktPrzesuwanego);

			przesuwX = podajPrzesuwXDlaInd(indPktPrzesuwanego);
			przesuwY = przesuwYRoznica + przesuwYZmiana;

			if (i != aktInd || str != aktStrona)
				uaktualnij(i, str);
			else
				uaktualnij();
		}

		// Wymuszenie pionu:
		if (przesunietyWPionie) {
			indPktPrzesuwanego = aktInd;
			natPktPrzesuwanego = Math.min(Math.max(natezenie, podajMinNat(dane.czestotliwosci[aktInd])),
					podajMaxNat(dane.czestotliwosci[aktInd]));

			float przesuwYZmiana = podajDocelowyPrzesuwY(natPktPrzesuwanego);

			przesuwY = przesuwYRoznica + przesuwYZmiana;

			czyRysujPktAktywny = false;

			// The dragged level is snapped to whole steps before it is stored. With a step of 5,
			// 47 becomes 45.
			float natAkt = Math.round(natPktPrzesuwanego / podajSkokNatezenia()) * podajSkokNatezenia();
			if (natAkt != dane.krzywaProgowa[aktStrona][aktInd]) {
				uaktualnij(aktInd, aktStrona, natAkt);
				// ustalNatezenie clears the examined flag whenever the level changes. This
				// restores the flag chosen when the drag started.
				dane.przebadano[aktStrona][aktInd] = czyPrzebadanoPoPrzesunieciu;
			} else
				uaktualnij();
		}
	}

	/** Zakończenie przesuwania. */
	@Override
	public void zakonczPrzesuwanie() {
		wTrakciePrzesuwania = false;
		rozpocznijWymazywanieStrzalki();

		if (!wTrakciePrzesuwaniaAutomatycznego) {
			// Ustalamy szybkosci (jeśli zero, nie ruszamy wovgle)
			weryfikujPredkosci(0, 0);

			if ((predkoscX != 0 && !przesunietyWPionie) ||
					(predkoscY != 0 && !przesunietyWPoziomie))
				kontynuujPrzesuwanieRuchemJednostajnieOpoznionym(
						predkoscX, predkoscY);
			else {
				czyRysujPktAktywny = true;
				czyPogrubPktAktywny = true;
				czyRysujPktPrzesuwany = false;

				przesuwY = podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd]);

				// wyrównanie przesunięcia poziomego do ramki aktualnej częstotliwości
				przesuwX = podajIndCzest(czest, czestPodzialuAudiogramu) * Math.round(podajPrzesuniecieZakresuCzest());

				uaktualnij();
			}
		}
	}

	/** Jednostajnie opóźnione przesuwanie wybranego punktu w osi X i Y. */
	public void kontynuujPrzesuwanieRuchemJednostajnieOpoznionym(float predkoscX, float predkoscY) {
		if (!wTrakciePrzesuwaniaAutomatycznego) {
			this.predkoscX = predkoscX;
			this.predkoscY = predkoscY;

			wTrakciePrzesuwaniaAutomatycznego = true;

			przesuwajAutomatycznieRuchemJednostajnieOpoznionym();
		}
	}

	/** Podejmowanie decyzji lub chociaż zgadywanie, czy warto ruszać w osi X i Y. */
	protected void weryfikujPredkosci(float dodatkX, float dodatkY) {
		// Speed is half the distance to the nearest whole index or step, after a lead of twice the
		// given extra. Below MIN_PREDKOSC it is zeroed. At index 2.6 with no extra, (3 − 2.6) / 2
		// = 0.2 is zeroed.
		predkoscX = (Math.round(indPktPrzesuwanego + dodatkX * 2) -
				indPktPrzesuwanego) / 2;
		predkoscY = (Math.round((natPktPrzesuwanego + dodatkY * 2) / podajSkokNatezenia()) * podajSkokNatezenia() -
				natPktPrzesuwanego) / 2;

		if (Math.abs(predkoscX) < MIN_PREDKOSC)
			predkoscX = 0;
		if (Math.abs(predkoscY) / podajSkokNatezenia() < MIN_PREDKOSC)
			predkoscY = 0;
	}

	/** Jednostajnie opóźnione przesuwanie wybranego punktu w osi X i Y. */
	public void przesuwajAutomatycznieRuchemJednostajnieOpoznionym() {
		if (!wTrakciePrzesuwaniaAutomatycznego)
			return;

		// Each frame lasts 40 ms (1000 / 25) and the speed is halved afterwards. Once both speeds
		// are zero the drag ends.
		if ((predkoscX != 0 && !przesunietyWPionie) ||
				(predkoscY != 0 && !przesunietyWPoziomie))
			uchwyt.postDelayed(new Runnable() {
				@Override
				public void run() {
					weryfikujPredkosci(predkoscX, predkoscY);

					przesun(aktStrona, indPktPrzesuwanego + predkoscX,
							natPktPrzesuwanego + predkoscY);

					predkoscX /= 2;
					predkoscY /= 2;

					przesuwajAutomatycznieRuchemJednostajnieOpoznionym();
				}
			}, (int)(1000f / CZEST_ODSWIEZANIA_HZ));
		else {
			wTrakciePrzesuwaniaAutomatycznego = false;
			zakonczPrzesuwanie();
		}
	}

	/** Rozpoczęcie przesuwania nowego punktu ruchem jednostajnym. */
	protected void rozpocznijPrzesuwanieRuchemJednostajnym(int strona, int ind,
			float natezenie, boolean przebadano) {
		// Start values are taken only when no automatic move is running. A move that is already
		// running is redirected toward the new target.
		if (!wTrakciePrzesuwaniaAutomatycznego) {
			natPktPrzesuwanego = dane.krzywaProgowa[aktStrona][aktInd];
			indPktPrzesuwanego = aktInd;

			przesunietyWPionie = przesunietyWPoziomie = false;

			czyPogrubPktAktywny = false;
			czyRysujPktPrzesuwany = true;

			czyPrzebadanoPoPrzesunieciu = przebadano;
		}

		stronaKonPrzesuwania = normalizujStrone(strona, ind);
		indKonPrzesuwania = (int)normalizujInd(strona, ind);

		natKonPrzesuwania = natezenie;

		// Dzielnik prędkości przy przejściu do innej ramki
		final float dodWsp = 2;

		// Kierunek ruchu poziomego
		int przezycieX = 0 < ind - indPktPrzesuwanego ? 1 : -1;

		// Dostosowanie szybkości:
		predkoscX = (strona == aktStrona && ind == indPktPrzesuwanego) ? 0 :
				(strona == aktStrona ? 1 : -1) * przezycieX * MIN_PREDKOSC /
						(przesuwX != podajPrzesuwXDlaInd(indKonPrzesuwania) ? dodWsp : 1);
		// The vertical speed is fixed here as 0.21 of the whole distance per frame, so the motion
		// is uniform.
		predkoscY = (natKonPrzesuwania - natPktPrzesuwanego) * MIN_PREDKOSC;

		// Dostosowanie przesunięcia Y
		predkoscPrzesuwYRoznica = (przesuwYRoznica = przesuwY -
				podajDocelowyPrzesuwY(natPktPrzesuwanego)) * MIN_PREDKOSC / 2;

		// Ustalenie strzałki:
		ustalStrzalke(1, -(int)Math.signum(predkoscY));

		// Rozpoczęcie właściwej akcji przesuwania:
		if (!wTrakciePrzesuwaniaAutomatycznego) {
			wTrakciePrzesuwaniaAutomatycznego = true;

			przesuwajAutomatycznieRuchemJednostajnym();
		}
	}

	/** Przesuwanie progu na ekranie ruchem jednostajnym. */
	public void przesuwajAutomatycznieRuchemJednostajnym() {
		if (!wTrakciePrzesuwaniaAutomatycznego)
			return;

		if ((indPktPrzesuwanego != indKonPrzesuwania || aktStrona != stronaKonPrzesuwania) &&
				predkoscX != 0 && !przesunietyWPionie || // X
				natPktPrzesuwanego != natKonPrzesuwania && predkoscY != 0 && !przesunietyWPoziomie || // Y
				przesuwYRoznica != 0 // dostosowanie pozycji osi Y
				) {
			uchwyt.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Przemieszczenie w kierunku X
					float indDoPrzesuniecia = indPktPrzesuwanego + (int)Math.signum(predkoscX) * Math.min(
							Math.abs(predkoscX), Math.max(
									Math.abs(indKonPrzesuwania - normalizujInd(aktStrona, indPktPrzesuwanego)),
									Math.abs(aktStrona - stronaKonPrzesuwania)
							)
					);

					// Przemieszczenie w kierunku Y
					float natDoPrzesuniecia = natPktPrzesuwanego + (int)Math.signum(natKonPrzesuwania - natPktPrzesuwanego) *
							Math.min(Math.abs(natKonPrzesuwania - natPktPrzesuwanego), Math.abs(predkoscY));

					przesuwYRoznica -= (int)Math.signum(przesuwYRoznica) *
							Math.min(Math.abs(przesuwYRoznica), Math.abs(predkoscPrzesuwYRoznica));

					przesun(aktStrona, indDoPrzesuniecia, natDoPrzesuniecia);

					przesuwajAutomatycznieRuchemJednostajnym();
				}
			}, (int)(1000f / CZEST_ODSWIEZANIA_HZ));
		} else {
			wTrakciePrzesuwaniaAutomatycznego = false;
			zakonczPrzesuwanie();
		}
	}

    // Strzalka do przeciagania *************************************************

	/** Ustalenie kształtu i kierunku strzałki do przeciągania. */
	public void ustalStrzalke(float intensywonsc, float zwrot) {
		// Setting a new arrow cancels any fading in progress.
		wTrakcieWymazywaniaStrzalki = false;

		intensywnoscStrzalki = intensywonsc;
		zwrotStrzalki = zwrot;
	}

	/** Rozpoczęcie zaciemniania strzałki powodującej przeciąganie wyników. */
	public void rozpocznijWymazywanieStrzalki() {
		if (!wTrakcieWymazywaniaStrzalki) {
			wTrakcieWymazywaniaStrzalki = true;
			wymazujStrzalke();
		}
	}

	/** Zaciemnienie o jedną wartość strzałki powodującej przeciąganie wyników. */
	public void wymazujStrzalke() {
		if (wTrakcieWymazywaniaStrzalki && 0 < intensywnoscStrzalki)
			uchwyt.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Every 20 ms the intensity drops by 0.2, so a full arrow fades in five ticks.
					intensywnoscStrzalki = Math.max(intensywnoscStrzalki - 0.2f, 0);

					if (wTrakcieWymazywaniaStrzalki && 0 < intensywnoscStrzalki)
						wymazujStrzalke();
					uaktualnij();
				}
			}, 20);
	}

	private int interpolujKolor(int kolor1, int kolor2, float wzgl, int przes) {
		int skladnik1 = (kolor1 >> przes) & 0xFF,
				skladnik2 = (kolor2 >> przes) & 0xFF;

		// wzgl 0 gives kolor1 and 1 gives kolor2. A channel of 0x40 blended halfway to 0xFF gives
		// 159 after truncation.
		return ((int)(skladnik1 + (skladnik2 - skladnik1) * wzgl)) << przes;
	}
}
