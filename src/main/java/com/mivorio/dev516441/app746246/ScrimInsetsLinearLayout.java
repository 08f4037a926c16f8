/*
 * LinearLayout that records the system window insets passed to fitSystemWindows and, after its
 * usual drawing, paints a scrim drawable over the top, bottom, left and right inset strips. The
 * drawable comes from the insetForeground attribute and acts as a drawable callback target only
 * while the view is attached.
 */
package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout that draws a scrim Drawable over the insets taken by the system windows.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	public static interface InsetsCallback {
	}

	private Drawable scrim;
	private Rect insets;
	private Rect tempBounds = new Rect();

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs, defStyle);
	}

	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Uses the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute applies
		// to this layout.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
			return;

		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays switched off until fitSystemWindows gets insets and finds a scrim to draw.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width  = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Cancels the scroll translation, so the strips cover the window edges and not the
			// scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Side strips run between the top and bottom strips; example with height 1920, top 63,
			// bottom 126 and left 48: (0,63,48,1794).
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stores a copy, skips super so the insets become no padding, and returns true to consume
		// them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback lets the scrim request redraws of this view; it is cleared again when the
		// view is detached.
		if (scrim != null)
			scrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null)
			scrim.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
