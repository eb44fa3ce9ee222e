/*
 * Extends SimpleAdapter, which binds each row from its maps, then recolours every TextView the row
 * was bound to for the current theme. The theme is read once at construction, so a theme change
 * needs a new adapter. Each getView colours the row again, which covers recycled rows that were
 * coloured earlier.
 */
package searchlist;

import util.AppConfig;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Search result rows with their text coloured for the light or the dark search layout.
 */
public class SearchResultAdapter extends SimpleAdapter {

    /**
     * The same view ids SimpleAdapter binds into; only these are recoloured.
     */
    private final int[] ids;
    private final boolean dark;

    public SearchResultAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to, int themeMode) {
        super(context, data, resource, from, to);
        ids = to;
        // Any themeMode other than THEME_DARK gives black text.
        dark = themeMode == AppConfig.THEME_DARK;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills its views before they are
        // recoloured.
        View view = super.getView(position, convertView, parent);
        // An id missing from the row, or one bound to a non-text view, is skipped by the
        // instanceof test.
        for (int id : ids) {
            View v = view.findViewById(id);
            if (v instanceof TextView)
                ((TextView) v).setTextColor(dark ? Color.WHITE : Color.BLACK);
        }
        return view;
    }
}
