/*
 * Android view that draws a tone audiogram model and scrolls its frequency range with a finger.
 * onSizeChanged passes each new size to the model and to an optional listener, and onDraw hands
 * the canvas to the model through the drawing helper. A press calls rozpocznijPrzesuwanie, each
 * move calls przesun and a release calls zakonczPrzesuwanie; subclasses override these three to
 * add their own drag behaviour. A drag maps the model's width to two units of range shift, against
 * the finger: at width 400, moving 100 px right lowers the shift by 0.5. A press held 500 ms
 * without the model reporting a drag fires a long click.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import prinovia.AudiogramTonalny;
import prinovia.AudiogramZNormami;

/**Panel, na którym obrazowany jest audiogram
 * 
 */
public class PanelAudiogramuTonalnego extends View {

	// Zmienne
	/**Obiekt przechowujący aktualny audiogram*/
	protected AudiogramTonalny audiogram;
	/**Obiekt ułatwiający rysowanie na kanwie*/
	protected Grafika grafika;

	/**Rozdzielczość ekranu dla działania przesunięciami palca*/
	protected float ziarnoEkranu = 
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, 
			this.getResources().getDisplayMetrics());

	/**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
   * zawierająca współrzędną X wskaźnika wejściowego*/
	protected int xPoczPrzesuwania;
  
  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
   * zawierająca przesunięcie zakresu częstotliwości przy rozpoczęciu przesuwania*/
  protected float zakresCzestPoczPrzesuwania;
  
  /**Ile czasu należy trzymać palec na panelu, by wykonać zdarzenie dłuższego kliknięcia*/
  protected final static int CZAS_DLUGIEGO_KLIKNIECIA = 500;

	/**Konstruktor biorący argumenty widoku*/
	public PanelAudiogramuTonalnego(Context context, AttributeSet attrs) {
		// The base View constructor must run first; only then can getContext() and the resources
		// be used. The hearing-loss labels go to a static method of AudiogramZNormami, so they are
		// set again each time a panel of this kind is built, ordered from normal hearing to
		// deafness.
		super(context, attrs);
		
		//Utwórz obiekt grafiki
		grafika = new Grafika(context);
		//Ustal etykiety niedosłuchów
		AudiogramZNormami.ustalStopnieNiedosluchu( new String[] 
			{ getContext().getString(R.string.opisSluchPrawidlowy),
				getContext().getString(R.string.opisNiedosluchNiewielkiegoStopnia),
				getContext().getString(R.string.opisNiedosluchUmiarkowany),
				getContext().getString(R.string.opisNiedosluchZnaczengoStopnia),
				getContext().getString(R.string.opisGluchota)	
			} );
    
		//Utwórz obiekt audiogramu i ustal wygląd czcionki
		audiogram = new AudiogramTonalny();
		// The 22 is multiplied by scaledDensity, so the largest font the model may use grows with
		// screen density and the user's font scale.
		audiogram.ustalMaxRozmiarCzcionki( 22*context.getResources().getDisplayMetrics().scaledDensity );
	}  
  
  //Przy zmianie rozmiaru audiogramu (np. gdy zmieniono położenie urządzenia) 
  public interface PrzyZmianieRozmiaruAudiogramu {
    /**Zdarzenie wywoływane, gdy rozmiar audiogramu się zmieni (np. na skutek
      * zmiany położenia urządzenia)
      * @param szNowa nowa szerokość panelu 
      * @param wysNowa nowa wysokość panelu 
      * @param szOryg poprzednia szerokość panelu 
      * @param wysOryg poprzednia wysokość panelu
      */
      public void przyZmianieRozmiaruAudiogramu(int szNowa, int wysNowa,
        int szOryg, int wysOryg);
  };
  
  /**
   * Stays null until ustalPrzyZmienieRozmiaruAudiogramu is called; onSizeChanged checks for null,
   * and passing null again turns the notification off.
   */
  private PrzyZmianieRozmiaruAudiogramu przyZmianieRozmiaruAudiogramu = null; 

  /**Ustala metodę wywoływaną, gdy rozmiar panelu się zmieni*/
  public void ustalPrzyZmienieRozmiaruAudiogramu(
      PrzyZmianieRozmiaruAudiogramu przyZmianieRozmiaru) {
    przyZmianieRozmiaruAudiogramu = przyZmianieRozmiaru;
  }
	

	/**Ustala rozmiar widoku*/
	@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			//Ustal w pionie i poziomie co najmniej 300
			setMeasuredDimension ( Math.max( 300, getMeasuredWidth() ),
				Math.max( 300, getMeasuredHeight() ) );
		}
	
	/**Rysuje audiogram*/
	@Override
		protected void onDraw (Canvas canvas) {
			//Ustal grafikę z kanwy
			grafika.ustalPlotno(canvas);
			//Narysuj audiogram
			audiogram.rysuj(grafika);
		}

	/**Ustala wymiary płótna audiometru na podstawie wymiarów widoku*/
	@Override
		protected void onSizeChanged ( int szerokosc, int wysokosc, 
      int poprzSzerokosc, int poprzWysokosc ) {

			// The old width and height are 0 on the first layout. The model is resized before the
			// listener is called, so the listener sees the model after ustalRozmiar.
			super.onSizeChanged( szerokosc, wysokosc, poprzSzerokosc,
        poprzWysokosc );
      
			//Ustal w audiogramie nowy rozmiar płótna
			audiogram.ustalRozmiar(szerokosc, wysokosc);
      
      //Wywołaj metodę przy zmianie rozmiaru, jeśli ustalona
      if(przyZmianieRozmiaruAudiogramu!=null)
        przyZmianieRozmiaruAudiogramu.przyZmianieRozmiaruAudiogramu(szerokosc,
          wysokosc, poprzSzerokosc, poprzWysokosc);
		}
    
  /**@return Współrzędna OX lewego marginesu układu współrzędnych 
    * audiogramu*/
  public float podajLewyMarginesUkladuWsp() {  
    // These getters only forward to the current model, so after a subclass replaces audiogram they
    // report that object's layout.
    return audiogram.podajLewyMarginesUkladuWsp();
  }
  /**@return Współrzędna OX prawego marginesu układu współrzędnych 
    * audiogramu*/
  public float podajPrawyMarginesUkladuWsp() {  
    return audiogram.podajPrawyMarginesUkladuWsp();
  }
  /**@return Współrzędna OY górnego marginesu układu współrzędnych 
    * audiogramu*/
  public float podajGornyMarginesUkladuWsp() {  
    return audiogram.podajGornyMarginesUkladuWsp();
  }
  /**@return Współrzędna OY dolnego marginesu układu współrzędnych 
    * audiogramu*/
  public float podajDolnyMarginesUkladuWsp() {  
    return audiogram.podajDolnyMarginesUkladuWsp();
  }
    
  /**@return  Rozmiar czcionki wykorzystywanej w tym audiogramie*/
  public float podajRozmCzcionki() {  
    return audiogram.podajRozmCzcionki();
  }
	
  
  
  /**Rozpoczyna przesuwanie audiogramu z miejsca, w którym wykryto 
    * kliknięcie (nie ma wpływu na audiometrię tonalną)
    * @param xPocz Początkowa współrzędna X
    * @param yPocz Początkowa współrzędna Y
    */
  public void rozpocznijPrzesuwanie(int xPocz, int yPocz) {
    //Wpisz informacje o miejscu kliknięcia
    xPoczPrzesuwania = xPocz;
    //Wymagane przy zmianie zakresu częstotliwości
    zakresCzestPoczPrzesuwania = audiogram.podajPrzesuniecieZakresuCzest();
    
    //Powiadom o rozpoczęciu przesuwania
    audiogram.rozpocznijPrzesuwanie();
  }
  
  /**Oblicza nowe współrzędne X zakresu w przeliczeniu na
    * częstotliwości*/
  protected float podajPrzesuniecieZakresuCzest(float x) {
    //Oblicz o ile przesunięto palec
    float zmianaX = (x-xPoczPrzesuwania);
    //Przesunięcie przeliczone na częstotliwości
    float wsp = 1f/(audiogram.podajSzerokosc())*2;
    //Dodaj współrzędne zakresu z początku przesunięcia
    return zakresCzestPoczPrzesuwania - zmianaX*wsp;
  }
  
  /**Przesuwa audiogram pod wpływem w przesuwania
    * @param x Współrzędna wejściowa X
    * @param y Współrzędna wejściowa Y
    */
  public void przesun(int x, int y) { 
    //Ustal nowe współrzędne OX zakresu
    float zakresOXCzest = podajPrzesuniecieZakresuCzest(x);
    //Przemieść położenie wskaźnika
    audiogram.przesun(zakresOXCzest);
	}
  
  /**
   * Zwalnia wszystkie zablokowane przyciski jeśli audiogram
    * jest w trakcie przesuwania
    */
  public void zakonczPrzesuwanie()
  {
    //Powiadom o zakończeniu przesuwania
    audiogram.zakonczPrzesuwanie();
  }

  /**Obsługuje dotyk: przesuwanie audiogramu i dłuższe kliknięcie*/
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {

		boolean obsluzone = true;
		// Masking removes the pointer index bits that getAction() packs into multi-touch events,
		// so each case compares against the bare action code.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch(action)
		{
			// A drag starts on every press; the long click is only scheduled, and it is dropped if
			// the finger lifts, or the model reports dragging, within CZAS_DLUGIEGO_KLIKNIECIA
			// milliseconds.
			case MotionEvent.ACTION_DOWN:
			//Rozpocznij przesuwanie
			rozpocznijPrzesuwanie((int)event.getX(), (int)event.getY());
      //Ustal działanie dłuższego kliknięcia
      postDelayed(wykonajDlugieKlikniecie, CZAS_DLUGIEGO_KLIKNIECIA);
			break;
			// Cancel, sent when a parent takes over the gesture, is treated like lifting the
			// finger, so in both cases the model leaves drag mode and the pending long click is
			// removed.
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_CANCEL: 
			//Zakończ przesuwanie
			zakonczPrzesuwanie();
      //Usuń działania dłuższego kliknięcia
      removeCallbacks(wykonajDlugieKlikniecie); 
			break;
			// Each move is measured against the press position stored in rozpocznijPrzesuwanie,
			// not the previous move, so small errors do not add up over many events.
			case MotionEvent.ACTION_MOVE:
			przesun((int)event.getX(), (int)event.getY());
			//Jeśli przesunięto wskaźnik, anuluj oczekujące zdarzenie do 
      //dłuższego kliknięcia i zaznacz zdarzenia przesunięcia
			if (audiogram.czyPrzesuwany())
      {
        //Zablokuj przewijanie rodzica
        if(getParent() != null)
          getParent().requestDisallowInterceptTouchEvent(true);
        //Anuluj dłuższe kliknięcie
        removeCallbacks(wykonajDlugieKlikniecie);
      }
			break;
			// Anything else, such as a second finger's ACTION_POINTER_DOWN, returns false.
			default: obsluzone = false;
		}
    return obsluzone;
  }

  /**Skrypt obsługujący dłuzsze kliknięcie*/
	protected Runnable wykonajDlugieKlikniecie = new Runnable() {
		// The Runnable is kept in a field so removeCallbacks gets the same instance that
		// postDelayed queued; performLongClick runs on the UI thread and calls the view's
		// long-click listener, if one is set.
		@Override
		public void run() { performLongClick(); }
	};

}
