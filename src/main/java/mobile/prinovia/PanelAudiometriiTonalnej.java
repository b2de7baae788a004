/*
 * Panel for running tone audiometry: a drag moves the test pointer across frequency indices and
 * intensities, a fling keeps it moving while it slows, and keys step it or mark points as tested.
 * rozpocznijPrzesuwanie replaces the base drag without calling it, selecting the tapped point
 * unless results are hidden and storing its index, intensity and side. przesun then offsets these
 * by finger travel measured in units of 10 mm. The fields declared here hide the base fields of
 * the same names, so this class's methods use their own copies.
 */
package mobile.prinovia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;

import prinovia.klient.AudiometriaTonalna;

/**Panel, na którym obrazowane są wyniki badania audiometrii tonalnej
 * 
 */
public class PanelAudiometriiTonalnej extends PanelAudiogramuTonalnego {

  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
    * zawierająca współrzędną X wskaźnika wejściowego*/
	private int xPoczPrzesuwania;

  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
    * zawierająca współrzędną Y wskaźnika wejściowego*/
	private int yPoczPrzesuwania;
  
  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
    * zawierająca indeks częstotliwości przy rozpoczęciu przesuwania*/
  private int indPoczPrzesuwania;
  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
    * zawierająca natężenie przy rozpoczęciu przesuwania*/
  private int natPoczPrzesuwania;
  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
    * zawierająca stronę przy rozpoczęciu przesuwania*/
  private int stronaPoczPrzesuwania;

  /**Rozdzielczość ekranu dla działania przesunięciami palca*/
  protected float ziarnoEkranu =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
      getResources().getDisplayMetrics());

  /**Obiekt ułatwiający rysowanie na kanwie*/
  protected Grafika grafika;
	
	/**Konstruktor biorący argumenty widoku*/
	public PanelAudiometriiTonalnej(Context context, AttributeSet attrs) {
		super(context, attrs);
		//Utwórz obiekt grafiki
		grafika = new Grafika(context);

		//Utwórz specyficzny obiekt audiometrii
		audiogram = new AudiometriaTonalna(null);    
		// The model from the base constructor is replaced by an AudiometriaTonalna, so the font
		// limit is set again on the new object.
		audiogram.ustalMaxRozmiarCzcionki( 22*context.getResources()
			.getDisplayMetrics().scaledDensity );
	}
  
  /**Ustala dany obiekt audiometrii tonalnej*/
  public void ustalAudiometrie(AudiometriaTonalna audiometria) {
    audiogram = audiometria;
  }
  
  /**@return Zwraca obiekt audiometrii tonalnej*/
  public AudiometriaTonalna podajAudiometrie() {
    return (AudiometriaTonalna)audiogram;
  }
	  
  /**Rozpoczyna przesuwanie audiogramu z miejsca, w którym wykryto 
    * kliknięcie
    * @param xPocz Początkowa współrzędna X
    * @param yPocz Początkowa współrzędna Y
    */
  @Override
  public void rozpocznijPrzesuwanie(int xPocz, int yPocz) {
		//Wpisz informacje o miejscu kliknięcia
		xPoczPrzesuwania = xPocz;
		yPoczPrzesuwania = yPocz;
		
		//Podaj informacje o wybranym punkcie, o ile dane nie są ukryte
    if(!podajAudiometrie().podajUkrywanieWynikow())
      podajAudiometrie().wybierzPunkt(xPocz, yPocz);
    
    //Wczytaj wskazane współrzędne, natężenia i stronę
		indPoczPrzesuwania = podajAudiometrie().podajAktInd();
		// Read after wybierzPunkt so the drag starts from the point just tapped, or from the
		// current point when results are hidden; the side is kept fixed for the whole drag.
		natPoczPrzesuwania = podajAudiometrie().podajAktNatezenie();
    stronaPoczPrzesuwania = podajAudiometrie().podajAktStrone();
    
    //Powiadom o rozpoczęciu przesuwania
    podajAudiometrie().rozpocznijPrzesuwanie(true);
	}
	
  /**Przesuwa audiogram pod wpływem w przesuwania
    * @param x Nowa współrzędna OX.
    * @param y Nowa współrzędna OY.
    */
  @Override
  public void przesun(int x, int y) {
		//Oblicz o ile przesunięto palec
		float zmianaX = (x-xPoczPrzesuwania)/(ziarnoEkranu);
		// Travel is divided by 10 mm in pixels: with ziarnoEkranu 60, 90 px right and 30 px down
		// give zmianaX 1.5 and zmianaY 0.5, so the index rises by 1.5 and the intensity by half of
		// podajSkokNatezenia. The arrow then gets strength 0.5, capped at 1, and direction -1, the
		// negative sign of the Y travel.
		float zmianaY = (y-yPoczPrzesuwania)/(ziarnoEkranu);
    
    //Przesuń wskaźnik audiometrii;
    podajAudiometrie().przesun(stronaPoczPrzesuwania, indPoczPrzesuwania+zmianaX,
      natPoczPrzesuwania+podajAudiometrie().podajSkokNatezenia()*zmianaY);
      
    //Uaktualnij strzałkę zależnie od kierunku zmian
    podajAudiometrie().ustalStrzalke(Math.min(1f, Math.abs(zmianaY)),
      -(int)Math.signum(zmianaY));
  }
  
  /**
   * Zwalnia wszystkie zablokowane przyciski jeśli audiogram
    * jest w trakcie przesuwania
    */
  @Override
  public void zakonczPrzesuwanie() {
    //Powiadom o zakończeniu przesuwania
    podajAudiometrie().zakonczPrzesuwanie();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Przetwórz kliknięcia naciśnięć klawiszy
		boolean obsluzone = true;
		switch (keyCode) {
      //Klawisze zmiany natężenia
      case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
        // The flag is true for DOWN, so up and down step the intensity in opposite directions;
        // right and left work the same way for frequency below.
        podajAudiometrie().zmienIntensywnoscDzwieku(
          keyCode==KeyEvent.KEYCODE_DPAD_DOWN);
        break;
      //Klawisze zmiany częstotliwości
      case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
        podajAudiometrie().zmienCzestotliwosc(
          keyCode==KeyEvent.KEYCODE_DPAD_RIGHT);
        break;
			//Enter ustala przebadanie punktu i przechodzi na następną częstotliwość
			case KeyEvent.KEYCODE_ENTER:
          //Ustal przebadanie punktu
          podajAudiometrie().ustalPrzebadano(true, true);
          //Przejdź do następnej częstotliwości automatycznie, o ile badanie
          //nie zostało zakończone
          if(!podajAudiometrie().czyBadanieZakonczone())
            podajAudiometrie().zmienCzestotliwoscAutomatycznie();
				break;
			//Klawisz DEL anuluje przebadanie punktu
			case KeyEvent.KEYCODE_DEL:
				// Both flags false undo the tested mark, and unlike Enter the pointer stays on the
				// same frequency.
				podajAudiometrie().ustalPrzebadano(false, false);
				break;
			// Handled keys return true and are not passed on; all others go to the default key
			// handling.
			default: obsluzone = super.onKeyDown(keyCode, event);
		}
		return obsluzone;
  }

	
  
	/**Przetwarza efekt odrzucenia palcem od powierzchni ekranu*/
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		//Wykorzystaj poprzedni podprogram do przemieszczenia audiogramu
		przesun((int)e2.getX(), (int)e2.getY());
    
    //Porusz wskaźnik po audiogramie ruchem jednostajnie
    //opóźnionym
    float predkoscX = velocityX/ziarnoEkranu/64.0f;
    // Fling speeds in pixels per second become index and intensity units: with ziarnoEkranu 60, a
    // horizontal 1280 px/s gives 1280/60/64, about 0.33, while vertical speed is scaled by the
    // intensity step and divided by 32 instead.
    float predkoscY = velocityY/ziarnoEkranu*
      podajAudiometrie().podajSkokNatezenia()/32.0f;
    // przesun has already set the pointer to the release position, so the slowing motion continues
    // from there.
    podajAudiometrie().kontynuujPrzesuwanieRuchemJednostajnieOpoznionym(
      predkoscX, predkoscY);
    return true;
	}
}
