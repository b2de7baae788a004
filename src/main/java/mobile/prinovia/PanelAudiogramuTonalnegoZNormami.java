/*
 * Extends the tone audiogram panel so a drag also changes the age used for the norms' centile
 * grid. On a press it stores the finger's Y and the model's current age before the base class
 * records X and notifies the model; each move then gives the model both the frequency shift and
 * the new age. The model's full height stands for 100 units of age and dragging down raises it: at
 * height 500, 50 px down adds 10.
 */
package mobile.prinovia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**Rysuje audiogram tonalny z normami na ekranie; przesunięcie w osi OY
 * zmienia wiek dla siatki centylowej
 * 
 */
public class PanelAudiogramuTonalnegoZNormami extends PanelAudiogramuTonalnego {

	/**Zmienna wyjściowa zawierająca współrzędną Y wskaźnika wejściowego*/
	private int yPoczPrzesuwania;
  
  /**Zmienna automatycznie wyliczona przy rozpoczęciu przesuwania
   * zawierająca wiek dla siatki centylowej w przypadku przesunięcia
   * w osi OY*/
  private float wiekPoczPrzesuwania;

	/**Konstruktor biorący argumenty widoku*/
	public PanelAudiogramuTonalnegoZNormami(Context context, AttributeSet attrs) {  
		super(context, attrs);
	}
	
  /**Rozpoczyna przesuwanie audiogramu z miejsca, w którym wykryto 
    * kliknięcie
    * @param xPocz Początkowa współrzędna X
    * @param yPocz Początkowa współrzędna Y
    */
  @Override
  public void rozpocznijPrzesuwanie(int xPocz, int yPocz) {
		//Wpisz informacje o miejscu kliknięcia
		yPoczPrzesuwania = yPocz;
    //Odczytaj wiek z audiogramu
    wiekPoczPrzesuwania = audiogram.podajWiekDlaSiatkiCentylowej();
    //Wykonaj metodę z wersji klasy macierzystej
    super.rozpocznijPrzesuwanie(xPocz, yPocz);
  }
  
  /**Oblicza nowy wiek dla siatki centylowej na podstawie przesunięcia OY
    * @return Nowa wartość wieku dla siatki centylowej
    * */
  protected float podajWiekDlaSiatkiCentylowej(int y) {
    //Oblicz o ile przesunięto palec
    float zmianaY = (y-yPoczPrzesuwania);
    //Przesunięcie przeliczone na wiek (cała przewijana przestrzeń
    //odpowiada 100 % skali)
    float wsp = 100f/audiogram.podajWysokosc();
    //Dodaj wiek z początku przesunięcia
    return wiekPoczPrzesuwania + zmianaY*wsp;
  }
  
  /**Przesuwa audiogram pod wpływem w przesuwania
    * @param x Współrzędna wejściowa X
    * @param y Współrzędna wejściowa Y
    */
  @Override
  public void przesun(int x, int y) {
		//Ustal nowe współrzędne OX zakresu
		float zakresOXCzest = podajPrzesuniecieZakresuCzest(x);
    //Ustal nową wartość wieku do zakresu siatki centylowej
    float wiek = podajWiekDlaSiatkiCentylowej(y);
    //Przemieść położenie wskaźnika oraz zakres
    audiogram.przesun(zakresOXCzest, wiek);
	}
  
  /**Przetwarza efekt odrzucenia palcem od powierzchni ekranu*/
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
			float velocityY) {
		//Wykorzystaj poprzedni podprogram do przemieszczenia audiogramu
		przesun((int)e2.getX(), (int)e2.getY());
		// Reuses przesun with the fling's final position, so the view moves to where the finger
		// left and the velocities are not used; returning true marks the fling as handled.
		return true;
	}

}
