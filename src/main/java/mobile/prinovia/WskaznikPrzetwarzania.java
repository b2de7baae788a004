/*
 * Spinner-style ProgressBar that, on every resize, sets equal left and right padding so its
 * content area is a square as wide as the height inside the vertical padding, centred
 * horizontally.
 */
package mobile.prinovia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WskaznikPrzetwarzania extends ProgressBar {

	public WskaznikPrzetwarzania(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}


	public WskaznikPrzetwarzania(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}


	public WskaznikPrzetwarzania(final Context context) {
		super(context);
	}


	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Example: w 300, h 100 and 10 pixels of top and bottom padding give an inner height of
		// 80, so each side gets (300 - 80) / 2 = 110.
		final int boki = (w - (h - this.getPaddingTop() - this.getPaddingBottom())) / 2;
		this.setPadding(boki, this.getPaddingTop(), boki, this.getPaddingBottom());

		super.onSizeChanged(w, h, oldw, oldh);
	}

}
