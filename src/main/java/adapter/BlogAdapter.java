/*
 * Shows SearchResultAdapter rows with the background forced to black in the dark theme and to
 * white otherwise, on every getView call.
 */
package adapter;

import util.AppConfig;

import searchlist.SearchResultAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Blog title rows. BlogActivity keeps one layout for both themes, so the rows take their own
 * background, besides the text colour, from the theme mode.
 */
public class BlogAdapter extends SearchResultAdapter {

    private final boolean dark;

    public BlogAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                       String[] from, int[] to, int themeMode) {
        super(context, data, resource, from, to, themeMode);
        // Fixed at construction, so a theme change needs a new adapter.
        dark = themeMode == AppConfig.THEME_DARK;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every call, recycled views included, so a reused row never keeps the other
        // theme's background.
        view.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        return view;
    }
}
