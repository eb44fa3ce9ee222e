package com.lorrilix.yourstock.goo;

import util.StockDataStore;
import util.AppConfig;
import util.ActivityHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

/**
 * Activity that displays a request asking the user
 * to rate the app with each option.
 */
public class YRateActivity extends AppCompatActivity {
    // Helper instance for managing app rating.
    private StockDataStore rateHelper;

    /**
     * Opens URL in WebView
     * 
     * @param gotoUrl the target website URL.
     * @param fromWhere where the website comes from.
     */
    private void openUrl(String gotoUrl, String fromWhere) {
        // Check if in-app browser is enabled.
        if(AppConfig.useInAppBrowser) {
            // Use in-app WebView.
            Intent mIntent = new Intent();
            // Prepare the data for the WebViewActivity using a Bundle.
            Bundle b = new Bundle();
            // These extra keys must match the ones YWebViewActivity reads.
            b.putString("url", gotoUrl);
            b.putString("company", fromWhere);
            // Disable AdMob ads in the in-app browser.
            b.putBoolean("enableAdmob", false);
            // Enable JavaScript in the in-app browser.
            b.putBoolean("isJavaScript", true);
            // Show the button layout in the in-app browser.
            b.putBoolean("buttonLayoutVisibility", true);
            mIntent.putExtras(b);
            // Set the class to the WebViewActivity.
            mIntent.setClass(this, YWebViewActivity.class);
            // Start the WebViewActivity.
            startActivity(mIntent);
        } else {
            // Use an external browser.
            try {
                // Set the intent for opening in an external browser.
                Intent selector = new Intent();
                // With a selector, the system resolves using this bare http view intent, so only
                // browser apps are matched. The real URL is then delivered to the chosen one.
                selector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));
                // Start the intent.
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        // Open the URL.
                        .setData(Uri.parse(gotoUrl));
                // Set the selector for the intent.
                intent.setSelector(selector);
                // Start the intent.
                startActivity(intent);
            } catch (Exception e) {
                // Handle the exception if any.
            }
        }
    }

    /**
     * Handles the action for the back button.
     */
    @Override
    public void onBackPressed() {
        // Leaving with Back is treated the same as pressing Later.
        rateHelper.remindLater();
        super.onBackPressed();
    }

    /**
     * Initializes the Rate activity when it is first created.
     * 
     * @param savedInstanceState Saved state from previous instance 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate and set the Rate activity layout.
        setContentView(R.layout.activity_rate);

        // Set up the toolbar.
        ActivityHelper.setupToolbar(this, R.id.toolbar);

        // Create an instance of StockDataStore to manage user
        // preferences related to the rating dialog.
        rateHelper = new StockDataStore(this);
    }

    /**
     * Handles the click on the "Later" button, postponing the review request.
     * 
     * @param v the view that was clicked.
     */
    public void onLater(View v) {
        // Call the postpone method to handle user's choice to
        // postpone the review request.
        rateHelper.remindLater();
        // Finish the activity.
        finish();
    }

    /**
     * Handles the click on the "Never" button, suppressing the review request.
     * 
     * @param v the view that was clicked.
     */
    public void onNever(View v) {
        // Call the suppress method to handle the user's choice to
        // suppress the review request.
        rateHelper.setDontShowAgain(true);
        // Finish the activity.
        finish();
    }

    /**
     * Handles the action for the "Rate" button.
     * 
     * @param v the view that was clicked.
     */
    public void onRate(View v) {
        // Suppression is recorded first, so it holds even if both the store and the browser
        // fallback fail.
        try {
            // Call the suppress method after the review request is handled.
            rateHelper.setDontShowAgain(true);
            // Prepare to open the Google Play Store page for the app.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            // If no app handles the market: scheme, startActivity throws ActivityNotFoundException
            // and the web page is opened instead.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
            // Start the intent to open the Google Play Store page for the
            // app, allowing the user to leave a review.
            startActivity(goToMarket);
        } catch (Exception e) {
            // If opening the Google Play Store fails, open Google Play page in the browser.
            openUrl("https://play.google.com/store/apps/details?id=" + this.getPackageName(), "Google");
        } finally {
            // The activity closes whether or not any page opened.
            finish();
        }
    }
}
