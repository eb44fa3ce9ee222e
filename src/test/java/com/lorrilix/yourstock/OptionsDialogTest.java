/*
 * Drives the options dialog from the large main screen and checks that its choices reach other
 * screens: the website and search screens are expected to share one background color and the edit
 * screen to show one position header. find, menu and background are static helpers, and find and
 * menu are reused by other tests in the package.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorrilix.yourstock.edit.StockEditActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before any test of the class, ahead of the screens that load their data while
        // the looper is idled.
        StubServer.start();
    }

    static ArrayList<View> find(Activity a, int string) {
        ArrayList<View> views = new ArrayList<>();
        // Collects every view under the decor view whose text matches the string resource; with no
        // match the list is empty, so a caller's get(0) throws IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(string), View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    static void menu(MainLargeActivity main, int item) {
        find(main, R.string.main_menu).get(0).performClick();
        // The popup is reached through Robolectric's latest-popup record and its listener is
        // called directly with the item found by id, so no menu row is clicked; an unknown id
        // hands null to the listener.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static int background(Activity a) {
        // Reads the background color of the first child under android.R.id.content; it throws
        // ClassCastException when that background is not a ColorDrawable.
        return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    /** Dark theme and edit positions are kept and used by the screens. */
    @Test
    public void optionsDarkThemeAndPositionsUsedByScreens() {
        MainLargeActivity main = MainLargeActivityTest.launch();
        menu(main, R.id.mOptions);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = options.getListView();
        // Clicks list positions 0 and 1, with ids equal to positions, before the positive button
        // confirms the choice.
        for (int i = 0; i < 2; i++) items.performItemClick(items.getChildAt(i), i, i);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        menu(main, R.id.website);
        // The website screen is built from the intent main started for a result after the menu
        // choice.
        Activity site = Robolectric.buildActivity(StockWebSiteActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(0xFF121212, background(site));
        StockEditActivity edit = StockEditActivityTest.open(main, R.id.btn_main_edit, StockEditActivity.class).get();
        // Exactly one view with the position header text is expected on the edit screen.
        assertEquals(1, find(edit, R.string.edit_position_header).size());
        Activity search = StockEditActivityTest.open(edit, R.id.addButton, StockSearchActivity.class).get();
        assertEquals(0xFF121212, background(search));
    }
}
