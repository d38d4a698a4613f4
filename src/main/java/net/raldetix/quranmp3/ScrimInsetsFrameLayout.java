/*
 * Frame layout that paints the insetForeground drawable over the system window insets it receives,
 * so content can sit under system bars while those bands stay tinted. fitSystemWindows records the
 * insets and turns drawing on, and draw then fills the four edge bands on top of the children.
 */
package net.raldetix.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable statusBarScrim;
	private Rect lastInsets;
	private Rect scrimBounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray a = context
				.obtainStyledAttributes(
						attrs, 
						R.styleable.ScrimInsetsFrameLayout, 
						defStyle,
						0);
		if (a == null)
			return;
		statusBarScrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// No drawing of its own until fitSystemWindows supplies insets and finds a drawable.
		setWillNotDraw(true); 
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (lastInsets != null && statusBarScrim != null) {
			final int sc = canvas.save();
			// Offsetting by the scroll position keeps the bands at the visible edges when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top (status bar)
			scrimBounds.set(0, 0, width, lastInsets.top);
			statusBarScrim.setBounds(scrimBounds);
			statusBarScrim.draw(canvas);
			
			// Bottom
			scrimBounds.set(0, height - lastInsets.bottom, width, height);
			statusBarScrim.setBounds(scrimBounds);
			statusBarScrim.draw(canvas);
			
			// Left
			scrimBounds.set(0, lastInsets.top, lastInsets.left, height
					- lastInsets.bottom);
			// Example: a 1080 by 1920 view with insets top 63 and bottom 126 gets bands from 0 to
			// 63 and from 1794 to 1920 across the full width; the side bands run only from 63 to
			// 1794, so corners are not painted twice, and they have zero width when left and right
			// are 0.
			statusBarScrim.setBounds(scrimBounds);
			statusBarScrim.draw(canvas);
			
			// Right
			scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
					height - lastInsets.bottom);
			statusBarScrim.setBounds(scrimBounds);
			statusBarScrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		
		lastInsets = new Rect(insets);
		setWillNotDraw(statusBarScrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so they are not passed on further.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		// Registering as callback lets the drawable request redraws of this view;
		// onDetachedFromWindow removes it again.
		super.onAttachedToWindow();
		if (statusBarScrim != null)
			statusBarScrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (statusBarScrim != null)
			statusBarScrim.setCallback(null);
	}
	
	public interface FrameInsetsCallback {
	}

	private FrameInsetsCallback insetsCallback;
	public void setOnInsetsCallback(FrameInsetsCallback callback) {
		insetsCallback = callback;
	}
}
