/*
 * Draws a horizontal progress bar: the whole view is filled with the background colour, then a
 * rectangle from the left edge covers the fraction postep/max of the width. Each setter calls
 * invalidate so the change is redrawn. The bar colour starts from the theme attribute colorAccent.
 */
package mobile.prinovia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class WskaznikPostepu extends View {
	public WskaznikPostepu(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		paint.setStyle(Paint.Style.FILL);
		
		// Call the context.obtainStyledAttributes in a different way in a case when colorAccent 
		// was defined at theme level (where we usually define it) and not as a color resource.
		TypedValue typedValue = new TypedValue();
		TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent } );
		// If the attribute does not resolve, getColor returns the default 0, which is fully
		// transparent.
		kolorPaska = a.getColor(0, 0);
		a.recycle();
	}
	
	public int kolorTla = 0xFFCCCCCC;
	public int kolorPaska = 0xFF0000FF;
	public float max = 100;
	public float postep = 0;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public void ustalKolorTla(int kolorTla) { this.kolorTla = kolorTla; invalidate(); }
    public void ustalKolorPaska(int kolorPaska) { this.kolorPaska = kolorPaska; invalidate(); }
	public void ustalMax(float max) { this.max = max; invalidate(); }
	public void ustalPostep(float postep) { this.postep = postep; 
	invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawARGB(((kolorTla >> 24) & 0xFF), ((kolorTla >> 16) & 0xFF), ((kolorTla >> 8) & 0xFF), ((kolorTla >> 0) & 0xFF));
		paint.setColor(kolorPaska);
		// Example: width 200, postep 25, max 100 gives a bar 50 pixels wide.
		canvas.drawRect(0, 0, getWidth() * postep / max, getHeight(), paint);
		super.onDraw(canvas);
	}
}
