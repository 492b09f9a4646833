/*
 * Makes a TextView report focus at all times, so marquee scrolling runs without real focus.
 */
package briverel.quran.misharialbaghli;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
	  	return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
		// Focus losses are not passed to TextView, so losing focus does not stop the marquee;
		// gains pass through.
		if (focused) 
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	 
	@Override
	public void onWindowFocusChanged(boolean focused) 
	{
		// Losing window focus is likewise not passed on.
		if (focused) 
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
