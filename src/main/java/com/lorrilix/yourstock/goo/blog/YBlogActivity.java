/*
 * Lists blog post titles from a string-array resource and, when a row is tapped, opens the URL at
 * the same position in a parallel array, either in the in-app web view or in an outside browser
 * depending on configuration. The theme mode is read once from StockDataStore in onCreate; it
 * colors the layout and is passed to the adapter. When ads are enabled, AdManager follows the
 * activity lifecycle.
 */
package com.lorrilix.yourstock.goo.blog;

import util.AppConfig;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import adapter.BlogAdapter;
import util.StockDataStore;
import util.ActivityHelper;
import ads.AdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YBlogActivity extends AppCompatActivity {

    private ListView listView;

    private BlogAdapter adapter;

    private int themeMode;

    private boolean processing = false;

    private StockDataStore themePrefs;

    /**
     * One map per title, each with the single key "tvBlog" that the adapter binds to the row's
     * text view.
     */
    private List blogItems;

    private String[] blogTitles;

    /**
     * Indexed by list position together with blogTitles, so this array must have at least as many
     * entries as the titles.
     */
    private String[] blogUrls;

    private AdManager adManager;

    private boolean adsEnabled = AppConfig.adsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blog);

        ActivityHelper.setupLayout(this, R.id.layout_blog);

        processing = false;

        themePrefs = new StockDataStore(this);
        themeMode = themePrefs.getThemeMode();

        listView = (ListView)findViewById(R.id.list_blog);
        blogTitles = getResources().getStringArray(R.array.blog_title);
        blogUrls = getResources().getStringArray(R.array.blog_url);

        // Must run after listView is looked up, because the dark branch sets its selector and
        // divider.
        applyTheme(themeMode);

        setupAdapter();
        setupClickListener();

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.start();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if (adsEnabled) adManager.resume();
    }

    @Override
    public void onPause(){

        if (adsEnabled) adManager.pause();

        super.onPause();
    }

    @Override
    public void onDestroy(){
        if (adsEnabled) adManager.destroy();

        super.onDestroy();

        // Drops the row maps once the activity is destroyed; the null check covers the case where
        // setupAdapter never ran.
        if(blogItems != null)
            blogItems.clear();
    }

    private void openBlogPost(String url, String company){

        // Same configuration switch as the quote screens: the embedded web view, or an outside
        // browser chosen through an http selector.
        if(AppConfig.embeddedWebView) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("company", company);
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", true);
            extras.putBoolean("buttonLayoutVisibility", true);
            intent.putExtras(extras);

            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        }
        else {
            try {
                // Selector only: its empty http URI limits resolution to browsable http handlers,
                // while actionIntent carries the real URL; a failed launch is ignored.
                Intent httpIntent = new Intent();

                httpIntent.setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent actionIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                actionIntent.setSelector(httpIntent);
                startActivity(actionIntent);
            } catch (Exception ex) {
            }
        }
    }

    private void setupAdapter(){

        blogItems = new ArrayList();

        // Row order follows the title resource, which keeps list position equal to the array index
        // used on click.
        for(String title : blogTitles){
            Map map = new HashMap();
            map.put("tvBlog", title);
            blogItems.add(map);
        }

        // The from/to arrays bind the map key "tvBlog" to R.id.tvBlog inside each blogrow layout,
        // and the theme mode is passed on for row styling.
        adapter = new BlogAdapter(this, blogItems, R.layout.blogrow,
                new String[]{"tvBlog"},
                new int[]{R.id.tvBlog}, themeMode);

        listView.setAdapter(adapter);
    }

    private void setupClickListener(){

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id){

                // The title is passed as the page's "company" label.
                openBlogPost(blogUrls[position], blogTitles[position]);
            }
        });
    }

    public void applyTheme(int mode){

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_blog);
        TextView tv = (TextView)findViewById(R.id.tvHeader);
        // Any mode other than themeLight gets the dark styling.
        if(mode == AppConfig.themeLight){

            layout.setBackgroundColor(Color.WHITE);
            tv.setBackgroundResource(R.color.dark_blue_bg);
            tv.setTextColor(Color.WHITE);
        }
        else{
            layout.setBackgroundColor(Color.BLACK);
            tv.setBackgroundResource(R.color.darker_titlebar);
            tv.setTextColor(Color.WHITE);

            // Only the dark branch changes the selector and divider; the light theme keeps the
            // ListView defaults.
            listView.setSelector(R.drawable.list_transaction_darkmode_selector);
            listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
            listView.setDividerHeight(2);
        }
    }

}
