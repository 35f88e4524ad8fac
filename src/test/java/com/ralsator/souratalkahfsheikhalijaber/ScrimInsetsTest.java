/*
 * Draws each of the two scrim layouts to a bitmap, before and after system window insets, and
 * samples pixels. Each layout holds a 100 x 100 blue child and sits inside a 100 x 100
 * FrameLayout. Before insets, the places that later become bands are blue. After insets of left 5,
 * top 10, right 15 and bottom 20, those bands are red, the insetForeground colour from the
 * attribute set, and the inner rectangle stays blue. NATIVE graphics mode makes Robolectric
 * rasterize real pixels, so getPixel reads what was drawn.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Both scrim layouts paint insetForeground over the inset bands they are given, over their children. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void scrimCoversInsetBandsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs)};
        for (ViewGroup scrim : layouts) {
            View child = new View(scrim.getContext());
            child.setBackgroundColor(Color.BLUE);
            scrim.addView(child, new ViewGroup.LayoutParams(100, 100));
            FrameLayout parent = new FrameLayout(scrim.getContext());
            parent.addView(scrim, new FrameLayout.LayoutParams(100, 100));

            Bitmap plain = draw(parent);
            // (50, 5) falls in the later top band and (2, 50) in the left band; blue here shows
            // the red below comes from the insets, not the layout alone.
            assertEquals(Color.BLUE, plain.getPixel(50, 5));
            assertEquals(Color.BLUE, plain.getPixel(2, 50));

            // The system hands insets down through dispatchApplyWindowInsets, which calls fitSystemWindows.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
            Bitmap drawn = draw(parent);
            String name = scrim.getClass().getSimpleName();
            // Insets.of takes left, top, right, bottom, so the uncovered area is x 5 to 84 and y
            // 10 to 79. Bands are then x < 5, x >= 85, y < 10 and y >= 80: (50, 85) lies in the
            // bottom band, (90, 50) in the right band, and (84, 79) is the last inside pixel.
            assertEquals(name + " top", Color.RED, drawn.getPixel(50, 5));
            assertEquals(name + " bottom", Color.RED, drawn.getPixel(50, 85));
            assertEquals(name + " left", Color.RED, drawn.getPixel(2, 50));
            assertEquals(name + " right", Color.RED, drawn.getPixel(90, 50));
            assertEquals(name + " inside", Color.BLUE, drawn.getPixel(50, 50));
            assertEquals(name + " inside edge", Color.BLUE, drawn.getPixel(84, 79));
        }
    }

    /**
     * Each call measures and lays out again at exactly 100 x 100, so a redraw after the insets
     * reflects them.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
