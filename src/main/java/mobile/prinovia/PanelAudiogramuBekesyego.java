/*
 * Android view that draws a Békésy audiogram model through the drawing helper and gives the model
 * the view's size.
 */
package mobile.prinovia;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import prinovia.AudiogramBekesyego;

/**Panel, na którym obrazowany jest audiogram Békésyego*/
public class PanelAudiogramuBekesyego extends View {

	/**Obiekt przechowujący aktualny audiogram*/
	protected AudiogramBekesyego audiogram;
	/**Obiekt ułatwiający rysowanie na kanwie*/
	protected Grafika grafika;

	/**Konstruktor biorący argumenty widoku*/
	public PanelAudiogramuBekesyego(Context context, AttributeSet attrs) {
		super(context, attrs);
		grafika = new Grafika(context);
		audiogram = new AudiogramBekesyego();
		audiogram.ustalMaxRozmiarCzcionki(18*context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**Rysuje audiogram*/
	@Override
	protected void onDraw(Canvas canvas) {
		grafika.ustalPlotno(canvas);
		audiogram.rysuj(grafika);
	}

	/**Ustala wymiary płótna audiogramu na podstawie wymiarów widoku*/
	@Override
	protected void onSizeChanged(int szerokosc, int wysokosc, int poprzSzerokosc, int poprzWysokosc) {
		super.onSizeChanged(szerokosc, wysokosc, poprzSzerokosc, poprzWysokosc);
		audiogram.ustalRozmiar(szerokosc, wysokosc);
	}
}
