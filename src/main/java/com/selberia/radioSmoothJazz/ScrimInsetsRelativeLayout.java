/*
 * RelativeLayout that paints a scrim drawable over the inset bands the system reports, on top of
 * its children. The constructors read the scrim from styled attributes and switch drawing off;
 * fitSystemWindows then keeps a copy of the insets, switches drawing on when a scrim exists and
 * asks for a redraw. draw paints the children first and then the four bands, and the scrim's
 * drawable callback points at this view only while it is attached to a window.
 */
package com.selberia.radioSmoothJazz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e., the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * super.draw runs first so the bands sit over the children.
     */
    @Override
	public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until fitSystemWindows has supplied insets and a scrim was found.
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // The scroll-offset translation keeps the bands at the view's visible edges when
            // content scrolls; restoreToCount below reverses it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // tempRect is shared by all four bands, so draw allocates nothing.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Left and right bands cover only the height between top and bottom bands, so corners
            // are painted once; with height 1920, top 63 and bottom 126 that is y 63 to 1794.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
	protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As callback this view receives the drawable's redraw requests; clearing it on detach
            // keeps the drawable from holding a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
	protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    @Override
	protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not shift the bands.
        this.insets = new Rect(insets);
        // With willNotDraw set by readAttributes the framework can skip this draw override, so it
        // is cleared only when a scrim exists.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super.fitSystemWindows is not called, so the insets do not become padding.
        return true; // consume the insets
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) { this.insetsCallback = onInsetsCallback; }

    public interface InsetsCallback {
    	
    }
    
    //----------------------------------
    //----- Private data
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    @SuppressWarnings("unused")
    private InsetsCallback insetsCallback;

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same scrim attribute works here;
        // without it scrim stays null.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrim);
        a.recycle();
        setWillNotDraw(true);
    }

    /**
     * Only constructors taking an AttributeSet exist, so this view is built by layout inflation.
     */
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

}
