/*
 * Robolectric tests of NsDragListView's drag-to-reorder. list() hosts the view in a bare Activity
 * over an ArrayAdapter backed by items. Each row is 50 px high, with text filling the width and a
 * 40 px ImageView with id R.id.image_view on the right. drag() sends down, move and up at one x
 * and then idles the main looper. rows() reads the texts of the laid-out rows from top to bottom,
 * so each test checks both the backing list and what is shown.
 */
package com.lorrilix.yourstock.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilix.yourstock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NsDragListViewTest {

    /**
     * Backs the adapter, so a reorder made by the view shows up here. JUnit makes a new instance
     * for each test, so every test starts from A to E.
     */
    private final ArrayList<String> items = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E"));

    private NsDragListView list() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NsDragListView list = new NsDragListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                // With 50 px rows, y 25 is the middle of row 0, y 75 the middle of row 1 and y 125
                // the middle of row 2.
                row.setLayoutParams(new AbsListView.LayoutParams(-1, 50));
                TextView text = new TextView(getContext());
                text.setText(getItem(position));
                row.addView(text, new LinearLayout.LayoutParams(0, 50, 1));
                ImageView handle = new ImageView(getContext());
                handle.setId(R.id.image_view);
                row.addView(handle, new LinearLayout.LayoutParams(40, 50));
                return row;
            }
        });
        activity.setContentView(list);
        // Runs the pending layout so the rows exist and getWidth and getHeight are set before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void drag(NsDragListView list, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(NsDragListView list) {
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++)
            s += ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText();
        return s;
    }

    /** Dragging row 0 by its handle onto row 2 moves it there. */
    @Test
    public void dragByHandleMovesRow() {
        NsDragListView list = list();
        // x is 10 px from the right edge, on the handle. A is taken at y 25 and dropped at y 125
        // on row 2, so the list becomes B, C, A, D, E.
        drag(list, list.getWidth() - 10, 25, 125);
        assertEquals("[B, C, A, D, E]", items.toString());
        assertEquals("BCADE", rows(list));
    }

    /**
     * A touch left of the right quarter does not drag; a drop below the rows goes
     * last; a cancelled drag removes its overlay and moves nothing.
     */
    @Test
    public void dragOnlyFromRightQuarterDropBelowGoesLastCancelMovesNothing() {
        NsDragListView list = list();
        drag(list, list.getWidth() / 2f, 25, 125);
        assertEquals("ABCDE", rows(list));
        // B, at y 75, is dropped 5 px above the bottom, below every row, so it goes last.
        drag(list, list.getWidth() - 10, 75, list.getHeight() - 5);
        assertEquals("ACDEB", rows(list));
        // The drag adds an overlay view to the window manager. Counting its views shows the
        // overlay appear on ACTION_DOWN and go away on ACTION_CANCEL.
        ShadowWindowManagerImpl windows = Shadow.extract(list.getContext().getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, 25, 0));
        assertEquals(before + 1, windows.getViews().size());
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, list.getWidth() - 10, 125, 0));
        assertEquals(before, windows.getViews().size());
        assertEquals("ACDEB", rows(list));
    }
}
