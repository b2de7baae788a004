/*
 * Runs a pure-tone hearing test on a tonal audiogram. It plays a tone for the active point
 * (frequency index and side), stores a threshold per point, and animates the highlighted point
 * across the chart. Key presses, taps and drags go into rozpocznijPrzesuwanieRuchemJednostajnym or
 * przesun. These update the point and, through uaktualnij, replay the tone and redraw. Animation
 * steps are Runnables posted to one Handler, and they share the speed and target fields. The
 * nested data class adds per-point timing and wired-headset flags, which are serialized as extra
 * pipe-separated fields. Call przygotuj, then start, and stop when leaving.
 */
package prinovia.klient;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;

import prinovia.Audiogram;
import prinovia.AudiogramTonalny;
import prinovia.Grafika;
import prinovia.Narzedzia;
import prinovia.PodsluchAudiogramu;
import prinovia.Rect;

import java.util.Date;
import java.util.Iterator;

import mobile.prinovia.BadanieSluchu;

public class AudiometriaTonalna extends AudiogramTonalny
{
	/**
	 * Extends Dane with two arrays indexed [side][frequency index]: the seconds spent on each
	 * point and whether a wired headset was connected when that point was last charged. Time is
	 * charged lazily from a stored millisecond mark.
	 */
	public static class DaneZKontrolaBadania extends Dane
	{
		public double [][] czas = null;
		public boolean [][] sluchawki = null;
		/**
		 * 0 means timing is paused. Any other value is the wall-clock millisecond mark from which
		 * the next interval is counted.
		 */
		private long ostatniMiedzyczas;
		
		
		/**
		 * The superclass must run first, because the arrays are sized from czestotliwosci.length,
		 * which it sets up.
		 */
		@Override
		public void ustalWartosciDomyslne(int [] czestDomyslne)
		{
			super.ustalWartosciDomyslne(czestDomyslne);
			czas			= new double [2][];
			sluchawki		= new boolean [2][];
			czas[0] = new double [czestotliwosci.length];
			czas[1] = new double [czestotliwosci.length];
			sluchawki[0] = new boolean [czestotliwosci.length];
			sluchawki[1] = new boolean [czestotliwosci.length];
		}
		
		
		public void rozpocznijPomiarCzasuBadania()
		{
			// Only starts from a paused state, so a repeated start does not move the mark forward
			// and lose the running interval.
			if (0 == ostatniMiedzyczas)
				ostatniMiedzyczas = new Date().getTime();
		}
		
		
		public void przerwijPomiarCzasuBadania()
		{
			ostatniMiedzyczas = 0;
		}
		
		
		/**
		 * Charges the time since the mark to point (strona, ind) and moves the mark to now.
		 * Callers invoke it before changing the active point, so each interval is charged to the
		 * point that was active during it. Example: mark 10 000 ms, call at 12 500 ms adds 2.5 s.
		 * Missing arrays or out-of-range indices make it a no-op.
		 */
		public void uaktualnijParamKontrolne(int ind, int strona)
		{
			if (null != czas && strona<czas.length && null != czas[strona] && ind<czas[strona].length
					&& null != sluchawki && strona<sluchawki.length && null != sluchawki[strona] && ind<sluchawki[strona].length)
			{
				long miedzyczas = new Date().getTime();
				if (0 != ostatniMiedzyczas)
				{
					czas[strona][ind] += (miedzyczas - ostatniMiedzyczas)/1000.0;
					ostatniMiedzyczas = miedzyczas;
				}
				
				// The headset flag is only refreshed when the activity instance exists. Otherwise
				// the previous value stays.
				if (null != BadanieSluchu.badanieSluchu)
				{
					AudioManager am = (AudioManager)BadanieSluchu.badanieSluchu.getSystemService(Context.AUDIO_SERVICE);
					sluchawki[strona][ind] = am.isWiredHeadsetOn();
				}
			}
		}
		
		
		/**
		 * Adds the still-running interval since the mark without charging it, so calling this does
		 * not change any state.
		 */
		public double podajSumarycznyCzasBadania()
		{
			double czasSumaryczny = 0;
			
			if (null != czas)
			{
				for (int i=0; i<czas.length; i++)
				{
					if (null != czas[i])
					{
						for (int j=0; j<czas[i].length; j++)
							czasSumaryczny += czas[i][j];
					}
				}
			}
			
			if (0 != ostatniMiedzyczas)
			{
				long aktualnyMiedzyczas = new Date().getTime();
				czasSumaryczny += (aktualnyMiedzyczas - ostatniMiedzyczas)/1000.0;
			}
			
			return czasSumaryczny;
		}


		/**
		 * Only the time array's shape is checked here. The headset array is not.
		 */
		public boolean czyPoprawneDane()
		{
			return super.czyPoprawneDane() && null != czas && 2 == czas.length;
		}

		
		public static DaneZKontrolaBadania Parsuj(String lancuch)
		{
			DaneZKontrolaBadania dane = new DaneZKontrolaBadania();
			konwertujObjekt(lancuch, dane);
			return dane;
		}
		
		
		public String toString()
		{
			return konwertujDane(this);
		}
		
		
		/**
		 * Reads the base fields through Dane, then fields 7 to 10 of the pipe-separated string:
		 * times for sides 0 and 1, then headset flags for sides 0 and 1. A missing field or a
		 * failed conversion sets czas to null and returns false, so czyPoprawneDane then fails
		 * too.
		 */
		public static boolean konwertujObjekt(Object obiekt, DaneZKontrolaBadania dane)
		{
			boolean ok = Dane.konwertujObjekt(obiekt, dane);
			
			if (ok && null != obiekt && null != dane)
			{
				// The pipe is escaped because split takes a regular expression, in which a bare |
				// means alternation.
				String [] temp = obiekt.toString().split("\\|");
				
				try
				{
					dane.czas			= new double[2][];
					dane.sluchawki		= new boolean[2][];
					
					dane.czas[0]		= Narzedzia.konwertujDoTabDouble(temp[7]);
					dane.czas[1]		= Narzedzia.konwertujDoTabDouble(temp[8]);
					
					dane.sluchawki[0]	= Narzedzia.konwertujDoTabBool(temp[9]);
					dane.sluchawki[1]	= Narzedzia.konwertujDoTabBool(temp[10]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					dane.czas = null;
					return false;
				}
				return true;
			}
			else
				return false;
		}


		/**
		 * Appends the four extra fields in the same order konwertujObjekt reads them, with times
		 * formatted to at most two decimals. Returns null, not a partial string, when the base
		 * text or the times are missing.
		 */
		public static String konwertujDane(DaneZKontrolaBadania dane)
		{
			String temp = Dane.konwertujDane(dane);
			if (null != temp && null != dane && null != dane.czas && 2 == dane.czas.length)
			{
				temp +=
					"|" + Narzedzia.konwertujTabDouble(dane.czas[0], "#.##") +
					'|' + Narzedzia.konwertujTabDouble(dane.czas[1], "#.##") +
					'|' + Narzedzia.konwertujTabBool(dane.sluchawki[0]) +
					'|' + Narzedzia.konwertujTabBool(dane.sluchawki[1]);
			}
			else
				temp = null;
			return temp;
		}


	}
	
	
	public static final int CZEST_ODSWIEZANIA_HZ = 25;
	
	
	/**
	 * Serves two roles. It is the threshold below which release speeds are zeroed, and the
	 * per-tick fraction of the distance in uniform motion. Example: a 20-unit intensity gap gives
	 * 4.2 units per tick.
	 */
	public static final float MIN_PREDKOSC = 0.21f;
	
	
	/**
	 * A Handler built without a looper binds to the constructing thread's looper. Every animation
	 * Runnable therefore runs on that thread, one at a time.
	 */
	protected Handler uchwyt = new Handler();
	
	
	protected boolean szumMaskujacy = true;
	
	
	protected GeneratorDzwieku generatorDzwieku = null;
	

	/**
	 * Speeds are in frequency-index units per tick (X) and intensity units per tick (Y). The Kon
	 * fields hold the target of the uniform motion.
	 */
	private float predkoscX;
	private float predkoscY;
	/**
	 * Extra vertical scroll beyond the target offset, which the uniform motion decays to zero.
	 */
	private float przesuwYRoznica;
	private float predkoscPrzesuwYRoznica;
	private float intensywnoscStrzalki;
	private float zwrotStrzalki;
	private int stronaKonPrzesuwania;
	private int indKonPrzesuwania;
	private int natKonPrzesuwania;

	
	/**
	 * Value written into przebadano when a vertical move changes the active point's intensity.
	 */
	private boolean czyPrzebadanoPoPrzesunieciu		= false; 
	/**
	 * Ensures only one arrow-fade chain is posted at a time.
	 */
	private boolean wTrakcieWymazywaniaStrzalki		= false;
	
	
	public DaneZKontrolaBadania podajDane()
	{
		return (DaneZKontrolaBadania)dane;
	}

	
	/**
	 * The generator may be null. Each use of it in this class is null-checked, so the chart still
	 * works without sound.
	 */
	public AudiometriaTonalna(GeneratorDzwieku generatorDzwieku)
	{
		super();
		this.generatorDzwieku = generatorDzwieku;
	}
	
	
	/**
	 * Configures the generator (0.5 stimulus period, modulation on, 0.5 modulation period), sets
	 * point markers and loads the data. Unless the test is already complete, it moves to the next
	 * unexamined point, then plays the current tone. The data must be set before
	 * zmienCzestotliwoscAutomatycznie, which reads it.
	 */
	public void przygotuj(DaneZKontrolaBadania dane)
	{
		if (null != generatorDzwieku)
		{
			generatorDzwieku.ustalOkresStym(0.5);
			generatorDzwieku.ustalModulacje(true);
			generatorDzwieku.ustalOkresModulacji(0.5);
			generatorDzwieku.przygotuj();
		}
		
		ustalRodzajePkt(RodzajPunktu.pktKolo, RodzajPunktu.pktX);
		
		ustalDane(dane);
		
		if (!czyBadanieZakonczone())
			zmienCzestotliwoscAutomatycznie();
		
		odtworzTonISzum();
	}
	
	
	public void start()
	{
		if (null != generatorDzwieku)
			generatorDzwieku.start();
		
		if (null != dane)
			podajDane().rozpocznijPomiarCzasuBadania();
	}


	public void stop()
	{
		if (null != generatorDzwieku)
			generatorDzwieku.stop();
			
		// Charges the active point's time before pausing, so the final interval is kept.
		if (null != dane)
		{
			podajDane().uaktualnijParamKontrolne(aktInd, aktStrona);
			podajDane().przerwijPomiarCzasuBadania();
		}
	}
	
	
	public void ustalSzumMaskujacy(boolean szumMaskujacy)
	{
		this.szumMaskujacy = szumMaskujacy;
	}
	
	
	public Audiogram ustalUkrywanieWynikow(boolean ukrywanieWynikow)
	{
		super.ustalUkrywanieWynikow(ukrywanieWynikow);
		// Re-targets the active point to its own position, so przesuwY animates to the new target
		// offset: 0 when shown, centred on the point when hidden.
		rozpocznijPrzesuwanieRuchemJednostajnym(aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd], dane.przebadano[aktStrona][aktInd]);
		return this;
	}
	
	
	protected int podajMinNat(float czest)
	{
		return -20;
	}


	/**
	 * Rounds the generator's maximum loudness down to a whole step. Example: 87 with step 5 gives
	 * floor(17.4) = 17, so 85. With no generator there is no upper bound.
	 */
	protected int podajMaxNat(float czest)
	{
		int skok = podajSkokNatezenia();
		
		int maxNat = Integer.MAX_VALUE;
		
		if (null != generatorDzwieku)
			maxNat = ((int)Math.floor(generatorDzwieku.podajMaxGlosnosc(czest)/skok)) * skok;
		
		return maxNat;
	}


	/**
	 * Stores the flag for the active point. Only the transition from not finished to finished
	 * stops the sound, charges time, pauses timing and notifies each listener once.
	 */
	public void ustalPrzebadano(boolean przebadano, boolean sprawdzKoniecBadania)
	{	
		boolean bylKoniec = czyBadanieZakonczone();
		
		this.dane.przebadano[aktStrona][aktInd] = przebadano;

		{
			boolean jestKoniec = czyBadanieZakonczone();
			
			if (!bylKoniec && jestKoniec)
			{
				if (null != generatorDzwieku)
					generatorDzwieku.stop();
					
				if (null != dane)
				{
					podajDane().uaktualnijParamKontrolne(aktInd, aktStrona);
					podajDane().przerwijPomiarCzasuBadania();
				}
					
				Iterator<PodsluchAudiogramu> iter = podsluchAudiogramu.iterator();
		        while (iter.hasNext())
		            iter.next().zakonczonoBadanie(this);
			}
		}
	}
	
	
	/**
	 * Clamps the request to [minNat, maxNat] and records in pozaZakresem whether it exceeded the
	 * maximum. Example: max 85, request 90 stores 85 and sets the flag. The examined flag is
	 * cleared only when the stored value actually changes.
	 */
	protected void ustalNatezenie(int ind, int strona, int noweNatezenie)
	{
		int minNat = podajMinNat(this.dane.czestotliwosci[ind]);
		int maxNat = podajMaxNat(this.dane.czestotliwosci[ind]);
		this.dane.pozaZakresem[strona][ind] = maxNat < noweNatezenie;
		if (this.dane.krzywaProgowa[strona][ind] != Math.min(Math.max(minNat, noweNatezenie), maxNat))
		{
			this.dane.krzywaProgowa[strona][ind] = Math.min(Math.max(minNat, noweNatezenie), maxNat); // zapewnia wartość w przedziale <minNat, maxNat>
			this.dane.przebadano[strona][ind] = false;
		}
	}
	
	
	@Override
	public void rysujAudiogram(Grafika g)
	{
		// ustalanie przeźroczystości ukrywanych elementów
		if (null != dane && null != dane.krzywaProgowa && -1 != aktInd)
		{
			float pom;
			if (wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego)
				pom = natPktPrzesuwanego;
			else
				pom = dane.krzywaProgowa[aktStrona][aktInd];
			
			// pom is the negated target offset of the point. Alpha is 1 at zero scroll and 0 once
			// przesuwY reaches the target. Example: pom 10, przesuwY −5 gives 0.5. The pom == 0
			// case avoids dividing by zero.
			pom = srodekYAudiogramu - pom/podajSkokNatezenia();
			if (0 == pom)
				alfaUkryciaSkali = ukrywanieWynikow ? 0 : 1;
			else
				alfaUkryciaSkali = Math.max(0, 1 - Math.abs(przesuwY)/Math.abs(pom));
		}
		
		// rysowanie audiogramu bez ukrywanych elementów
		super.rysujAudiogram(g);
		
		// rysownie ukrywanych elementów
		rysujStrzalke(g);
	}
	
	
	/**
	 * Takes one 8-bit channel at the given shift and blends it linearly toward k2 by x. Example:
	 * 0x40 to 0xFF at x = 0.5 gives 64 + 95.5, truncated to 159 (0x9F). The mask discards sign
	 * extension from the arithmetic shift.
	 */
	private int interpolujKolor(int k1, int k2, float x, int przesuniecie)
	{
		int i = (k1 >> przesuniecie) & 0xff;
		return ((int)(i + x*(((k2 >> przesuniecie) & 0xff) - i))) << przesuniecie;
	}
	
	
	/**
	 * Drawn only while results are hidden during a vertical move. Its colour fades from the side's
	 * curve colour toward white as the intensity drops.
	 */
	protected void rysujStrzalke(Grafika g)
	{
		if (ukrywanieWynikow && przesunietyWPionie && 0 != zwrotStrzalki && 0 != intensywnoscStrzalki)
		{
			float x = podajWspXZWart(dane.czestotliwosci[aktInd]);
			float y = podajWspYZWart((!wTrakciePrzesuwania && !wTrakciePrzesuwaniaAutomatycznego) ? dane.krzywaProgowa[aktStrona][aktInd] : natPktPrzesuwanego);
		
			// Both sizes scale with zwrotStrzalki, so a negative value mirrors the arrow to the
			// other side of the point.
			float szer = 1.5f * zwrotStrzalki * rozmPkt;
			float dl   = 2.0f * zwrotStrzalki * rozmPkt;
			int k1 = aktStrona==0 ? kolorKrzywaStrPrawa : kolorKrzywaStrLewa;
			int k2 = Color.WHITE;
			int k = interpolujKolor(k1, k2, 1 - intensywnoscStrzalki, 24) | 
			        interpolujKolor(k1, k2, 1 - intensywnoscStrzalki, 16) | 
			        interpolujKolor(k1, k2, 1 - intensywnoscStrzalki,  8) | 
			        interpolujKolor(k1, k2, 1 - intensywnoscStrzalki,  0);
			
			g.ustalKolor(k);
			
			// With zwrot 1 and size r, the tip lands 3r above the point and the 2r shaft ends r
			// away from it. With zwrot −1 the same happens below.
			y -= (zwrotStrzalki * rozmPkt + dl); 
			
			// Eight vertices: tip, right barb, right shaft edge, bottom right, bottom left, left
			// shaft edge, left barb, back to the tip.
			float [] x2 = {x, x + szer/2, x + szer/6, x + szer/6, x - szer/6, x - szer/6, x - szer/2, x};
			float [] y2 = {y, y + szer/2, y + szer/2, y + dl, y + dl, y + szer/2, y + szer/2, y};
			
			g.wypelnijWielokat(x2, y2);
		}
	}
	
	
	protected void odtworzTonISzum()
	{
		if (null != generatorDzwieku)
		{
			Integer czest	= podajAktCzestotliwosc();
			Integer nat		= podajAktNatezenie();
			
			if (null != czest && null != nat)
			{
				int szum;
				// Masking noise goes to the opposite ear only when the tone exceeds 40. It is 60
				// when the tone exceeds 60 at a frequency not above CZESTPODZIALUAUDIOGRAMU,
				// otherwise 40. Example: tone 50 gives noise 40, tone 40 gives no noise. −100 is
				// the level used here for an unused channel.
				if (szumMaskujacy && nat.intValue()>40)
				{
					if (nat.intValue() > 60 && !(CZESTPODZIALUAUDIOGRAMU < czest.intValue()))
						szum = 60;
					else
						szum = 40;
				}
				else
					szum = GeneratorDzwieku.CISZA;
				
				// Side 0 puts the tone in the first level slot and the noise in the last. Side 1
				// mirrors both.
				if (0 == aktStrona)
					generatorDzwieku.odtworzTonISzum(czest.intValue(), czest.intValue(), nat.intValue(), GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, szum);
				else
					generatorDzwieku.odtworzTonISzum(czest.intValue(), czest.intValue(), GeneratorDzwieku.CISZA, nat.intValue(), szum, GeneratorDzwieku.CISZA);
			}
			else
				generatorDzwieku.odtworzTonISzum(1000, 1000, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA);
		}
	}
	
	
	public void uaktualnij(int nowyInd, int nowaStrona, int noweNatezenie)
	{
		// The intensity is stored before switching, so the replayed tone uses the new value.
		ustalNatezenie(nowyInd, nowaStrona, noweNatezenie);
		uaktualnij(nowyInd, nowaStrona);
	}
	
	
	public void uaktualnij(int nowyInd, int nowaStrona)
	{
		if (nowyInd < 0 || nowyInd >= dane.czestotliwosci.length || nowaStrona < 0 || nowaStrona > 2)
			return;

		// The outgoing point is charged with its time before the active indices change.
		podajDane().uaktualnijParamKontrolne(aktInd, aktStrona);

		aktInd = nowyInd;
		aktStrona = nowaStrona;
		odtworzTonISzum();
		rysujPonownie();
	}
	

    /**
     * Visiting order from the start index sr: down to 0, then sr+1 up to the last index, then back
     * to sr. Example with 7 frequencies and sr = 3: 3, 2, 1, 0, 4, 5, 6, 3. Returning to sr marks
     * a full pass.
     */
    private int ustalNastIndCzestotliwosci(int ind)
    {
    	int sr = podajPoczInd();
		return ind > 0 && ind <= sr ? ind - 1 :
				ind == 0 ?  (sr + 1 < dane.czestotliwosci.length ? sr + 1 : podajPoczInd()) :
					sr < ind && ind < (dane.czestotliwosci.length-1) ? ind + 1 : podajPoczInd();
    }
	

	public void zmienCzestotliwoscAutomatycznie()
	{
		int ind = aktInd, ostInd = aktInd;
		int strona = aktStrona, ostStrona = aktStrona;
		
		// Walks that order, switching side each time it returns to the start index. It stops at
		// the first unexamined point, or on returning to the origin when every point is examined.
		for (boolean poczatek = true; (ind != ostInd || strona != ostStrona || poczatek) && null != dane &&
				null != dane.przebadano && dane.przebadano[strona][ind]; poczatek = false)
		{
			ind = ustalNastIndCzestotliwosci(ind);
			if (ind == podajPoczInd())
				strona = (strona+1)%2;
		}
		
		// The walk ended on an examined point, so it advances one more step.
		if (null != dane && null != dane.przebadano && dane.przebadano[strona][ind])
		{
			ind = ustalNastIndCzestotliwosci(ind);
			if (ind == podajPoczInd())
				strona = (strona+1)%2;
		}
		
		if (null != dane && null != dane.krzywaProgowa)
			rozpocznijPrzesuwanieRuchemJednostajnym(strona, ind, dane.krzywaProgowa[aktStrona][aktInd], false /*przebadano*/);
	}
	

	public void zatwierdzProg()
	{
		ustalPrzebadano(true, true);
		
		if (!czyBadanieZakonczone())
			zmienCzestotliwoscAutomatycznie();
	}
	
	
	private float podajDocelowyPrzesuwY(float nat)
	{
		// When hiding, the offset is the negated distance of the point from the chart centre in
		// steps. Otherwise it is 0.
		return ukrywanieWynikow ? -srodekYAudiogramu + nat/podajSkokNatezenia() : 0;
	}
	
	
	public void zmienStrone(boolean stronaPrawa)
	{
		int i = stronaPrawa ? 0 : 1; 
		if (i != podajAktStrone())
		{
			// Side 0 is the right ear. The offset is snapped rather than animated, and przesun
			// updates the drawn point only if a move is in progress.
			uaktualnij(podajAktInd(), i);
			przesuwY = podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd]);
			przesun(aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd]);
		}
	}
	
	
	public boolean zmienIntensywnoscDzwieku(boolean zwieksz)
	{
		// Moves one step. Outside [minNat, maxNat] the clamped value is stored and confirmed, and
		// the test advances (true is returned). Example: at 85 with max 85, raising gives 90,
		// which stores 85 with pozaZakresem set. Otherwise the point animates to the new level and
		// stays marked examined.
		int noweNat = dane.krzywaProgowa[aktStrona][aktInd] + (zwieksz ? podajSkokNatezenia() : -podajSkokNatezenia());
		int minNat = podajMinNat(dane.czestotliwosci[aktInd]);
		int maxNat = podajMaxNat(dane.czestotliwosci[aktInd]);
		if (noweNat < minNat || maxNat < noweNat)
		{
			uaktualnij(aktInd, aktStrona, noweNat);
			zatwierdzProg();
			return true;
		}
		else
		{
			rozpocznijPrzesuwanieRuchemJednostajnym(aktStrona, aktInd, noweNat, true /*przebadano*/);
			return false;
		}
	}
	
	
	public void zmienCzestotliwosc(boolean wieksza)
	{
		// The index may become −1 or the length. The target is wrapped onto the other side by
		// normalizujStrone and normalizujInd.
		rozpocznijPrzesuwanieRuchemJednostajnym(aktStrona, aktInd + (wieksza ? 1 : -1), dane.krzywaProgowa[aktStrona][aktInd], false /*przebadano*/);
	}
		
	
	
	/**
	 * Tests only the column whose scroll equals przesuwX, using a square 2·rozmPkt wide around
	 * each point. The active side is tried first, and once a hit is found the other side is
	 * skipped.
	 */
	public void wybierzPunkt(int x, int y)
	{
		if (null != dane && null != dane.czestotliwosci && null != dane.krzywaProgowa && null != dane.pozaZakresem)
		{
			boolean znaleziono = false;
			for (int j = 0, strona = aktStrona; j < 2; ++j, strona = (strona+1)%2)
		    {
				if (!znaleziono)
		        {
			        for (int i = 0; i < dane.czestotliwosci.length; ++i)
			        {
			        	if (podajPrzesuwXDlaInd(i) == przesuwX)
			        	{
							Rect rect = new Rect(podajWspXZWart(dane.czestotliwosci[i]) - (int)rozmPkt , podajWspYZWart(dane.krzywaProgowa[strona][i]) - (int)rozmPkt, (int)rozmPkt*2, (int)rozmPkt*2);
							if (rect.zawiera(x, y))
							{
								if (i != aktInd || strona != aktStrona)
									uaktualnij(i, strona);
				
								znaleziono = true;
							}
			        	}
			        }
		        }
		    }
		}
	}


	public void rozpocznijPrzesuwanie(boolean czyPrzebadanoPoPrzesunieciu)
	{
		// If the view is not settled at its target offset, it animates back to it instead of
		// starting a drag.
		if (przesuwY != podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd]))
			rozpocznijPrzesuwanieRuchemJednostajnym(aktStrona, aktInd, dane.krzywaProgowa[aktStrona][aktInd], dane.przebadano[aktStrona][aktInd]);
		else
		{
			// przesuwanie pkt. audiogramu poprzez naciśnięcie na niego
			{
				wTrakciePrzesuwania = true;
				wTrakciePrzesuwaniaAutomatycznego = false;
				przesunietyWPionie = false;
				przesunietyWPoziomie = false;
				natPktPrzesuwanego = dane.krzywaProgowa[aktStrona][aktInd];
				indPktPrzesuwanego = aktInd;
				czyPogrubPktAktywny = false;
				czyRysujPktPrzesuwany = true;
				this.czyPrzebadanoPoPrzesunieciu = czyPrzebadanoPoPrzesunieciu;
			}
		}
	}
	
	
	public int normalizujStrone(int strona, float ind)
	{
		// Maps an unbounded index to a side. Example with 7 frequencies: side 0, index 7 gives
		// int(21.5/7) = 3, and 3 % 2 = 1. Side 0, index −1 gives int(13.5/7) = 1. The +2 sides
		// keep the quotient positive.
		return (int)((float)(ind + ((strona + 2)*dane.czestotliwosci.length + 0.5))/dane.czestotliwosci.length) % 2;
	}
	
	
	public float normalizujInd(int strona, float ind)
	{
		// Wraps into [−0.5, length − 0.5). Example with 7 frequencies: side 0, index 7 gives 7.5 %
		// 7 − 0.5 = 0. Index −1 gives −0.5, then 6.5, then 6.
		float ind2 = (float)(ind + (dane.czestotliwosci.length*strona + 0.5));
		while (ind2 < 0) ind2 += dane.czestotliwosci.length;
		return ind2 % dane.czestotliwosci.length - 0.5f;
	}
	

	public void przesun(int strona, float ind, float nat)
	{
		if ((wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego) && -1!=aktInd)
		{
			// Each axis can lock only while the other is unlocked, so a gesture stays horizontal
			// or vertical once a 0.1-index or 0.1-step change, a speed, or a leftover scroll has
			// decided it.
			przesunietyWPoziomie = przesunietyWPoziomie | (!przesunietyWPionie && (0 != predkoscX || 0.1 < Math.abs(aktInd - ind % dane.czestotliwosci.length)));
			przesunietyWPionie   = przesunietyWPionie   | (!przesunietyWPoziomie && (0 != predkoscY || 0 != przesuwYRoznica || 0.1 < Math.abs((dane.krzywaProgowa[aktStrona][aktInd] - nat)/podajSkokNatezenia())));

			if (przesunietyWPoziomie)
			{
				int nowaStrona	= normalizujStrone(strona, ind);
				indPktPrzesuwanego	= normalizujInd(strona, ind);
				int nowyInd		= Math.round(indPktPrzesuwanego);
				
				if (indPktPrzesuwanego < 0)
					natPktPrzesuwanego = dane.krzywaProgowa[nowaStrona][0];
				else if (dane.czestotliwosci.length - 1 < indPktPrzesuwanego)
					natPktPrzesuwanego = dane.krzywaProgowa[nowaStrona][dane.czestotliwosci.length - 1];
				else
				{
					int indPocz = (int)Math.floor(indPktPrzesuwanego);
					int indKon  = (int)Math.ceil (indPktPrzesuwanego);
	
					int natPocz = dane.krzywaProgowa[aktStrona][indPocz];
					int natKon  = dane.krzywaProgowa[aktStrona][indKon];
					
					// Linear interpolation on the active side. Example: index 2.25 between levels
					// 30 and 50 gives 35. Beyond either end, the edge point of the new side is
					// used.
					natPktPrzesuwanego = natPocz + (natKon - natPocz)*(indPktPrzesuwanego - indPocz);
				}
				
				przesuwX				= podajPrzesuwXDlaInd(indPktPrzesuwanego);
				przesuwY			= przesuwYRoznica + podajDocelowyPrzesuwY(natPktPrzesuwanego);
					
				if (nowyInd == aktInd && nowaStrona == aktStrona)
					rysujPonownie();
				else
					uaktualnij(nowyInd, nowaStrona);
			}
			
			if (przesunietyWPionie)
			{
				indPktPrzesuwanego		= aktInd;
				natPktPrzesuwanego	= Math.min(Math.max(nat, podajMinNat(dane.czestotliwosci[aktInd])), podajMaxNat(dane.czestotliwosci[aktInd]));
				przesuwY			= przesuwYRoznica + podajDocelowyPrzesuwY(natPktPrzesuwanego);
				czyRysujPktAktywny	= false;
			
				// Rounds to the nearest step. Example: 37.4 with step 5 gives round(7.48) = 7, so
				// 35.
				int noweNatezenie = Math.round(natPktPrzesuwanego/podajSkokNatezenia())*podajSkokNatezenia();
				if (noweNatezenie != dane.krzywaProgowa[aktStrona][aktInd])
				{
					uaktualnij(aktInd, aktStrona, noweNatezenie);
					// Must follow uaktualnij, because ustalNatezenie clears the examined flag
					// whenever the value changes.
					dane.przebadano[aktStrona][aktInd] = czyPrzebadanoPoPrzesunieciu;
				}
				else
					rysujPonownie();
			}
		}
	}
	
	
	public void zakonczPrzesuwanie()
	{
		wTrakciePrzesuwania = false;
		rozpocznijWymazywanieStrzalki();
		
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			// With zero input, each speed is half the distance to the nearest index or step.
			// Example: index 2.6 gives 0.2, below MIN_PREDKOSC, so 0 and an immediate snap. Index
			// 2.55 gives 0.225 and an eased finish.
			weryfikujPredkosci(0, 0);
			
			if ((0 != predkoscX && !przesunietyWPionie) || (0 != predkoscY && !przesunietyWPoziomie))
				kontynuujPrzesuwanieRuchemJednostajnieOpoznionym(predkoscX, predkoscY);
			else
			{
				czyRysujPktAktywny	= true;
				czyPogrubPktAktywny = true;
				czyRysujPktPrzesuwany		= false;
				przesuwY = podajDocelowyPrzesuwY(dane.krzywaProgowa[aktStrona][aktInd]);
				przesuwX = podajIndCzest(czest, czestPodzialuAudiogramu) * Math.round(podajPrzesuniecieZakresuCzest());
				rysujPonownie();
			}
		}
	}
	
	
	public void kontynuujPrzesuwanieRuchemJednostajnieOpoznionym(float predkoscX, float predkoscY)
	{
		// Prevents a second posted chain when an animation is already running.
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			this.predkoscX = predkoscX;
			this.predkoscY = predkoscY;
			wTrakciePrzesuwaniaAutomatycznego = true;
			przesuwajAutomatycznieRuchemJednostajnieOpoznionym();
		}
	}

	
	/**
	 * Projects two ticks ahead, rounds to the grid, and takes half of the remaining distance.
	 * Example: intensity 32, py 4, step 5 gives round(40/5) = 8, so 40 and a speed of 4. That is
	 * 0.8 steps, which is kept.
	 */
	protected void weryfikujPredkosci(float px, float py)
	{
		float ind = Math.round(indPktPrzesuwanego + 2*px);
		this.predkoscX = (ind -  indPktPrzesuwanego) /2.0f;

		float nat = Math.round((natPktPrzesuwanego + 2*py)/podajSkokNatezenia());
		this.predkoscY = (nat*podajSkokNatezenia() - natPktPrzesuwanego) /2.0f;
		
		// zbyt małe prędkości są zerowane
		if (Math.abs(predkoscX) < MIN_PREDKOSC) 
			predkoscX = 0;

		if (Math.abs(predkoscY)/podajSkokNatezenia() < MIN_PREDKOSC)
			predkoscY = 0;
	}
	
	
	public void przesuwajAutomatycznieRuchemJednostajnieOpoznionym()
	{
		if (wTrakciePrzesuwaniaAutomatycznego)
		{
			// Ticks every 40 ms while a speed remains along the locked axis. When both are zero,
			// the move ends through zakonczPrzesuwanie.
			if ((0 != predkoscX && !przesunietyWPionie) || (0 != predkoscY && !przesunietyWPoziomie))
				uchwyt.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						weryfikujPredkosci(predkoscX, predkoscY);
						przesun(aktStrona, indPktPrzesuwanego + predkoscX, natPktPrzesuwanego + predkoscY);
						
						// Halving after the move gives deceleration. The next tick's
						// weryfikujPredkosci starts from the halved speeds.
						predkoscX = predkoscX/2.0f;
						predkoscY = predkoscY/2.0f;
						
						przesuwajAutomatycznieRuchemJednostajnieOpoznionym();
					}
				},
				40);
			else
			{
				wTrakciePrzesuwaniaAutomatycznego = false;
				zakonczPrzesuwanie();
			}
		}
	}
	
	
	protected void rozpocznijPrzesuwanieRuchemJednostajnym(int strona, int ind, int nat, boolean czyPrzebadanoPoPrzesunieciu)
	{
		// Only a fresh animation resets the start state from the active point. A running one is
		// just retargeted, keeping its current position.
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			natPktPrzesuwanego = dane.krzywaProgowa[aktStrona][aktInd];
			indPktPrzesuwanego = aktInd;
			przesunietyWPionie = false;
			przesunietyWPoziomie = false;
			czyPogrubPktAktywny = false;
			czyRysujPktPrzesuwany = true;
			this.czyPrzebadanoPoPrzesunieciu = czyPrzebadanoPoPrzesunieciu;
		}
		
		stronaKonPrzesuwania = normalizujStrone(strona, ind);
		indKonPrzesuwania = (int)normalizujInd(strona, ind);
		natKonPrzesuwania = nat;
		// Horizontal speed is 0.21 per tick, or half that when the scroll is not yet on the target
		// column. The direction follows the sign of the index difference and is reversed when the
		// requested side differs from the active one.
		predkoscX = (strona==aktStrona && ind==indPktPrzesuwanego) ? 0 : (strona==aktStrona ? 1 : -1) * (0 < ind - indPktPrzesuwanego ? 1 : -1) * MIN_PREDKOSC / (przesuwX != podajPrzesuwXDlaInd(indKonPrzesuwania) ? 2 : 1);
		// Vertical speed stays constant for the whole move. Example: a 20-unit gap gives 4.2 per
		// tick, so about five ticks.
		predkoscY = (natKonPrzesuwania - natPktPrzesuwanego)*MIN_PREDKOSC;
		przesuwYRoznica = (przesuwY - podajDocelowyPrzesuwY(natPktPrzesuwanego));
		predkoscPrzesuwYRoznica = przesuwYRoznica * MIN_PREDKOSC/2;

		// Starts the arrow at full intensity, pointing opposite to the sign of the vertical speed.
		ustalStrzalke(1, -(int)Math.signum(predkoscY));
		
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			wTrakciePrzesuwaniaAutomatycznego = true;
			przesuwajAutomatycznieRuchemJednostajnym();
		}
	}
	

	public void przesuwajAutomatycznieRuchemJednostajnym()
	{
		if (wTrakciePrzesuwaniaAutomatycznego)
		{
			// Continues while the horizontal target, the vertical target or the leftover scroll is
			// not yet reached.
			if ((indPktPrzesuwanego != indKonPrzesuwania || aktStrona != stronaKonPrzesuwania) && 0 != predkoscX && !przesunietyWPionie ||
					(natPktPrzesuwanego != natKonPrzesuwania && 0 != predkoscY && !przesunietyWPoziomie) ||
					przesuwYRoznica != 0)
				uchwyt.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Each step is capped by the remaining index distance (or side
						// difference), so the point never overshoots the target column.
						float ind = indPktPrzesuwanego + (int)Math.signum(predkoscX)*Math.min(Math.abs(predkoscX), Math.max(Math.abs(indKonPrzesuwania - normalizujInd(aktStrona, indPktPrzesuwanego)), Math.abs(aktStrona - stronaKonPrzesuwania)));
						
						float roznica = natKonPrzesuwania - natPktPrzesuwanego;
						float nat = natPktPrzesuwanego + (int)Math.signum(roznica)*Math.min(Math.abs(roznica), Math.abs(predkoscY));
						
						// Shrinks the leftover scroll by a fixed amount per tick, stopping exactly
						// at 0. The amount is 0.105 of the initial value, so about ten ticks.
						przesuwYRoznica -= (int)Math.signum(przesuwYRoznica)*Math.min(Math.abs(przesuwYRoznica), Math.abs(predkoscPrzesuwYRoznica));
						
						przesun(aktStrona, ind, nat);
						przesuwajAutomatycznieRuchemJednostajnym();
					}
				},
				40);
			else
			{
				wTrakciePrzesuwaniaAutomatycznego = false;
				zakonczPrzesuwanie();
			}
		}
	}
	
	
	public void ustalStrzalke(float intensywnoscStrzalki, float zwrotStrzalki)
	{
		// Cancels any running fade, so a new move shows the arrow at the intensity just set.
		wTrakcieWymazywaniaStrzalki = false;
		this.intensywnoscStrzalki   = intensywnoscStrzalki;
		this.zwrotStrzalki		    = zwrotStrzalki;
	}
	
	
	public void rozpocznijWymazywanieStrzalki()
	{
		if (!wTrakcieWymazywaniaStrzalki)
		{
			wTrakcieWymazywaniaStrzalki = true;
			wymazujStrzalke();
		}
	}
	
	
	public void wymazujStrzalke()
	{
		// Each 20 ms tick removes 0.2 intensity and redraws, so a full arrow fades in about five
		// ticks. The chain stops at zero or when ustalStrzalke clears the flag.
		if (wTrakcieWymazywaniaStrzalki && 0 < intensywnoscStrzalki)
			uchwyt.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									intensywnoscStrzalki = Math.max(intensywnoscStrzalki - 0.2f, 0);
									
									if (wTrakcieWymazywaniaStrzalki && 0 < intensywnoscStrzalki)
										wymazujStrzalke();
									
									rysujPonownie();
								}
							},
							20);
	}
}
