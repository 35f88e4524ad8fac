package com.ralsator.souratalkahfsheikhalijaber;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** What a user does on the screens, shared by the tests. */
final class Screens {
    private Screens() {
    }

    /** The row at that position, after the list has been laid out on a 480 x 800 screen. */
    static View row(RecyclerView recycler, int index) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Long-presses the view and returns the titles of the context menu it opens; a non-null pick
     * must be among them and is then chosen.
     */
    static List<String> longPress(View view, String pick) {
        assertTrue(view.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        if (pick != null) {
            assertTrue("no menu item " + pick + " in " + titles, titles.contains(pick));
            items.performItemClick(null, titles.indexOf(pick), 0);
        }
        return titles;
    }

    /** A touch down and up at the middle of the bar, as a finger taps or drags the thumb there. */
    static void tapMiddle(SeekBar bar) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
