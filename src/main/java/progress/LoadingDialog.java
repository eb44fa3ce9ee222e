/*
 * Wraps a bare progress spinner in an AlertDialog. The constructor builds the spinner with 24 dp
 * of padding, and the caller decides when to show and dismiss it.
 */
package progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * A spinner shown while a search runs; the caller shows and dismisses it.
 */
public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        ProgressBar spinner = new ProgressBar(activity);
        // Converts 24 dp to pixels: at density 2.0 this is 48 px per side, and the cast drops any
        // fraction (density 1.5 gives 36).
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        spinner.setPadding(pad, pad, pad, pad);
        setView(spinner);
    }
}
