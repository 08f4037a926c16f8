package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView which keeps scrolling contents where the text is wider than the View.
 *
 * This is achieved by making the View think that it is focused so that it is eligible for scrolling.
 */
public class ScrollingTextView extends TextView {

	/**
	 * Creates a ScrollingTextView from code.
	 *
	 * @param context a Context to use
	 */
	public ScrollingTextView(Context context) {
		super(context);
	}

	/**
	 * Constructor that is called when inflating a ScrollingTextView from XML. This is called
	 * when a ScrollingTextView is declared in a layout.
	 *
	 * @param context a Context to use
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor that allows a style to be applied when inflating a ScrollingTextView from
	 * XML. This is called when a ScrollingTextView is declared in a layout
	 * with a style attribute.
	 *
	 * @param context      a Context to use
	 * @param attrs        The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr An attribute in the current theme that contains a
	 *                     reference to a style resource that supplies default values for
	 *                     the view. Can be 0 to not look for defaults.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Pretend that the View is focused so that TextView keeps scrolling its text.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}

	/**
	 * Only passes on gained focus, so losing focus does not stop the scrolling.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if(focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * Only passes on gained window focus, so losing it does not stop the scrolling.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if(hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}
}
