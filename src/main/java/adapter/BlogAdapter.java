package adapter;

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
 * Blog title rows. BlogActivity keeps one layout for both themes, so the rows take their own
 * background and text colour from the theme mode.
 */
public class BlogAdapter extends SimpleAdapter {

    private final int[] ids;
    private final boolean dark;

    public BlogAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                       String[] from, int[] to, int themeMode) {
        super(context, data, resource, from, to);
        ids = to;
        dark = themeMode == AppConfig.THEME_DARK;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        for (int id : ids) {
            View v = view.findViewById(id);
            if (v instanceof TextView)
                ((TextView) v).setTextColor(dark ? Color.WHITE : Color.BLACK);
        }
        return view;
    }
}
