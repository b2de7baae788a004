/*
 * Panel for Békésy tone audiometry: it puts an AudiometriaBekesyego model in place of the base
 * audiogram and lets Enter or Space set the direction of level change.
 */
package mobile.prinovia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import prinovia.klient.AudiometriaBekesyego;

/**Panel, na którym obrazowane są wyniki badania audiometrii tonalnej
 * metodą Békésego
 */
public class PanelAudiometriiBekesyego extends PanelAudiogramuBekesyego {
	
	/**Konstruktor biorący argumenty widoku*/
	public PanelAudiometriiBekesyego(Context context, AttributeSet attrs) {
		super(context, attrs);
    
		//Utwórz specyficzny obiekt audiometrii
		audiogram = new AudiometriaBekesyego(null);    
		// The model built by the base constructors is overwritten, so the font limit is set again
		// on the new object.
		audiogram.ustalMaxRozmiarCzcionki(18*context.getResources()
			.getDisplayMetrics().scaledDensity);
	}
  
  /**Ustala dany obiekt audiometrii tonalnej metodą Békésego*/
  public void ustalAudiometrie(AudiometriaBekesyego audiometria) {
    audiogram = audiometria;
  }
  
  /**@return Zwraca obiekt audiometrii tonalnej metodą Békésego*/
  public AudiometriaBekesyego podajAudiometrie() {
    // The cast holds while audiogram was last set by this constructor or by ustalAudiometrie.
    return (AudiometriaBekesyego )audiogram;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Przetwórz kliknięcia naciśnięć klawiszy
			boolean obsluzone = true;
			switch (keyCode) {
				//Enter lub spacja ustala kierunek zmian: wciśnięty -1, puszczony 1
				case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_SPACE:
					// Pressing gives -1 and releasing gives 1; any other action of these keys goes
					// to the superclass.
					if (event.getAction() == KeyEvent.ACTION_DOWN || 
							event.getAction() == KeyEvent.ACTION_UP)
						podajAudiometrie().ustalNowyKierunek(
							event.getAction()==KeyEvent.ACTION_DOWN? -1 : 1);
					else obsluzone = super.onKeyDown(keyCode, event);
					break;
				default: obsluzone = super.onKeyDown(keyCode, event);
			}
		return obsluzone;
  }

}
