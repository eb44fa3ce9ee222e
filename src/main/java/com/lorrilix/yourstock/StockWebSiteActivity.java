/*
 * Offers buttons for several financial news and exchange sites and opens the chosen one. onClick
 * maps the pressed button's id to a URL string resource and a display name. openSite then either
 * starts YWebViewActivity with those values as extras or sends a browsable VIEW intent to an
 * external browser, depending on AppConfig.USE_INTERNAL_WEB_VIEW. When ads are enabled, an
 * AdManager is created in onCreate and follows the activity's pause, resume and destroy.
 */
package com.lorrilix.yourstock;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;
import ads.AdManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

public class StockWebSiteActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

	private int themeMode;
	private StockDataStore settings;
	
	// Ads
	private AdManager adManager;
	private boolean adsEnabled = AppConfig.ADS_ENABLED;

	/**
	 * All seven buttons share this activity as their listener; onClick tells them apart by id.
	 */
	private void bindSiteButtons() {
		// Sites
		Button btn = (Button) findViewById(R.id.btnNYSE);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnNASDAQ);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnCNBC);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnGoogleFinance);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnReuters);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnCNNMoney);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnYahoo);
		btn.setOnClickListener(this);
	}

	public String getResourceString(int id) {
		return getString(id);
	}

	/**
	 * Internal mode passes the URL, the company name, the JavaScript flag and fixed flags as
	 * extras. External mode sets a selector that matches a plain http browsable VIEW, so Android
	 * resolves the target from the selector, a browser, rather than from the URL itself.
	 */
	private void openSite(String url, String company, boolean isJavaScript) {
		if (AppConfig.USE_INTERNAL_WEB_VIEW) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			bundle.putString("url", url);
			bundle.putString("company", company);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", isJavaScript);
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
				
				// Any exception from starting the activity, such as no matching browser, is
				// caught, and nothing is shown.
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
	public void onClick(View v) {
		String url = "";
		String company = "";
		// JavaScript stays on for every site except Reuters.
		boolean isJavaScript = true;
		if (v.getId() == R.id.btnNYSE)	{
			url = getResourceString(R.string.nyse_url);
			company = "New York Stock Exchange";
		} else if (v.getId() == R.id.btnNASDAQ) {
			url = getResourceString(R.string.nasdaq_url);
			company = "Nasdaq, Inc";
		} else if (v.getId() == R.id.btnCNBC) {
			url = getResourceString(R.string.cnbc_url);
			company = "CNBC";
		} else if (v.getId() == R.id.btnGoogleFinance) {
			url = getResourceString(R.string.google_url);
			company = "Google";
		} else if (v.getId() == R.id.btnReuters) {
			url = getResourceString(R.string.reuters_url);
			company = "Reuters";
			isJavaScript = false;
		} else if (v.getId() == R.id.btnCNNMoney) {
			url = getResourceString(R.string.cnn_money_url);
			company = "CNN Money";
		} else if (v.getId() == R.id.btnYahoo) {
			url = getResourceString(R.string.yahoo_finance_url);
			company = "Yahoo";
		}
		
		// Open web site
		openSite(url, company, isJavaScript);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new StockDataStore(this);
		themeMode = settings.getThemeMode();

		if (themeMode == AppConfig.THEME_DARK) {
			setContentView(R.layout.activity_stock_web_site_dark);
		} else {
			setContentView(R.layout.activity_stock_web_site);
		}

		// Initialize title icon
		ActivityHelper.setTitleIcon(this, R.id.ivName);
		
		// Sites
		bindSiteButtons();

		// Ads
		if (adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}
	}

	@Override
	public void onPause() {
		// adManager exists only when ads are enabled, so it is null-checked. It is paused before
		// the superclass call here, resumed after it in onResume, and destroyed before
		// super.onDestroy.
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
	}
}
