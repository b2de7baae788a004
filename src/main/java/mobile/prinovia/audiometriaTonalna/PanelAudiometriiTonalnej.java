/*
 * Turns the audiogram panel into the input surface of an audiometry session: a drag moves the
 * current measurement point instead of the frequency range. The panel works on the
 * AudiometriaTonalna given to ustalAudiometrie. A touch picks a point, and the drag is measured
 * from the side, frequency index and level taken at touch-down, in steps of 10 mm of screen.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

public class PanelAudiometriiTonalnej extends PanelAudiogramuTonalnego {
	/**Współrzędna X od której rozpoczęto przesuwanie punktu*/
	private int xPoczPrzesuwania,yPoczPrzesuwania,indPoczPrzesuwania;
	private float natPoczPrzesuwania;
	private int stronaPoczPrzesuwania;
	/**Liczba pikseli odpowiadająca 10 mm ekranu (krok przesuwania punktu).*/
	protected final float ziarnoEkranu=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,10,getResources().getDisplayMetrics());
	
	public PanelAudiometriiTonalnej(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Lets the panel draw and take touches before ustalAudiometrie supplies the real session.
		audiogramTonalny=new AudiometriaTonalna(null);
		audiogramTonalny.ustalMaxRozmiarCzcionki(context.getResources().getDisplayMetrics().scaledDensity*22);
	}

	public void ustalAudiometrie(AudiometriaTonalna audiometria) {
		audiogramTonalny=audiometria;
	}
	
	public AudiometriaTonalna podajAudiometrie() {
		// The cast holds because the constructor and ustalAudiometrie only store
		// AudiometriaTonalna objects.
		return (AudiometriaTonalna)audiogramTonalny;
	}
	
	@Override
    public void rozpocznijPrzesuwanie(int x,int y) {
		xPoczPrzesuwania=x;
		yPoczPrzesuwania=y;
		// A point is picked from the touch only while results are shown; otherwise the drag starts
		// from the current point.
		if (!podajAudiometrie().podajUkrywanieWynikow())
			podajAudiometrie().wybierzPunkt(x,y);
		indPoczPrzesuwania=podajAudiometrie().podajAktInd();
		natPoczPrzesuwania=podajAudiometrie().podajAktNatezenie();
		stronaPoczPrzesuwania=podajAudiometrie().podajAktStrone();
		podajAudiometrie().rozpocznijPrzesuwanie(true);
	}
	
	@Override
    public void przesun(int x,int y) {
		float przesunSt=x-xPoczPrzesuwania;
    	// Each 10 mm of movement is one unit: 20 mm to the right adds 2 to the frequency index and
    	// 20 mm down adds two level steps, on the side taken at touch-down.
    	float przesunNat=(y-yPoczPrzesuwania)/ziarnoEkranu;
    	podajAudiometrie().przesun(stronaPoczPrzesuwania,indPoczPrzesuwania+przesunSt/ziarnoEkranu,natPoczPrzesuwania+
    			podajAudiometrie().podajSkokNatezenia()*przesunNat);
    	// Arrow strength is capped at 1 past 10 mm of vertical drag, and its direction is opposite
    	// to the sign of the vertical movement.
    	podajAudiometrie().ustalStrzalke(Math.min(1,Math.abs(przesunNat)),(int)-Math.signum(przesunNat));
	}
    
    @Override
    public void zakonczPrzesuwanie() {
    	podajAudiometrie().zakonczPrzesuwanie();
	}
}
