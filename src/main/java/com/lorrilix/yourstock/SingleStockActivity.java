/*
 * Shows one stock's quote figures and a price-range gauge that places the stock's strike price
 * among six bands derived from its price history. refreshData starts a history task and a quote
 * task side by side, and both post results to StockHandler on the main looper. Quote data fills
 * the figure views and ends the loading state, and history data feeds showPriceRange. Codes 3, 5,
 * 8 and 102 restart both tasks up to a retry limit. The loading flag blocks the back button and
 * the finance menu until a quote arrives or retries run out; menu items open finance pages in
 * YWebViewActivity or an external browser.
 */
package com.lorrilix.yourstock;

import util.ActivityHelper;
import util.AppConfig;

import app.quotes.StockQuoteTask;
import ads.AdManager;
import history.HistoryTask;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SingleStockActivity extends AppCompatActivity {
	private StockHandler handler;
	private AdManager adManager;
	private boolean dataLoaded;
	private String stockNumber;
	private String stockType;
	/**
	 * Comes from the launching intent's "tvStrikePrice" extra; showPriceRange treats -100000 or
	 * less as no usable price.
	 */
	private float strikePrice;
	private String stockName;
	private StockQuoteTask quoteTask;
	/**
	 * Read once when the activity is constructed, so a later change to AppConfig.adsEnabled does
	 * not affect an open screen.
	 */
	private boolean adsEnabled = AppConfig.adsEnabled;
	/**
	 * True from showLoading until hideLoading; while true, back shows a toast and the finance menu
	 * does not open.
	 */
	private boolean loading = false;
	/**
	 * Set in onDestroy and cleared in onResume; StockHandler stops refreshing while it is set.
	 */
	private boolean destroyed = false;
	/**
	 * Counts retry-path messages since onCreate; StockHandler stops refreshing once it reaches 9.
	 */
	private int retryCount = 0;

	/**
	 * Expects the history bundle as flat keys: "size" for the entry count, and "ts_i", "h_i",
	 * "l_i" for entry i's timestamp in seconds, high and low. Consecutive entries in the same
	 * calendar year are merged into one yearly high (max) and low (min), and the yearly values are
	 * averaged. The span between the two averages is cut into six equal bands, whose five inner
	 * bounds are shown.
	 */
	private void showPriceRange(Bundle quoteBundle) {
		try {
			int length = quoteBundle.getInt("size");
			// With no entries or no usable price there is nothing to place, so the not-found
			// message replaces the gauge.
			if (length <= 0 || this.strikePrice <= -100000.0f) {
				this.showError(R.string.stock_not_found);
				return;
			}

			// Timestamps are in seconds and are multiplied by 1000 for the formatter; years are
			// read in the default time zone.
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
			String lastYear = yearFormat.format(quoteBundle.getLong("ts_0") * 1000L);
			float yearHigh = quoteBundle.getFloat("h_0");
			float yearLow = quoteBundle.getFloat("l_0");
			ArrayList<Float> highsPerYear = new ArrayList<>();
			ArrayList<Float> lowsPerYear = new ArrayList<>();

			for (int idx = 1; idx < length; idx++) {
				long timestamp = quoteBundle.getLong("ts_" + idx);
				float high = quoteBundle.getFloat("h_" + idx);
				float low = quoteBundle.getFloat("l_" + idx);
				String year = yearFormat.format(timestamp * 1000L);

				// Grouping compares only with the previous entry's year, so entries must arrive in
				// time order; a year that reappears after another year forms a second group.
				if (lastYear.equals(year)) {
					if (high > yearHigh) {
						yearHigh = high;
					}
					if (low < yearLow) {
						yearLow = low;
					}
				} else {
					// Year changed: the finished year's extremes are stored and the new year
					// starts from this entry.
					highsPerYear.add(yearHigh);
					lowsPerYear.add(yearLow);
					lastYear = year;
					yearHigh = high;
					yearLow = low;
				}
			}

			// The last year is never closed inside the loop, so it is added here; since size is at
			// least 1, count is at least 1 and the averages never divide by zero.
			highsPerYear.add(yearHigh);
			lowsPerYear.add(yearLow);

			float sumHigh = 0.0f;
			float sumLow = 0.0f;
			int count = highsPerYear.size();
			for (int i = 0; i < count; i++) {
				sumHigh += highsPerYear.get(i);
				sumLow += lowsPerYear.get(i);
			}

			// average of the yearly highs and lows, split into six equal intervals
			float avgHigh = sumHigh / count;
			float avgLow = sumLow / count;
			highsPerYear.clear();
			lowsPerYear.clear();
			// Example: yearly highs 12 and 15 with lows 7 and 9 give avgHigh 13.5, avgLow 8 and
			// interval 5.5 / 6 ≈ 0.917, so the labels read 8.92, 9.83, 10.75, 11.67 and 12.58.
			double interval = (avgHigh - avgLow) / 6.0f;

			((TextView) this.findViewById(R.id.tv_range_value_1)).setText(String.format("%.2f", avgLow + (1 * interval)));
			((TextView) this.findViewById(R.id.tv_range_value_2)).setText(String.format("%.2f", avgLow + (2 * interval)));
			((TextView) this.findViewById(R.id.tv_range_value_3)).setText(String.format("%.2f", avgLow + (3 * interval)));
			((TextView) this.findViewById(R.id.tv_range_value_4)).setText(String.format("%.2f", avgLow + (4 * interval)));
			((TextView) this.findViewById(R.id.tv_range_value_5)).setText(String.format("%.2f", avgLow + (5 * interval)));

			int rangeIndex;
			// Below avgLow is band 0 and above avgHigh is band 5. In between, the first band whose
			// inclusive bounds contain the price wins, so a price exactly on a bound goes to the
			// lower band; in the example above, 11 falls in band 3 (10.75 to 11.67). If no band
			// matches, rangeIndex stays -1 and no cell is highlighted.
			if (this.strikePrice < avgLow) {
				rangeIndex = 0;
			} else if (!(this.strikePrice > avgHigh)) {
				rangeIndex = -1;
				for (int i = 0; i < 6; i++) {
					if (this.strikePrice >= (avgLow + (i * interval)) && this.strikePrice <= (avgLow + ((i + 1) * interval))) {
						rangeIndex = i;
						break;
					}
				}
			} else {
				rangeIndex = 5;
			}

			// the two middle intervals share one zone
			if (rangeIndex == 0) {
				((TextView) this.findViewById(R.id.tv_range_1)).setBackgroundResource(R.drawable.shape6);
			} else if (rangeIndex == 1) {
				((TextView) this.findViewById(R.id.tv_range_2)).setBackgroundResource(R.drawable.shape6);
			} else if (rangeIndex == 2 || rangeIndex == 3) {
				((TextView) this.findViewById(R.id.tv_range_3)).setBackgroundResource(R.drawable.shape6);
			} else if (rangeIndex == 4) {
				((TextView) this.findViewById(R.id.tv_range_4)).setBackgroundResource(R.drawable.shape6);
			} else if (rangeIndex == 5) {
				((TextView) this.findViewById(R.id.tv_range_5)).setBackgroundResource(R.drawable.shape6);
			}
			// Success hides the message label and shows the gauge, the reverse of showError.
			this.findViewById(R.id.noRangeLabel).setVisibility(View.GONE);
			this.findViewById(R.id.ll_price_range_wrapper).setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
			// Any exception while reading the bundle or updating views ends in the not-found
			// message instead of a crash.
			this.showError(R.string.stock_not_found);
		}
	}

	/**
	 * showPriceRange only sets one cell to the highlight drawable, so refreshData calls this first
	 * to clear the previous run's highlight.
	 */
	private void resetRangeColors() {
		((TextView) findViewById(R.id.tv_range_1)).setBackgroundResource(R.drawable.shape5);
		((TextView) findViewById(R.id.tv_range_2)).setBackgroundResource(R.drawable.shape5);
		((TextView) findViewById(R.id.tv_range_3)).setBackgroundResource(R.drawable.shape5);
		((TextView) findViewById(R.id.tv_range_4)).setBackgroundResource(R.drawable.shape5);
		((TextView) findViewById(R.id.tv_range_5)).setBackgroundResource(R.drawable.shape5);
	}

	private void hideLoading() {
		this.loading = false;
		this.findViewById(R.id.spinner).setVisibility(View.GONE);
	}

	private void fetchHistory() {
		String url = buildHistoryUrl(this.stockNumber);
		HistoryTask task = new HistoryTask(this.handler, url);
		task.start();
	}

	private String buildHistoryUrl(String symbol) {
		// The history_url resource is a format string; the symbol, "5y" and "1mo" fill its format
		// arguments in that order.
		return String.format(getString(R.string.history_url), symbol, "5y", "1mo");
	}

	/**
	 * Popup listener: every item is reported as handled, and ids not listed here are ignored.
	 */
	private boolean handleMenuItem(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.profile:
				this.openProfile();
				break;
			case R.id.analytics:
				this.openAnalytics();
				break;
			case R.id.option:
				this.openOptionsChain();
				break;
			case R.id.holders:
				this.openHolders();
				break;
			case R.id.financial_highlights:
				this.openFinancials();
				break;
			default:
				break;
		}

		return true;
	}

	private void loadQuote(String symbol, String type) {
		// An empty symbol starts no quote task, so no quote message arrives for it.
		if (symbol.length() > 0) {
			this.startQuoteTask((AppConfig.quoteUrlPrefix + symbol), (AppConfig.financeUrlPrefix + symbol));
		}
	}

	/**
	 * Reads each figure from the quote bundle under "1_" plus the key-column entry of the matching
	 * AppConfig.quoteFieldKeys row, and shows "-" where the value is an empty string. Everything
	 * runs in one try block, so the first exception leaves all later views unchanged while those
	 * already set keep their new text.
	 */
	private void showQuoteDetails(Bundle bundle) {
		int keyColumn = AppConfig.quoteKeyColumn;
		try {
			String[][] fieldKeys = AppConfig.quoteFieldKeys;

			String tmpPrevClose = bundle.getString(("1_" + fieldKeys[AppConfig.prevCloseIndex][keyColumn]));
			TextView tvPrevClose = ((TextView) this.findViewById(R.id.tv_prev_close));
			if ("".equals(tmpPrevClose)) {
				tvPrevClose.setText("-");
			} else {
				tvPrevClose.setText(tmpPrevClose);
			}

			String tmpChange = bundle.getString("1_" + fieldKeys[AppConfig.changeIndex][keyColumn]);
			// The sign sets the colour shared by the change and percent views: a leading "+" gives
			// green, a leading "-" gives red, and anything else gives black.
			int tvChangeColor = 0xFF000000;
			if (tmpChange.equals("")) {
				tmpChange = "";
				tvChangeColor = 0xFF000000;
			} else if (tmpChange.startsWith("+")) {
				tvChangeColor = 0xFF008000;
			} else if (tmpChange.startsWith("-")) {
				tvChangeColor = 0xFFFF0000;
			}
			TextView tvChange = ((TextView) this.findViewById(R.id.tv_change));
			tvChange.setTextColor(tvChangeColor);
			tvChange.setText(tmpChange);

			String tmpPrice = bundle.getString("1_" + fieldKeys[AppConfig.priceIndex][keyColumn]);
			TextView tvPrice = ((TextView) this.findViewById(R.id.tv_change_percent));
			tvPrice.setTextColor(0xFF000000);
			tvPrice.setText(tmpPrice);

			TextView tvChangeSignObj = ((TextView) this.findViewById(R.id.tv_change_sign));
			tvChangeSignObj.setTextColor(tvChangeColor);
			String tmpChangePercent = bundle.getString(("1_" + fieldKeys[AppConfig.changePercentIndex][keyColumn]));
			// Example: "1.25" is shown as "1.25%"; an empty value leaves this view blank rather
			// than "-".
			if (tmpChangePercent.equals("")) {
				tvChangeSignObj.setText("");
			} else {
				tvChangeSignObj.setText((tmpChangePercent + "%"));
			}

			String tmpPeRatio = bundle.getString(("1_" + fieldKeys[AppConfig.peRatioIndex][keyColumn]));
			if (tmpPeRatio.equals("")) {
				tmpPeRatio = "-";
			}
			((TextView) this.findViewById(R.id.tv_pe_ratio)).setText(tmpPeRatio);

			String tmpEpsRatio = bundle.getString("1_" + fieldKeys[AppConfig.epsIndex][keyColumn]);
			if (tmpEpsRatio != null && (tmpEpsRatio.length() == 0)) {
				tmpEpsRatio = "-";
			}
			((TextView) this.findViewById(R.id.tv_eps)).setText(tmpEpsRatio);

			String tmpRangeBottom = bundle.getString("1_" + fieldKeys[AppConfig.rangeLowIndex][keyColumn]);
			TextView tvRangeRatio = (TextView) this.findViewById(R.id.tv_range_ratio);
			if (tmpRangeBottom != null && (tmpRangeBottom.length() == 0)) {
				tmpRangeBottom = "-";
			}

			String tmpRangeTop = bundle.getString("1_" + fieldKeys[AppConfig.rangeHighIndex][keyColumn]);
			if (tmpRangeTop != null && (tmpRangeTop.length() == 0)) {
				tmpRangeTop = "-";
			}

			// A single "-" replaces the pair only when both ends are missing; with one end missing
			// the view shows, for example, "-~12.5".
			if ("-".equals(tmpRangeBottom) && "-".equals(tmpRangeTop)) {
				tvRangeRatio.setText("-");
			} else {
				tvRangeRatio.setText((tmpRangeBottom + "~" + tmpRangeTop));
			}

			String tmpYearRangeBottom = bundle.getString("1_" + fieldKeys[AppConfig.yearLowIndex][keyColumn]);
			TextView tvYearRangeRatio = (TextView) this.findViewById(R.id.tv_year_range_ratio);
			if (tmpYearRangeBottom != null && (tmpYearRangeBottom.length() == 0)) {
				tmpYearRangeBottom = "-";
			}

			String tmpYearRangeTop = bundle.getString("1_" + fieldKeys[AppConfig.yearHighIndex][keyColumn]);
			if (tmpYearRangeTop != null && (tmpYearRangeTop.length() == 0)) {
				tmpYearRangeTop = "-";
			}

			if ("-".equals(tmpYearRangeBottom) && "-".equals(tmpYearRangeTop)) {
				tvYearRangeRatio.setText("-");
			} else {
				tvYearRangeRatio.setText((tmpYearRangeBottom + "~" + tmpYearRangeTop));
			}

			String tmpVolume = bundle.getString("1_" + fieldKeys[AppConfig.volumeIndex][keyColumn]);
			if (tmpVolume != null && (tmpVolume.length() == 0)) {
				tmpVolume = "-";
			}
			((TextView) this.findViewById(R.id.tv_volume)).setText(tmpVolume);

			String tmpCap = bundle.getString("1_" + fieldKeys[AppConfig.marketCapIndex][keyColumn]);
			if (tmpCap != null && (tmpCap.length() == 0)) {
				tmpCap = "-";
			}
			// Set only after the fields above were filled without an exception.
			this.dataLoaded = true;
			((TextView) this.findViewById(R.id.tv_market_cap)).setText(tmpCap);

			String open = bundle.getString(("1_" + fieldKeys[AppConfig.openIndex][keyColumn]));
			if (open != null && (open.length() == 0)) {
				open = "-";
			}
			((TextView) this.findViewById(R.id.tv_open)).setText(open);

			String dayRange = bundle.getString(("1_" + fieldKeys[AppConfig.dayRangeIndex][keyColumn]));
			if (dayRange != null && (dayRange.length() == 0)) {
				dayRange = "-";
			}
			((TextView) this.findViewById(R.id.tv_day_range)).setText(dayRange);

			String forwardPe = bundle.getString(("1_" + fieldKeys[AppConfig.forwardPeIndex][keyColumn]));
			if (forwardPe != null && (forwardPe.length() == 0)) {
				forwardPe = "-";
			}
			((TextView) this.findViewById(R.id.tv_forward_pe)).setText(forwardPe);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shared by the not-found paths: shows the given message and hides the gauge.
	 */
	private void showError(int id) {
		TextView label = ((TextView) this.findViewById(R.id.noRangeLabel));
		label.setText(id);
		label.setVisibility(View.VISIBLE);
		this.findViewById(R.id.ll_price_range_wrapper).setVisibility(View.GONE);
	}

	private void showStockHeader(String number, String name) {
		((TextView) this.findViewById(R.id.tvStockName)).setText(name);
	}

	private void openProfile() {
		String tmp = getString(R.string.yahoo_profile_url);
		// The stock symbol fills both format arguments of the page URL resource; the other menu
		// targets build their URLs the same way.
		String url = String.format(tmp, this.stockNumber, this.stockNumber);
		this.openInWebView(url, "Yahoo Finance");
	}

	private void openFinancials() {
		String tmp = getString(R.string.yahoo_financials_url);
		String url = String.format(tmp, this.stockNumber, this.stockNumber);
		this.openInWebView(url, "Yahoo Finance");
	}

	private void openAnalytics() {
		String tmp = getString(R.string.yahoo_analytics_url);
		String url = String.format(tmp, this.stockNumber, this.stockNumber);
		this.openInWebView(url, "Yahoo Finance");
	}

	private void showBusyToast() {
		Toast.makeText(this, R.string.toast_loading, Toast.LENGTH_LONG).show();
	}

	private void openOptionsChain() {
		String tmp = getString(R.string.yahoo_options_url);
		String url = String.format(tmp, this.stockNumber, this.stockNumber);
		this.openInWebView(url, "Yahoo Finance");
	}

	private void openHolders() {
		String tmp = getString(R.string.yahoo_holders_url);
		String url = String.format(tmp, this.stockNumber, this.stockNumber);
		this.openInWebView(url, "Yahoo Finance");
	}

	@Override
	public void onBackPressed() {
		// While loading, back only shows a toast; otherwise the fixed result code is set before
		// the normal back handling finishes the screen.
		if (loading) {
			showBusyToast();
		} else {
			setResult(AppConfig.singleStockResult);
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_stock);
		ActivityHelper.setupTitleBar(this, R.id.tvTitle);
		Bundle extras = this.getIntent().getExtras();
		// The launching intent must supply these extras; the symbol is trimmed before it goes into
		// any URL.
		this.stockNumber = extras.getString("stockNumber").trim();
		this.stockName = extras.getString("stockName");
		this.stockType = extras.getString("stockType");
		this.strikePrice = extras.getFloat("tvStrikePrice");

		// The handler must exist before refreshData, because both tasks receive it to post their
		// results.
		this.handler = new StockHandler(this);

		this.showStockHeader(this.stockNumber, this.stockName);
		this.retryCount = 0;
		this.refreshData();

		// Messages are handled on the main looper, which is busy running onCreate, so no result
		// can set this flag before this line clears it.
		this.dataLoaded = false;
		if (this.adsEnabled) {
			this.adManager = new AdManager(this);
			this.adManager.load();
		}
	}

	/**
	 * Restarts the whole load: enters the loading state, clears the gauge highlight, and starts
	 * new history and quote tasks. StockHandler calls it again for retry codes.
	 */
	private void refreshData() {
		TextView loadingLabel = findViewById(R.id.loadingLabel);
		showLoading(getString(R.string.toast_loading));
		this.resetRangeColors();
		loadingLabel.setText(R.string.msg_checking);
		this.fetchHistory();
		this.loadQuote(this.stockNumber, this.stockType);
	}

	@Override
	public void onDestroy() {
		// Set first, so a retry code that arrives after destruction only hides the spinner instead
		// of starting new tasks.
		this.destroyed = true;
		if (this.adsEnabled) {
			if (this.adManager != null) {
				this.adManager.destroy();
			}
		}
		super.onDestroy();
		this.hideLoading();
	}

	@Override
	public void onPause() {
		if (this.adsEnabled) {
			if (this.adManager != null) {
				this.adManager.pause();
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		this.destroyed = false;
		super.onResume();
		if (this.adsEnabled) {
			if (this.adManager != null) {
				this.adManager.resume();
			}
		}
	}

	/**
	 * Does nothing while loading; otherwise it inflates menu_financial and routes picks through
	 * handleMenuItem.
	 */
	public void showFinancePopupMenu(View view) {
		if (this.loading) {
			return;
		}
		PopupMenu popup = new PopupMenu(this, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_financial, popup.getMenu());
		popup.setOnMenuItemClickListener(item -> handleMenuItem(item));
		popup.show();
	}

	private void startQuoteTask(String quoteUrl, String financeUrl) {
		StockQuoteTask quoteTask = new StockQuoteTask(this.handler, quoteUrl, AppConfig.QUERY_MODE_SINGLE, AppConfig.quoteQueryType, financeUrl);
		// Only the latest task is kept in the field; each retry replaces the reference to the
		// earlier one.
		this.quoteTask = quoteTask;
		this.quoteTask.start();
	}

	private void openInWebView(String url, String company) {
		if ((AppConfig.useInAppBrowser)) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("url", url);
			extras.putString("company", company);
			extras.putBoolean("enableAdmob", false);
			extras.putBoolean("isJavaScript", true);
			// Unlike the rate screens, this opens the in-app viewer with its button layout hidden.
			extras.putBoolean("buttonLayoutVisibility", false);
			intent.putExtras(extras);
			intent.setClass(this, YWebViewActivity.class);
			this.startActivity(intent);
		} else {
			try {
				// The selector restricts resolution to generic browsable http handlers, so the
				// page opens in a browser; launch failures are ignored.
				Intent selector = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent webIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
				webIntent.setSelector(selector);
				this.startActivity(webIntent);
			} catch (Exception ignored) {
			}
		}
	}

	private void showLoading(String message) {
		// Sets the flag that hideLoading clears and shows an indeterminate spinner.
		this.loading = true;
		ProgressBar spinner = this.findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		spinner.setIndeterminate(true);
	}

	/**
	 * Bound to the main looper, so message handling can update views; the activity is held weakly
	 * and messages are dropped once it has been collected.
	 */
	public class StockHandler extends Handler {

		private final WeakReference activityRef;

		public StockHandler(SingleStockActivity activity) {
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SingleStockActivity activity = (SingleStockActivity) this.activityRef.get();
			if (activity != null) {
				// Code 1 shows the quote and ends loading, 101 shows the price range, and 3, 5, 8
				// and 102 take the retry path; any other code is ignored.
				int what = msg.what;
				if (what != 1) {
					if (what != 3 && what != 5 && what != 8) {
						if (what == 101) {
							SingleStockActivity.this.showPriceRange(msg.getData());
							return;
						}
						if (what != 102) {
							return;
						}
					}

					// Example: retryCount starts at 0, so retry-path messages seen at counts 0 to
					// 8 each trigger a refresh, and the one seen at count 9 only hides the
					// spinner. Every retry-path message advances the count, whichever task sent
					// it.
					if (SingleStockActivity.this.destroyed || SingleStockActivity.this.retryCount >= 9) {
						SingleStockActivity.this.hideLoading();
					} else {
						SingleStockActivity.this.refreshData();
					}

					++SingleStockActivity.this.retryCount;
				} else {
					Bundle quoteBundle = msg.getData();
					SingleStockActivity.this.showQuoteDetails(quoteBundle);
					SingleStockActivity.this.hideLoading();
				}
			}
		}
	}
}
