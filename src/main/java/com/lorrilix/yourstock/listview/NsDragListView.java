/*
 * Lets the user reorder the rows of a list backed by an ArrayAdapter by dragging a row's handle. A
 * touch-down on the right part of a row that holds an image_view child copies the row into a
 * bitmap and floats it in a separate window overlay. onTouchEvent then feeds moves to moveDrag,
 * which makes the overlay follow the finger, tracks the row under it and auto-scrolls near the
 * list's edges. On release the overlay is removed, and dropAt moves the adapter item from the
 * touched position to the final one. downPosition, dragPosition and the offsets are shared between
 * these steps and are set on each touch-down.
 */
package com.lorrilix.yourstock.listview;

import util.ScreenInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrilix.yourstock.R;

public class NsDragListView extends ListView {
    /**
     * A touch must start right of this x, in pixels, to begin a drag.
     */
    private int dragThresholdX;
    private int upperScrollBound;
    private int lowerScrollBound;
    /**
     * Pixels per move step; a positive value shifts the dragged row down and a negative one shifts
     * it up.
     */
    private int scrollSpeed;
    /**
     * Adapter position of the row touched at the start; dropAt moves the item from here.
     */
    private int downPosition;

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private ImageView dragView;

    private int dragPosition;                // which item is being dragged
    private int itemOffsetY;                 // distance from top of dragged item
    private int screenOffsetY;               // distance from top of screen

    public NsDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // drag only starts from the right quarter of the screen
        ScreenInfo screen = new ScreenInfo(context);
        // Division runs first, e.g. a 1080 px wide screen gives 1080 / 4 * 3 = 810, so a drag
        // starts only for x above 810.
        dragThresholdX = screen.width / 4 * 3;
    }

    private void beginDrag(Bitmap bmp, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        dragParams = params;
        params.gravity = Gravity.TOP;
        params.x = 0;
        // itemOffsetY and screenOffsetY must be set before this call; together they place the
        // overlay's top at the touched row's top in screen coordinates.
        params.y = (y - itemOffsetY) + screenOffsetY;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes neither focus nor touches, so every event keeps reaching this list,
        // which moves the overlay itself.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.windowAnimations = 0;

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bmp);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(imageView, dragParams);
        dragView = imageView;
    }

    public void autoScroll(int y) {
        // scroll speed grows with the distance past the bounds
        if (y < upperScrollBound) {
            // The bounds are a third and two thirds of the list height; for a 900 px list they are
            // 300 and 600, so y = 250 gives (300 - 250) / 10 + 1 = 6 and y = 700 gives -(101) / 10
            // = -10.
            scrollSpeed = (upperScrollBound - y) / 10 + 1;
        } else if (y > lowerScrollBound) {
            // Just past the lower bound the speed truncates to zero, e.g. y = 605 gives -(6) / 10
            // = 0.
            scrollSpeed = -(y - lowerScrollBound + 1) / 10;
        } else {
            scrollSpeed = 0;
        }

        // Shifting the dragged row by the speed through setSelectionFromTop scrolls the list;
        // nothing happens when that row is not among the visible children.
        View child = getChildAt(dragPosition - getFirstVisiblePosition());
        if (child != null) {
            setSelectionFromTop(dragPosition, child.getTop() + scrollSpeed);
        }
    }

    public void moveDrag(int y) {
        int rowTop = y - itemOffsetY;
        // The overlay moves, dimmed to half opacity, only while the row top it would show, y -
        // itemOffsetY, stays at or below the list's top.
        if (dragView != null && rowTop >= 0) {
            dragParams.alpha = 0.5f;
            dragParams.y = (y - itemOffsetY) + screenOffsetY;
            windowManager.updateViewLayout(dragView, dragParams);
        }

        // x = 0 probes the list's left edge; a y that hits no row keeps the previous target.
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;
        }

        autoScroll(y);
    }

    public void dropAt(int y) {
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            dragPosition = tempPosition;
        }

        View topChild = getChildAt(0); // needs offset from 0 index
        // A drop above the first visible row goes to the start of the adapter, and one below the
        // last visible row goes to its end.
        if (y < topChild.getTop()) {
            dragPosition = 0;
        } else if (y > getChildAt(getChildCount()-1).getBottom()) { // needs offset from 0 index
            dragPosition = getAdapter().getCount() - 1;
        }

        // The item is removed before it is inserted, so the target index counts the shortened
        // list; with A, B, C, D, dragging B (1) to 3 gives A, C, D and then A, C, D, B.
        if (dragPosition < getAdapter().getCount()) {
            ArrayAdapter adapter = (ArrayAdapter) getAdapter();
            Object item = adapter.getItem(downPosition);
            adapter.remove(item);
            adapter.insert(item, dragPosition);
        }
    }

    /**
     * The null check lets this run again after the overlay is gone, as when a cancel follows an
     * up.
     */
    public void removeDragView() {
        if (dragView != null) {
            windowManager.removeView(dragView);
            dragView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A down outside any row leaves both positions INVALID_POSITION, which keeps
            // onTouchEvent out of drag handling.
            dragPosition = pointToPosition(x, y);
            downPosition = dragPosition;

            if (dragPosition == INVALID_POSITION) {
                return super.onInterceptTouchEvent(ev);
            }

            ViewGroup item = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());

            itemOffsetY = y - item.getTop();    // distance from top of item
            // The gap between raw and local y is the list's offset on screen, used to turn list
            // coordinates into overlay coordinates.
            screenOffsetY = (int) (ev.getRawY() - y);

            View dragHandle = item.findViewById(R.id.image_view);

            // Only rows that contain the image_view handle, touched right of the threshold, start
            // a drag.
            if (dragHandle != null && x > dragThresholdX) {

                // prepare for drag movement
                upperScrollBound = getHeight() / 3;
                lowerScrollBound = getHeight() * 2 / 3;

                item.setDrawingCacheEnabled(true);
                // copy of the drawing cache
                Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                beginDrag(bitmap, y);
            }
        }

        // The result always comes from ListView, whether or not a drag began.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While the overlay exists, the list consumes move and up events itself. On up, the
        // overlay is removed before the drop is handled; on cancel, it is removed with no drop.
        if (dragView != null && dragPosition != INVALID_POSITION) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    int y = (int) ev.getY();
                    removeDragView();
                    dropAt(y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveDrag((int) ev.getY());
                    break;

                case MotionEvent.ACTION_CANCEL:
                    removeDragView();
                    break;
            }

            // Consuming the event keeps ListView's own scrolling and click handling out of the
            // drag.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
