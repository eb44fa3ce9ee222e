/*
 * Wraps an AlertDialog with two check boxes that are read from StockDataStore when it is built and
 * written back on each toggle. OK only closes the dialog, since changes are already saved. The
 * screens pick up the new values the next time they read the store.
 */
package dialogs;

import util.AppConfig;
import util.StockDataStore;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorrilix.yourstock.R;

/**
 * The settings the screens read: dark theme (else light) and the edit list with positions (else
 * the simple edit list). A change is saved when its box is ticked or cleared.
 */
public class OptionsDialog {

    /** Any layout mode other than LAYOUT_SIMPLE selects the edit layout with positions. */
    private static final int LAYOUT_WITH_POSITION = AppConfig.LAYOUT_SIMPLE + 1;

    private final AlertDialog dialog;

    public OptionsDialog(Activity activity, StockDataStore store, int titleId) {
        String[] items = {
                activity.getString(R.string.adapter_option_dark_theme),
                activity.getString(R.string.adapter_option_edit_positions)
        };
        // Each box starts from the stored value: dark theme when it equals THEME_DARK, positions
        // when the layout mode is anything but LAYOUT_SIMPLE.
        boolean[] checked = {
                store.getThemeMode() == AppConfig.THEME_DARK,
                store.getLayoutMode() != AppConfig.LAYOUT_SIMPLE
        };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> {
                    // Index 0 is the theme box and every other index is the layout box. Each tick
                    // is saved at once.
                    if (which == 0)
                        store.setThemeMode(isChecked ? AppConfig.THEME_DARK : AppConfig.themeLight);
                    else
                        store.setLayoutMode(isChecked ? LAYOUT_WITH_POSITION : AppConfig.LAYOUT_SIMPLE);
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
