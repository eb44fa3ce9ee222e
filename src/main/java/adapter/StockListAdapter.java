/*
 * Extends SimpleAdapter's row binding with colouring. After the base class fills in the texts,
 * getView reads the row's "tvChange" text once and turns it into a sign. That sign sets the colour
 * of the change columns and the arrow image, while "uiChange" picks the row background. The key
 * and id arrays are cut to the same length before they reach SimpleAdapter and are also kept here,
 * so the colouring loop walks exactly the pairs that were bound.
 */
package adapter;

import util.AppConfig;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourstock.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Quote rows: binds from[i] to to[i] for the indexes both arrays have, colours change and percent
 * by the sign of the change, shows imgUpDown by that sign and tints the row by its "uiChange"
 * state ("0" idle, "1" updating, "2" just updated), in the light or dark display mode.
 */
public class StockListAdapter extends SimpleAdapter {

    private final String[] keys;
    private final int[] ids;
    private final boolean dark;

    public StockListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to, int displayMode) {
        // With 5 keys and 4 ids, both arrays become length 4, and the fifth key is neither bound
        // nor coloured.
        super(context, data, resource, copy(from, to.length), copy(to, from.length));
        keys = copy(from, to.length);
        ids = copy(to, from.length);
        dark = displayMode == AppConfig.THEME_DARK;
    }

    /** The first min(length, n) entries of a. */
    private static String[] copy(String[] a, int n) {
        return Arrays.copyOf(a, Math.min(a.length, n));
    }

    private static int[] copy(int[] a, int n) {
        return Arrays.copyOf(a, Math.min(a.length, n));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Map row = (Map) getItem(position);

        // +1 up, -1 down, 0 unchanged or no data ("-")
        int sign = sign((String) row.get("tvChange"));
        int textColor = dark ? Color.WHITE : Color.BLACK;
        int signColor = textColor;
        if (sign > 0)
            signColor = dark ? Color.rgb(0, 200, 0) : Color.rgb(0, 128, 0);
        else if (sign < 0)
            signColor = dark ? Color.rgb(255, 80, 80) : Color.RED;

        // An id missing from the row layout gives null, which fails the instanceof test and is
        // skipped.
        for (int i = 0; i < ids.length; i++) {
            View v = view.findViewById(ids[i]);
            if (v instanceof TextView) {
                boolean signed = "tvChange".equals(keys[i]) || "tvChangePercent".equals(keys[i]);
                ((TextView) v).setTextColor(signed ? signColor : textColor);
            }
        }

        // Layouts without imgUpDown skip the arrow.
        ImageView upDown = view.findViewById(R.id.imgUpDown);
        if (upDown != null) {
            if (sign == 0) {
                upDown.setVisibility(View.INVISIBLE);
            } else {
                upDown.setImageResource(sign > 0 ? android.R.drawable.arrow_up_float
                        : android.R.drawable.arrow_down_float);
                upDown.setVisibility(View.VISIBLE);
            }
        }

        // The background is set in every branch, so a recycled view drops the tint of the row it
        // showed before.
        String state = (String) row.get("uiChange");
        if ("1".equals(state))
            view.setBackgroundColor(dark ? Color.rgb(48, 48, 48) : Color.rgb(230, 230, 230));
        else if ("2".equals(state))
            view.setBackgroundColor(dark ? Color.rgb(56, 56, 0) : Color.rgb(255, 250, 205));
        else
            view.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        return view;
    }

    /**
     * "+1.25" is up, "-0.50" is down; a lone "-", "" or null is no change.
     */
    private static int sign(String change) {
        if (change == null || change.length() < 2)
            return 0;
        if (change.startsWith("-"))
            return -1;
        if (change.startsWith("+"))
            return 1;
        // An unsigned value such as "1.25" falls through to here and counts as no change, so no
        // arrow is shown for it.
        return 0;
    }
}
