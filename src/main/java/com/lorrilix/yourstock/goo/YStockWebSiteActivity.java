package com.lorrilix.yourstock.goo;

import util.AppConfig;
import util.ActivityHelper;
import ads.AdManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

/**
 * Activity that displays all stock websites page.
 * Each site button will open its website.
 */
public class YStockWebSiteActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Read once per instance. adHelper is non-null exactly when this is true, and the lifecycle
     * methods rely on that.
     */
    private boolean adsEnabled = AppConfig.adsEnabledByDefault;
    private AdManager adHelper;

    /**
     * Opens URL in WebView
     * 
     * @param gotoUrl the target website URL.
     * @param fromWhere where the website comes from.
     * @param isJavascript Indicates whether the JavaScript is enabled or not.
     */
    private void openUrl(String gotoUrl, String fromWhere, boolean isJavascript) {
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
            b.putBoolean("isJavaScript", isJavascript);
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
                // browser apps are matched before the real URL is delivered.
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
    * Binds the layout buttons for each website, and points to the onClick method.
    *
    */
    private void bindSiteButtons() {
        ((Button) findViewById(R.id.selectItem1)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem2)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem3)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem4)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem5)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem6)).setOnClickListener(this);
        ((Button) findViewById(R.id.selectItem7)).setOnClickListener(this);
    }

    /**
    * Returns the string resource with the given id.
    * 
    * @param res the string resource whose value should be returned.
    * @return The string associated with the specified res.
    */
    public String getResourceString(int res) {
        // Resolves through the current configuration, so the URLs can vary by locale.
        return getString(res);
    }

    /**
    * Handle when various buttons are pressed. It opens the corresponding website
    * based on the pressed button.
    *
    * @param v The View of the Button that was clicked.
    */
    @Override
    public void onClick(View v) {
        String url = "";
        String company = "";
        // Determine the URL and company based on the button clicked.
        if (v.getId() == R.id.selectItem1) {
            // Each button maps to one URL resource and one label, which is passed as the "company"
            // extra.
            url = getResourceString(R.string.openWebsite1);
            company = "New York Stock Exchange";

        } else if (v.getId() == R.id.selectItem2) {
            url = getResourceString(R.string.openWebsite2);
            company = "Nasdaq";

        } else if (v.getId() == R.id.selectItem3) {
            url = getResourceString(R.string.openWebsite3);
            company = "CNBC";

        } else if (v.getId() == R.id.selectItem4) {
            url = getResourceString(R.string.openWebsite4);
            company = "Google";

        } else if (v.getId() == R.id.selectItem5) {
            url = getResourceString(R.string.openWebsite5);
            company = "Reuters";

        } else if (v.getId() == R.id.selectItem6) {
            url = getResourceString(R.string.openWebsite6);
            company = "CNN Business";

        } else if (v.getId() == R.id.selectItem7) {
            url = getResourceString(R.string.openWebsite7);
            company = "Yahoo";
        }
        // Open the determined URL.
        openUrl(url, company, true);
    }

    /**
    * Initializes the Stock WebSite activity when it is first created.
    * 
    * @param savedInstanceState Saved state from previous instance 
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate and set the Stock WebSite activity layout.
        setContentView(R.layout.activity_stock_website_new);

        // Set up the toolbar.
        ActivityHelper.setupToolbar(this, R.id.toolbar);

        // Bind each stock button to its respective onClick handler.
        bindSiteButtons();

        // Load ads if enabled
        if(adsEnabled) {
            // Initialize the ad helper and load ads.
            adHelper = new AdManager(this);
            // adHelper is created only here, so it exists only when adsEnabled was true.
            adHelper.load();
        }
    }

    /**
     * Handles the destruction of the activity, including proper
     * disposal of ad resources.
     */
    @Override
    public void onDestroy() {

        // Clean up ad resources if ads are enabled.
        if(adsEnabled)
            adHelper.destroy();

        // Ad resources are released before the activity is torn down.
        super.onDestroy();
    }

    /**
     * Handles the pause state of the activity.
     */
    @Override
    public void onPause() {
        // Pause ad display if ads are enabled.
        if(adsEnabled)
            adHelper.pause();
        // Ads are paused before the superclass pauses the activity.
        super.onPause();
    }

    /**
     * Resumes the activity.
     */
    @Override
    public void onResume(){
        // Ads resume only after the superclass has resumed the activity.
        super.onResume();
        // Resume ad display if ads are enabled.
        if(adsEnabled)
            adHelper.resume();
    }
}
