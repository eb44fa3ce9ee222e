/*
 * Lists blog titles from a string-array resource and opens the tapped blog's URL. setupBlogList
 * wraps each title in a row map for BlogAdapter. A row click looks up the URL and title at the
 * same position in the blog_list_url and blog_list_title arrays, so those two arrays must keep the
 * same length and order. openBlog then shows the page in YWebViewActivity or an external browser,
 * as AppConfig.USE_INTERNAL_WEB_VIEW sets. When ads are enabled, they follow the activity's
 * lifecycle.
 */
package com.lorrilix.yourstock.blog;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;
import ads.AdManager;
import adapter.BlogAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogActivity extends androidx.appcompat.app.AppCompatActivity {

	private List blogItems;
	private int themeMode;
	private String[] blogTitles;
	private String[] blogUrls;
    private ListView blogList;
    private BlogAdapter blogAdapter;

	// Ads
	private AdManager adManager;
	private boolean adLoaded = false;
	private boolean adsEnabled = AppConfig.ADS_ENABLED;
    private StockDataStore settings;

	/**
	 * Must run after onCreate sets blogTitles and blogList. Each row map has the single key
	 * "tvBlog", which the adapter binds to the R.id.tvBlog view.
	 */
	private void setupBlogList() {
		blogItems = new ArrayList();

		int size = blogTitles.length;
		for (int i = 0; i < size; i++) {
			// Add items
			Map item = new HashMap();

			String title = blogTitles[i];

			// List view columns
			item.put("tvBlog", title);

			blogItems.add(item);
		}

        blogAdapter = new BlogAdapter(
                this, 
				blogItems,
				R.layout.blog_result,
				new String[] { "tvBlog" },
				new int[] { R.id.tvBlog },
				themeMode
		);

		blogList.setAdapter(blogAdapter);
	}

    private void setupItemClick() {
		blogList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						// The position indexes both arrays directly, so each title needs a URL at
						// the same index.
						openBlog(blogUrls[position], blogTitles[position]);
					}
                });
    }

	/**
	 * Internal mode passes the URL, the title as company and JavaScript on. External mode uses an
	 * http browsable selector, so a browser handles the URL, and any launch exception is caught
	 * without a message.
	 */
	private void openBlog(String url, String company) {
		if (AppConfig.USE_INTERNAL_WEB_VIEW) {
			// Internal web view
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			bundle.putString("url", url);
			bundle.putString("company", company);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", true);
			
			intent.putExtras(bundle);
			intent.setClass(this, YWebViewActivity.class);
			startActivity(intent);
		} else {
			try {
				// Use default browser
				Intent selector = new Intent();
				selector.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.fromParts("http","", null));
				
				Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.parse(url));	
				
				intent.setSelector(selector);
				
				startActivity(intent);
			} catch (Exception e) {
				
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Backward to caller page
		setResult(AppConfig.RESULT_BACK);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One layout serves both themes; themeMode only reaches the adapter.
		setContentView(R.layout.activity_blog);
		
		// Initialize title icon
		ActivityHelper.setTitleIcon(this, R.id.ad_title);
		
		adLoaded = false;

        settings = new StockDataStore(this);
		
		// Theme
		themeMode = settings.getThemeMode();

		blogList = (ListView) findViewById(R.id.lvBlog);
		blogTitles = getResources().getStringArray(R.array.blog_list_title);
		blogUrls = getResources().getStringArray(R.array.blog_list_url);
		
		setupBlogList();
		setupItemClick();

        // Ads
        if (adsEnabled) {
        	// Created only when ads are enabled; the lifecycle methods below null-check it for
        	// that reason.
        	adManager = new AdManager(this);
			adManager.load();
        }
	}

    @Override
    public void onPause() {
        if (adsEnabled && adManager != null) adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (adsEnabled && adManager != null) adManager.resume();
    }

    @Override
    public void onDestroy(){
        if (adsEnabled && adManager != null) adManager.destroy();
        super.onDestroy();
        // Empties the row list the adapter was built on.
        if (blogItems != null) blogItems.clear();
    }
}
