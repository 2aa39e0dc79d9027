/*
 * Inflates a test layout holding three scrim containers, one frame, one linear and one relative,
 * and lays each out at 100 by 200. Every draw goes to a canvas that records rectangles painted in
 * the scrim colour. With no insets nothing is recorded. After top 24 and bottom 48 insets, bands
 * appear at rows 0 to 24 and 152 to 200, since 200 - 48 = 152, and nothing is painted between
 * them.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    /**
     * drawRect calls are matched against this exact colour, so the layout's scrim paint has to use
     * it.
     */
    private static final int SCRIM = 0x80FF0000;

    /** Keeps the rectangles painted in the scrim colour. */
    private static class ScrimCanvas extends Canvas {
        /**
         * Stores copies, so a caller that reuses its Rect cannot change what was recorded.
         */
        final List<Rect> strips = new ArrayList<>();

        ScrimCanvas() {
            // The bitmap has the same size as the laid-out view, 100 by 200.
            super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            if (paint.getColor() == SCRIM) {
                strips.add(new Rect(rect));
            }
            // Still draws, so the recording does not change the output.
            super.drawRect(rect, paint);
        }
    }

    @Test
    public void inflatedLayoutsPaintTheScrimOverTheInsetsOnly() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.scrim_insets_test_layout, null);
        for (int id : new int[] {R.id.scrim_frame, R.id.scrim_linear, R.id.scrim_relative}) {
            View view = root.findViewById(id);
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 200);

            ScrimCanvas before = new ScrimCanvas();
            view.draw(before);
            // Before any insets arrive, nothing is painted in the scrim colour.
            assertTrue("no insets yet, no scrim", before.strips.isEmpty());

            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
            // Applying insets must turn drawing on for the container.
            assertFalse(view.willNotDraw());
            ScrimCanvas after = new ScrimCanvas();
            view.draw(after);
            assertTrue(after.strips.contains(new Rect(0, 0, 100, 24)));
            assertTrue(after.strips.contains(new Rect(0, 152, 100, 200)));
            // Every recorded strip must be empty or lie inside one of the two inset bands.
            for (Rect strip : after.strips) {
                assertTrue("strip " + strip + " outside the insets",
                        strip.isEmpty() || strip.bottom <= 24 || strip.top >= 152);
            }
            // Exactly four strips: the two bands checked above, plus two more that the loop has
            // already held to the same rule.
            assertEquals(4, after.strips.size());
        }
    }
}
