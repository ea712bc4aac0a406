/*
 * LinearLayout that paints a scrim drawable over the inset bands the system reports, on top of its
 * children. The constructors read the scrim from styled attributes and switch drawing off;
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
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e., the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * super.draw runs first so the bands are painted over the children.
     */
    @Override
	public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until fitSystemWindows has supplied insets and the attributes gave a
        // scrim.
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands at the view's visible edges when
            // content scrolls; restoreToCount below undoes it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // A single tempRect serves all four bands, so draw allocates nothing.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Left and right bands span only between top and bottom bands, so corners are painted
            // once; with height 1920, top 63 and bottom 126 they cover y from 63 to 1794.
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
            // As callback this view receives the drawable's redraw requests; it is cleared on
            // detach so the drawable holds no detached view.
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
        // Copied so later changes to the caller's Rect leave the bands unchanged.
        this.insets = new Rect(insets);
        // readAttributes set willNotDraw, which lets the framework skip this draw override, so it
        // is cleared only when there is a scrim to paint.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super.fitSystemWindows is not called, so no padding is applied from the insets.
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
        // Reads the ScrimInsetsFrameLayout styleable, so one scrim attribute serves this layout
        // too; an absent attribute leaves scrim null.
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
     * Only constructors taking an AttributeSet exist, so this view comes from layout inflation.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

}
