/*
 * Tests the symbol search screen on its own and when opened from the edit screen: what a search
 * lists, what a tap adds or refuses, and the toasts for empty input, duplicates and no match.
 * search types a term, clicks the search button, waits until no dialog is showing and returns the
 * visible rows as symbol-and-name pairs. tap clicks a row by position. After a tap, the edit
 * screen only gets the result when the test passes it back by hand.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrilix.yourstock.edit.StockEditActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quotes.SymbolSearchTask;
import stub.StubServer;
import util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StockSearchActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    static String search(StockSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(text);
        search.findViewById(R.id.btnSearch).performClick();
        // The wait ends once no dialog was ever shown or the latest one has closed, so even a
        // search that shows no dialog idles at least one 100 ms round.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ListView list = search.findViewById(R.id.lvResults);
        String s = "";
        // Only rows with a child view are read, each as symbol, space, name and a semicolon; two
        // rows give "A NameA;B NameB;" and no rows give an empty string.
        for (int i = 0; i < list.getChildCount(); i++)
            s += MainLargeActivityTest.text(list.getChildAt(i), R.id.tvStockNumber) + " "
                    + MainLargeActivityTest.text(list.getChildAt(i), R.id.tvStockName) + ";";
        return s;
    }

    static void tap(StockSearchActivity search, int row) {
        ListView list = search.findViewById(R.id.lvResults);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** A found stock is added at the top of the edit list. */
    @Test
    public void searchAddsTappedStockAtTop() {
        ActivityController<StockEditActivity> edit = StockEditActivityTest.edit();
        ActivityController<StockSearchActivity> c =
                StockEditActivityTest.open(edit.get(), R.id.addButton, StockSearchActivity.class);
        // The edit screen is paused while search is in front and resumed after it receives the
        // result.
        edit.pause();
        StockSearchActivity search = c.get();
        assertEquals("KO The Coca-Cola Company;", search(search, "coca"));
        tap(search, 0);
        assertEquals("KO added", ShadowToast.getTextOfLatestToast());
        // The tapped stock is reported with AppConfig.RESULT_STOCK_ADDED and the search screen
        // finishes.
        assertEquals(AppConfig.RESULT_STOCK_ADDED, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
        shadowOf(edit.get()).receiveResult(search.getIntent(), AppConfig.RESULT_STOCK_ADDED, null);
        edit.resume();
        // The count goes from 4/50 to 5/50, with the new symbol placed before the four earlier
        // rows.
        assertTrue(StockEditActivityTest.rows(edit.get()).startsWith("5/50 NYQ: KO NMS: AAPL NMS: MSFT"));
    }

    /**
     * Empty input, strict exchange filter, a symbol already listed, no match, "&" in
     * the term, a result without a quote type.
     */
    @Test
    public void searchRulesEmptyFilteredExistingAndMissing() {
        StockSearchActivity search = Robolectric.buildActivity(StockSearchActivity.class,
                new Intent().putExtra("page", "1")).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("  ");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Please enter a name or symbol", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("IXIC NASDAQ Composite;", search(search, "composite"));
        // The ampersand in the term still yields the expected single row.
        assertEquals("GSPC S&P 500;", search(search, "S&P"));
        Bundle found = new Bundle();
        // parseResults is called directly on a quote that has only exchange and symbol; the first
        // result's symbol is expected in the Bundle under the key 0_t.
        new SymbolSearchTask(null, "", true).parseResults("{\"quotes\":[{\"exchange\":\"NMS\",\"symbol\":\"AAPL\"}]}", found);
        assertEquals("AAPL", found.getString("0_t"));
        assertEquals("IBM International Business Machines Corporation;", search(search, "business machines"));
        tap(search, 0);
        // A symbol already in the edit list is refused with a toast, and the screen stays open.
        assertEquals("IBM is already in the list", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        // A term with no match leaves the list empty and shows a toast.
        assertEquals("", search(search, "zzz"));
        assertEquals("Cannot find the symbol", ShadowToast.getTextOfLatestToast());
    }
}
