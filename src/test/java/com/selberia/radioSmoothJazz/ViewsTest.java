/*
 * Checks with Robolectric that three scrim layouts paint their scrim color only over the inset
 * strips, and that a ScrollingTextView still reports focus after focus-loss callbacks. The draw
 * helper builds each layout by reflection, sizes it to 100 by 200, applies fixed insets and
 * renders it to a bitmap that the tests sample pixel by pixel.
 */
package com.selberia.radioSmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets Robolectric rasterize the canvas, so getPixel returns the colors
 * actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The layout, laid out at 100 x 200 with insets left 5, top 10, right 0, bottom 20, drawn. */
    private Bitmap draw(AttributeSet attributes, Class<? extends ViewGroup> type) throws Exception {
        ViewGroup layout = type.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(app, attributes);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Rect insets = new Rect(5, 10, 0, 20);
        // Each type needs its own cast to reach fitSystemWindows, and any other ViewGroup falls to
        // the last branch, where the cast throws ClassCastException.
        if (layout instanceof ScrimInsetsFrameLayout) {
            ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        } else if (layout instanceof ScrimInsetsLinearLayout) {
            ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        } else {
            ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsDrawTheScrimOverTheInsetsOnly() throws Exception {
        for (Class<? extends ViewGroup> type : java.util.List.of(ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            Bitmap scrim = draw(Robolectric.buildAttributeSet().addAttribute(R.attr.scrim, "#FF0000").build(), type);
            // The insets cover rows 0 to 9 at the top, columns 0 to 4 at the left and rows 180 to
            // 199 at the bottom, so these points sit on the edges of each strip.
            for (int[] inside : new int[][]{{50, 0}, {50, 9}, {0, 100}, {4, 100}, {50, 180}, {99, 199}}) {
                assertEquals(type.getSimpleName(), Color.RED, scrim.getPixel(inside[0], inside[1]));
            }
            // Each point lies one pixel past a strip's inner edge, and (99, 100) checks that a
            // right inset of 0 paints no strip.
            for (int[] outside : new int[][]{{50, 10}, {5, 100}, {99, 100}, {50, 179}}) {
                assertEquals(type.getSimpleName(), Color.TRANSPARENT, scrim.getPixel(outside[0], outside[1]));
            }
            // With no scrim attribute, the whole bitmap must match a new, fully transparent one.
            Bitmap none = draw(Robolectric.buildAttributeSet().build(), type);
            assertTrue(none.sameAs(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterAFocusLoss() {
        ScrollingTextView view = new ScrollingTextView(app);
        // Loss of view focus and then window focus must both leave the view reporting itself
        // focused.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
