/*
 * Makes a view grow its padding by the system bar insets, so its content stays clear of the status
 * and navigation bars. setupView records the view's layout padding once, then installs a listener
 * that adds the current insets to that base on every dispatch. Every other method simply calls
 * setupView.
 */
package util;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Screen setup shared by the activities: the view named by viewId takes the system bars' insets
 * as extra padding, so its content is not drawn under the status and navigation bars.
 */
public class ActivityHelper {

    /**
     * viewId must name a view in the activity's current layout; otherwise findViewById returns
     * null and the next line throws.
     */
    public static void setupView(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        // Captured before the listener exists, so each inset pass adds to the layout padding and
        // not to the padding of a previous pass. With a base top of 8 and a 24 px status bar, top
        // stays 32 on every pass.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop();
        final int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Runs again whenever the insets change, for example on rotation, and replaces the
            // previous sum.
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // Returned unconsumed, so child views still receive the same insets.
            return insets;
        });
    }

    /**
     * Same as setupView.
     */
    public static void setupToolbar(Activity activity, int viewId) {
        setupView(activity, viewId);
    }

    public static void setupTitleBar(Activity activity, int viewId) {
        setupView(activity, viewId);
    }

    public static void setTitleIcon(Activity activity, int viewId) {
        setupView(activity, viewId);
    }

    public static void setupActionBar(Activity activity, int viewId) {
        setupView(activity, viewId);
    }

    public static void setupLayout(Activity activity, int viewId) {
        setupView(activity, viewId);
    }

    public static void setupWindow(Activity activity, int viewId) {
        setupView(activity, viewId);
    }
}
