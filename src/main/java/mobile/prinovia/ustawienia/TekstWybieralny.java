/*
 * A TextView that behaves like a tappable link. Pressing it underlines the text and paints the
 * theme's pressed highlight, and releasing restores both. A click fires only if the finger lifts
 * inside the view.
 */
package mobile.prinovia.ustawienia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.TextView;

public class TekstWybieralny extends TextView {
	protected int kolorTla;
	protected int kolorPodswietlenia;
	
	public TekstWybieralny(Context context) {
		super(context);
		
		ustalKolory();
	}

	public TekstWybieralny(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ustalKolory();
	}

	public TekstWybieralny(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		ustalKolory();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void ustalKolory() {
		// The background falls back to white when the theme defines no colorBackground.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(
			    new int[] { android.R.attr.colorBackground });
		kolorTla = a.getColor(0, Color.WHITE);
		a.recycle();
		
		kolorPodswietlenia = Color.LTGRAY;
		
		// colorPressedHighlight exists from API 14; older versions keep light gray.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorPressedHighlight });
			kolorPodswietlenia = a.getColor(0, kolorPodswietlenia);
			a.recycle();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			setBackgroundColor(kolorPodswietlenia);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setPaintFlags(getPaintFlags() &~Paint.UNDERLINE_TEXT_FLAG);
			setBackgroundColor(kolorTla);
			
			//jeśli pozycja puszczenia palca jest wewnątrz obszaru to uruchom
			
			if (event.getAction() == MotionEvent.ACTION_UP && 0 < event.getX() && event.getX() < getWidth() && 0 < event.getY() && event.getY() < getHeight()) {
				playSoundEffect(SoundEffectConstants.CLICK);
				performClick();
			}
		}

		// Consuming every event, including DOWN, is what makes the view receive the later UP or
		// CANCEL.
		return true;
	}
}
