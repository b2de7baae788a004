/*
 * Extends the sound recorder with noise statistics: it rates the current noise as class 0, 1 or 2
 * by comparing moving averages from the base recorder with two pairs of thresholds, and builds
 * histograms of instantaneous background noise and of background minus the estimated own noise.
 * Thresholds come from shared preferences, or from the server database in the background, which
 * then writes them back to the preferences. The histograms yield a mean and three centiles and can
 * be saved to and restored from a Bundle. Until thresholds are loaded they are 0, and positive
 * averages then rate as class 2.
 */
package mobile.prinovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;

import mobile.prinovia.baza.BazaDanychSerwer;

/**Rejestruje szum na poziomie mikrofonu pozwalający na wykreślenie
 * zmian szumu w czasie
 * 
 */
public class RejestratorSzumu extends RejestratorDzwieku {

	/**Progi szumu przy szacowaniu klasy do dopuszczalnej i alarmowej*/
  public static class ProgiSzumu {
    /**@param domyslnaWartDopuszczalna  Wartość wyjściowa dla dopuszczalnej
      * bądź bazowej klasy szumu
      * @param domyslnaWartAlarmowa  Wartość wyjściowa dla alarmowej 
      * bądź krytycznej klasy szumu
      * @param kluczTrzon Trzon nazwy klucza zapisu ustawień tła
      */
    public ProgiSzumu(float domyslnaWartDopuszczalna, float domyslnaWartAlarmowa, String kluczTrzon) {
      // Only the defaults and the key stem are set here; the current values stay 0 until wczytaj
      // runs.
      this.domyslnaWartDopuszczalna = domyslnaWartDopuszczalna;
      this.domyslnaWartAlarmowa = domyslnaWartAlarmowa;
      this.kluczTrzon = kluczTrzon;
    }
  
    /**Wartość dopuszczalna (w decybelach)*/
    public float wartDopuszczalna;
    /**Wartość alarmowa (w decybelach)*/
    public float wartAlarmowa;
    
    /**Domyślna wartość dopuszczalna (w decybelach)*/
    public float domyslnaWartDopuszczalna;
    /**Domyślna wartość alarmowa (w decybelach)*/
    public float domyslnaWartAlarmowa;
    
    /**Trzon nazw kluczy zapisów ustawień progów*/
    public String kluczTrzon;
    /**Postfix wykorzystywany przy nazwie zapisu ustawień - dla wartDopuszczalna*/
    public final String KLUCZPOSTFIX_WARTDOPUSZCZALNA = "WartDomyslna";
    /**Postfix wykorzystywany przy nazwie zapisu ustawień - dla wartAlarmowa*/
    public final String KLUCZPOSTFIX_WARTALARMOWA = "WartAlarmowa";  
  
    /**Wczytuje dane z podanego kontekstu
     * @param context Kontekst, z którego dane mają być odczytane
     */
    public void wczytaj(Context context) {
      SharedPreferences pref = BadanieSluchu.podajWlasciwosci(context);
      // The key is the stem plus a postfix, for example ProgiSzumuTla followed by WartDomyslna; a
      // missing key yields the default given to the constructor.
      wartDopuszczalna = pref.getFloat( kluczTrzon + KLUCZPOSTFIX_WARTDOPUSZCZALNA
        , domyslnaWartDopuszczalna );
      wartAlarmowa = pref.getFloat( kluczTrzon + KLUCZPOSTFIX_WARTALARMOWA
        , domyslnaWartAlarmowa );			
    }
  
    /**Zapisuje dane w podanym kontekście
     * @param context Kontekst, w którym dane mają być zapisane
     */
    public void zapisz(Context context) {
      // Writes both values under the same keys wczytaj reads; commit blocks until the write is
      // done, and its boolean result is ignored.
      SharedPreferences.Editor editor = BadanieSluchu.podajWlasciwosci(context).edit();
      editor.putFloat( kluczTrzon + KLUCZPOSTFIX_WARTDOPUSZCZALNA
        , wartDopuszczalna );
      editor.putFloat( kluczTrzon + KLUCZPOSTFIX_WARTALARMOWA
        , wartAlarmowa );
      editor.commit();
    }
  };
      
  /**Rozkład szumu wymagający cykliczne uaktualnianie badania*/
  public static class RozkladSzumu {
    /**@param min  Dolna wartość przedziału szumu
      * @param max  Górna wartość przedziału szumu
      * @param ziarno  Wielkość przedziału współrzędnej OX wyniku
      * @param klucz Klucz do zapisu bądź odczytu przedziałów
      */
    public RozkladSzumu(int min, int max, double ziarno, String klucz) { 
      this.min = min;
      this.max = max;
      this.ziarno = ziarno;
      this.klucz = klucz;

      // One slot per step plus one for the top edge: background 20 to 120 by 1 gives 101 slots,
      // and the difference 0 to 20 by 0.1f, widened from float to a double slightly above 0.1,
      // gives 199 plus 1, so 200.
      rozklad = new int[podajZakresInd()+1];
    }
  
    /**Dolna wartość przedziału szumu (w decybelach)*/
    public int min;
    /**Górna wartość przedziału szumu (w decybelach)*/
    public int max;
    /**Wielkość przedziału współrzędnej OX wyniku (w decybelach)*/
    public double ziarno;
    
    /**Liczności kolejnych przedziałów rozkładu*/
    public int rozklad[];
  
    /**Klucz dla zapisu rozkładów*/
    protected String klucz;
  
    /**Zapisuje dane do podanego pakietu*/
    public void zapisz(Bundle bundle) {      
      // Stores the array under klucz, so the two distributions need different keys to share one
      // Bundle.
      bundle.putIntArray(klucz, rozklad);
    }
  
    /**Wczytuje dane z podanego pakietu*/
    public void wczytaj(Bundle bundle) {
      //Ustal zapisany rozkład, o ile zaznaczono
      if(bundle.getIntArray(klucz)!=null)
        rozklad = bundle.getIntArray(klucz);
    }
  
    /**@return Największy indeks przedziału rozkładu*/
    public int podajZakresInd() {
      // The cast truncates toward zero, so a range not divisible by ziarno loses its partial last
      // step.
      return (int)((max-min)/ziarno);
    }
    
    /**Ustala indeks elementu rozkładu na podstawie szumu chwilowego*/
    public int podajInd(double szumChwilowy) {
      // Values below min clamp to slot 0 and values above max to the top slot: background 35.7 dB
      // maps to (35.7-20)/1, truncated to 15, and 150 dB maps to 100.
      return (int)Math.max( (Math.min( szumChwilowy-min,
          (double)(max-min) )/ziarno), 0 );
    }
    
    /**Dodaje wartość szumu chwilowego do przedziału odpowiedniego do rozkładu
     * szumu*/
    public void uaktualnij(double szumChwilowy) {
      rozklad[podajInd(szumChwilowy)]++;
    }
    
    /**@return Liczba elementów rozkładu bazowego w rozkładzie*/
    public int podajLiczbeElem() {
      // Total sample count; since each uaktualnij adds one sample, this equals the number of
      // updates.
      int suma = 0;
      for(int i = 0; i<rozklad.length; i++)
        suma += rozklad[i];
      return suma;
    }
  
    /**Wylicza parametry rozkładu w dB(A)
     * @return tablica zawierająca obliczone wartości rozkładu: LAeq, LAF10%,
     * LAF50% i LAF90%; zwraca null dla rozkładu pustego
     */
    public Double[] obliczParametry() {
      //Inicjuj przeliczanie
      double leq = 0, lf10 = min*ziarno, lf50 = min*ziarno, lf90 = min*ziarno;
      // dystryb holds cumulative counts, so its last element is the total n.
      int dystryb[] = new int[rozklad.length]; 
      //Oblicz dystrybuantę
      dystryb[0] = rozklad[0];
      for(int i = 1; i<dystryb.length; i++)
        dystryb[i] = dystryb[i-1]+rozklad[i];
      //Wybierz ilość rozkładu
      int n = dystryb[dystryb.length-1];
      //Oblicz średnią; jeśli zawiera wyniki
      if(n>0) {
        // Mean of the slot values, where slot i stands for (min+i)*ziarno; for the background,
        // slot 15 counts as 35 dB.
        for(int i = 0; i<rozklad.length; i++) 
          leq += (min+i)*ziarno*rozklad[i];
        //Podziel przez całość rozkładu, aby otrzymać wartość średnią
        leq /= n;
        //Wyznacz centyle
        for(int i = 1; i<dystryb.length; i++) {
          // With non-negative counts dystryb does not decrease, so each centile ends at the first
          // slot whose cumulative count reaches that fraction of n, or stays at slot 0 if slot 0
          // already reaches it. Example: 5 samples in background slot 10 and 5 in slot 20 give
          // lf10 30, lf50 30 and lf90 40.
          if (dystryb[i-1] < n*0.1) 
            lf10 = (min+i)*ziarno; 
          if (dystryb[i-1] < n*0.5) 
            lf50 = (min+i)*ziarno; 
          if (dystryb[i-1] < n*0.9) 
            lf90 = (min+i)*ziarno;
        }
        
        // The order is mean, then the 10, 50 and 90 centiles; podajParamSzumu reads them by these
        // positions.
        return new Double[] {leq, lf10, lf50, lf90};
      //W razie, gdy nie zawiera wyników, zwróć nulla
      } else return null;
    }
  };
  
  /**Parametry przechowujące wartości parametrów szumu w zamkniętym rozkładzie*/
  public static class ParamSzumu {
    /**średni poziom szumu tła*/
    public double laeq;
    /**centyl szumu tła*/
    public double laf10;
    /**centyl szumu tła*/
    public double laf50;
    /**centyl szumu tła*/
    public double laf90;
    /**średnia różnica szumu*/
    public double ldeq;
    /**centyl różnicy szumu*/
    public double ldf10;
    /**centyl różnicy szumu*/
    public double ldf50;
    /**centyl różnicy szumu*/
    public double ldf90;
    /**czas badania szumu*/
    public double czasRejestracji;
  }
    
  /**Progi szumu przy szacowaniu klasy do dopuszczalnej i alarmowej*/
  protected ProgiSzumu progiSzumuTla = new ProgiSzumu(30.0f, 40.0f, "ProgiSzumuTla");
  /**Progi różnicy szumów przy szacowaniu klasy do dopuszczalnej i alarmowej*/
  protected ProgiSzumu progiRoznicySzumu = new ProgiSzumu(3.0f, 6.0f, "ProgiRoznicySzumu");

  /**Rozkład szumu tła powtarzające się w czasie*/
  protected RozkladSzumu rozkladSzumuTla = new RozkladSzumu(20, 120, 1
    , "RozkladSzumuTla"); 
  /**Rozkład różnicy szumu tła powtarzające się w czasie*/
  protected RozkladSzumu rozkladRoznicySzumu = new RozkladSzumu(
    0, 20, 0.1f, "RozkladRoznicySzumu");
  
	/**Inicjuje ustawienia wyjściowe*/
	public RejestratorSzumu(AudioManager audioManager) {
    super(audioManager);
	}
  
  /**@return Numer klasy szumu aktualnie zarejestrowanego*/
  public int podajKlaseSzumu() {
		//Ustaw szacowaną wartość szumu tła i estym szumu własnego
		double sredniaKroczacaSzumuTla = podajSredniaKroczacaSzumuTla(),
      sredniaKroczacaEstymSzumWlasny = podajSredniaKroczacaEstymSzumuWlasnego(), 
      roznica = sredniaKroczacaSzumuTla-sredniaKroczacaEstymSzumWlasny;
    //Poniżej progów dopuszczalnych - przypadek bardzo dobry
    if( sredniaKroczacaSzumuTla < progiSzumuTla.wartDopuszczalna || roznica < progiRoznicySzumu.wartDopuszczalna )
      return 0;
		//Oba progi alarmowe osiągnięte - przypadek najgorszy
    else if( !(sredniaKroczacaSzumuTla < progiSzumuTla.wartAlarmowa) && !(roznica < progiRoznicySzumu.wartAlarmowa) ) 
			return 2;
		//Pozostałe przypadki są przypadkiem średnim
    else return 1;
  }
  
  /**@return Czas stwierdzenie klasy szumu na podstawie wykonanych pomiarów*/
  public double podajCzasRejestracji() {
    // Both histograms gain one sample per update, so this count is the number of intervals; 600
    // samples with an interval length of 0.5 give 300.
    return rozkladRoznicySzumu.podajLiczbeElem()*podajDlugoscInterwalu();
  }



	/**@return Podaje w postaci obiektu parametry rozkładu szumu*/
	public ParamSzumu podajParamSzumu() {
    //Pobierz parametry z rozkładów szumów
		Double parametrySzumuTla[] = rozkladSzumuTla.obliczParametry(), 
			parametryRoznicySzumu[] = rozkladRoznicySzumu.obliczParametry();
		//Jeśli jest co zwracać, przetwórz je do obiektu
		ParamSzumu paramSzumu;
		// Both histograms must be non-empty; if either returns null, the whole result is null.
		if ( parametrySzumuTla!=null && parametryRoznicySzumu!=null ) {
			paramSzumu = new ParamSzumu();
			paramSzumu.laeq = parametrySzumuTla[0]; 
			paramSzumu.laf10 = parametrySzumuTla[1]; 
			paramSzumu.laf50 = parametrySzumuTla[2]; 
			paramSzumu.laf90 = parametrySzumuTla[3];
			paramSzumu.ldeq = parametryRoznicySzumu[0];
			paramSzumu.ldf10 = parametryRoznicySzumu[1];
			paramSzumu.ldf50 = parametryRoznicySzumu[2];
			paramSzumu.ldf90 = parametryRoznicySzumu[3];
			//Dopisz czas rejestracji do wyników
			paramSzumu.czasRejestracji = podajCzasRejestracji();
		//W razie gdy rozklady nie zawierają danych, zwróć null
		} else paramSzumu = null;
		return paramSzumu;
	}

  /**Wczytuje dane z podanego kontekstu*/
  public void wczytajProgiSzumu(Context context) {
    //Ustawienie poziomów szumu tła
    progiSzumuTla.wczytaj(context);
    //Ustawienie poziomów różnicy szumów
    progiRoznicySzumu.wczytaj(context);
  }
  
  /**Wczytuje dane asynchronicznie z podanego kontekstu z baz danych*/
  public void wczytajProgiSzumuAsynchronicznieZBazyDanych(final Context context) {
    //wykonuj poniższą instrukcję asynchronicznie
    new AsyncTask<Void, Void, Void>() {
      // The database read runs off the UI thread; any exception is printed and swallowed, and the
      // preference writes after the failing step are skipped.
      @Override
        protected Void doInBackground(Void ... params) {
          //Odczytaj dane z bazy danych
          try
          {
            BazaDanychSerwer bd = new BazaDanychSerwer(context);
            bd.wczytajProgiSzumuTla( progiSzumuTla, progiRoznicySzumu );
            
            //Zapisz dane z bazy danych do właściwości
            progiSzumuTla.zapisz(context);
            progiRoznicySzumu.zapisz(context);
          }
          catch (Exception e)
          { e.printStackTrace(); }
          return null;			
        }
    }.execute();
  }
	
  /**Wczytuje dane rozkładów szumu z podanego pakietu*/
  public void wczytajRozkladySzumu(Bundle bundle) {
    // Each distribution replaces its array only when the Bundle holds its key, so a missing key
    // keeps the current counts.
    rozkladSzumuTla.wczytaj(bundle);
    rozkladRoznicySzumu.wczytaj(bundle);
  }

  /**Zapisuje dane rozkładów szumu w podanym pakiecie*/
  public void zapiszRozkladySzumu(Bundle bundle) {
    rozkladSzumuTla.zapisz(bundle);
    rozkladRoznicySzumu.zapisz(bundle);
  }

	/**Dodaje chwilowy szum tła i chwilową różnicę szumu do rozkładów*/
	protected void uaktualnijRozkladySzumu() {
    double szumChwilowy = podajChwilowySzumTla();
    // The difference is background minus the estimated own noise; negative values land in slot 0
    // of the difference histogram.
    double chwilowaRoznicaSzumu = (szumChwilowy-podajChwilowyEstymSzumWlasny());
  
    // Each call adds exactly one sample to both histograms, which keeps their counts equal.
    rozkladSzumuTla.uaktualnij(szumChwilowy);
    rozkladRoznicySzumu.uaktualnij(chwilowaRoznicaSzumu); 
  }
};
