/*
 * Exercises the stock edit screen, opened either from the large main screen or directly for page
 * "1": reordering through ItemMoveCallback, checked deletion behind a confirm dialog, the 50-stock
 * limit, and the result code on Back. open clicks a button and builds the activity that the click
 * started for a result. rows renders the count label plus each visible row's key into one string.
 * The first test also passes the result back to main by hand and waits for it to reload.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.edit.StockEditAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import touch.ItemMoveCallback;
import util.StockDataStore;

@RunWith(RobolectricTestRunner.class)
public class StockEditActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        // getNextStartedActivityForResult consumes the recorded intent and returns null when the
        // click started nothing, which makes this throw NullPointerException; the controller is
        // returned so callers can pause, resume or recreate it.
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivityForResult().intent).setup();
    }

    static ActivityController<StockEditActivity> edit() {
        // Opens the edit screen straight on page "1", with no main screen to receive its result.
        return Robolectric.buildActivity(StockEditActivity.class, new Intent().putExtra("page", "1")).setup();
    }

    static String rows(Activity edit) {
        RecyclerView list = edit.findViewById(R.id.recycler);
        // Idling first lets pending adapter changes and layout run, so the children read below
        // match the data.
        shadowOf(Looper.getMainLooper()).idle();
        String s = MainLargeActivityTest.text(edit.getWindow().getDecorView(), R.id.count_stock);
        for (int i = 0; i < list.getChildCount(); i++)
            s += " " + MainLargeActivityTest.text(list.getChildAt(i), R.id.stock_key);
        return s;
    }

    /** Drag, check and delete, rotate, Back returns changed and the main screen reloads. */
    @Test
    public void editReordersDeletesAndMainReloads() {
        MainLargeActivity main = MainLargeActivityTest.launch();
        ActivityController<StockEditActivity> controller = open(main, R.id.btn_main_edit, StockEditActivity.class);
        StockEditActivity edit = controller.get();
        assertEquals("4/50 NMS: AAPL NMS: MSFT NMS: GOOG NYQ: IBM", rows(edit));

        RecyclerView list = edit.findViewById(R.id.recycler);
        // Moves the item at position 0 onto position 2; the later result GOOG AAPL IBM means the
        // first row then holds MSFT, so AAPL was carried down two places.
        new ItemMoveCallback((StockEditAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        // Called only to idle the looper, so the move is laid out before the first child is
        // clicked.
        rows(edit);
        list.getChildAt(0).findViewById(R.id.check_item).performClick();
        edit.findViewById(R.id.deleteButton).performClick();
        // Button -1 is DialogInterface.BUTTON_POSITIVE, which confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        assertEquals("3/50 NMS: GOOG NMS: AAPL NYQ: IBM", rows(edit));

        // Recreating the controller, as on a rotation, must keep the changed state so that Back
        // still reports RESULT_OK.
        edit = controller.recreate().get();
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        // The result is handed to main by hand, which is expected to show its progress bar at once
        // and then reload page one in the new order: GOOG first, AAPL next, and 1/3 as the
        // position.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        View progress = main.findViewById(R.id.pb_main);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        View first = MainLargeActivityTest.page(main, 0);
        assertEquals("GOOG", MainLargeActivityTest.text(first, R.id.tv_page_symbol));
        assertEquals("197.12", MainLargeActivityTest.text(first, R.id.tv_price_value));
        assertEquals("AAPL", MainLargeActivityTest.text(first, R.id.tv_next_symbol));
        assertEquals("1/3", MainLargeActivityTest.text(first, R.id.tvStockId));
    }

    /** Nothing checked, the 50 limit, Back without a change. */
    @Test
    public void deleteNeedsCheckAddStopsAtLimitUnchangedBack() {
        String list = "";
        // Fifty entries, S0 to S49, each ended by @@, fill page "1" to the limit before the screen
        // opens.
        for (int i = 0; i < 50; i++) list += "NMS;S" + i + ";N" + i + ";-;-@@";
        new StockDataStore(RuntimeEnvironment.getApplication()).putStocks("1", list);
        StockEditActivity edit = edit().get();
        edit.findViewById(R.id.deleteButton).performClick();
        assertEquals("Please check the deleted stock items", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        edit.findViewById(R.id.addButton).performClick();
        assertEquals("The list is full. Stocks at most: 50", ShadowToast.getTextOfLatestToast());
        // Nothing is started at the limit, so getNextStartedActivity returns null.
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("50/50", MainLargeActivityTest.text(edit.getWindow().getDecorView(), R.id.count_stock));
        edit.onBackPressed();
        // With no change made, Back reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }
}
