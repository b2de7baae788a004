/*
 * Shows an AudiogramTonalny in a custom View and lets a horizontal drag shift the range of
 * frequencies it draws. onSizeChanged passes the view size to the audiogram, onDraw renders it
 * through Grafika on the given canvas, and onTouchEvent turns down, move and up into
 * rozpocznijPrzesuwanie, przesun and zakonczPrzesuwanie, which subclasses override to change what
 * a drag does. Holding the finger for 500 ms without dragging performs a long click.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiogramZNormami;

import mobile.prinovia.Grafika;
import mobile.prinovia.R;

public class PanelAudiogramuTonalnego extends View {
    protected final Grafika grafika;
    /**
     * Posted on touch-down and removed on release, cancel or once a drag starts, so it fires only
     * for a still press.
     */
    protected final Runnable wykonajDlugieKlikniecie=new Runnable() {
		@Override public void run() {
			performLongClick();
		}
	};
    protected AudiogramTonalny audiogramTonalny;
    protected int xPoczPrzesuwania;
    protected float zakresCzestPoczPrzesuwania;
    
	public PanelAudiogramuTonalnego(Context kontekst,AttributeSet atrybuty) {
		super(kontekst,atrybuty);
	    grafika=new Grafika(kontekst);
	    // The five hearing-loss labels are set through a static method of AudiogramZNormami, so
	    // each new panel sets them again from the current resources.
	    AudiogramZNormami.ustalStopnieNiedosluchu(new String[]{getContext().getString(R.string.opisSluchPrawidlowy),
	    		getContext().getString(R.string.opisNiedosluchNiewielkiegoStopnia),getContext().getString(R.string.opisNiedosluchUmiarkowany),
	    		getContext().getString(R.string.opisNiedosluchZnacznegoStopnia),getContext().getString(R.string.opisGluchota)});
		audiogramTonalny=new AudiogramTonalny();
		audiogramTonalny.ustalMaxRozmiarCzcionki(kontekst.getResources().getDisplayMetrics().scaledDensity*22);
	}

	@Override
	protected void onMeasure(int wMeasureSpec,int hMeasureSpec) {
		super.onMeasure(wMeasureSpec,hMeasureSpec);
		// Keeps each dimension at no less than 300 px.
		this.setMeasuredDimension(Math.max(300,getMeasuredWidth()),Math.max(300,getMeasuredHeight()));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		grafika.ustalPlotno(canvas);
		audiogramTonalny.rysuj(grafika);
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		audiogramTonalny.ustalRozmiar(w,h);
	}

	public AudiogramTonalny podajAudiogramTonalny() {
		return audiogramTonalny;
	}
	
	public float podajLewyMarginesUkladuWsp() {
		return audiogramTonalny.podajLewyMarginesUkladuWsp();
	}

	public float podajPrawyMarginesUkladuWsp() {
		return audiogramTonalny.podajPrawyMarginesUkladuWsp();
	}

	public float podajRozmCzcionki() {
		return audiogramTonalny.podajRozmCzcionki();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index bits, so the switch sees only the action itself.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                rozpocznijPrzesuwanie((int)event.getX(),(int)event.getY());
                postDelayed(wykonajDlugieKlikniecie,500);
                return true;
            case MotionEvent.ACTION_MOVE:
        		przesun((int)event.getX(),(int)event.getY());
        		if (audiogramTonalny.czyPrzesuwany()) {
        		    // Once dragging, the parent may no longer intercept the gesture, for example
        		    // by scrolling.
        		    if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true);
        		    removeCallbacks(wykonajDlugieKlikniecie);
        			// We're being dragged
        		}
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	zakonczPrzesuwanie();
            	removeCallbacks(wykonajDlugieKlikniecie);
                return true;
			default: break;
        }
		// Other actions are not consumed.
		return false;
	}
	
    public void rozpocznijPrzesuwanie(int x,int y) {
    	xPoczPrzesuwania=x;
    	// The shift at touch-down is remembered so przesun can compute the total shift from this
    	// point.
    	zakresCzestPoczPrzesuwania=audiogramTonalny.podajPrzesuniecieZakresuCzest();
    	audiogramTonalny.rozpocznijPrzesuwanie();
	}
    
    /**Na podstawie punktu dotknięcia ekranu wyznacza całkowite przesunięcie zakresu rysowanych
     * częstotliwości względem pierwotnego położenia przed przesuwaniem.
     * @param x współrzędna X zdarzenia akcji ekranowej*/
    protected float podajPrzesuniecieZakresuCzest(float x) {
        float przesuniecie=x-xPoczPrzesuwania;
        // Dragging across the full view width changes the shift by 2: with a width of 1000 px the
        // factor is 0.002, so a 250 px drag to the right lowers the shift by 0.5.
        float podzial=1f/audiogramTonalny.podajSzerokosc()*2;
        return zakresCzestPoczPrzesuwania-przesuniecie*podzial;
    }
	
	public void przesun(int x,int y) {
		audiogramTonalny.przesun(podajPrzesuniecieZakresuCzest(x));
	}
	
	public void zakonczPrzesuwanie() {
		audiogramTonalny.zakonczPrzesuwanie();
	}
}
