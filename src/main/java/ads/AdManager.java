/*
 * Holds at most one loaded interstitial and shows it once. The load callback stores the ad and
 * shows it at once unless pause() came first, in which case resume() shows it. destroy() drops the
 * ad and makes any later load result be ignored.
 */
package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * One interstitial ad per screen: load() requests it and it is shown once loaded, unless the
 * screen is paused then (it is shown on resume) or destroyed.
 */
public class AdManager {

    private final Activity activity;
    private InterstitialAd interstitialAd;
    private boolean paused = false;
    private boolean destroyed = false;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(
                activity,
                activity.getString(2131820643), //ad_inter_id
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // A load that completes after destroy() is dropped, so nothing is shown
                        // over a destroyed screen.
                        if (destroyed)
                            return;
                        interstitialAd = ad;
                        if (!paused)
                            show();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }

    /** Same as load(). */
    public void start() {
        load();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Does nothing when no ad has loaded yet or the loaded one was already shown.
        show();
    }

    public void destroy() {
        destroyed = true;
        interstitialAd = null;
    }

    private void show() {
        if (interstitialAd != null) {
            InterstitialAd ad = interstitialAd;
            // The field is cleared before showing, so a later resume() finds nothing and the same
            // ad is never shown twice.
            interstitialAd = null;
            ad.show(activity);
        }
    }
}
