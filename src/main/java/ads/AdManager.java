package ads;

import android.app.Activity;

/**
 * One interstitial ad per screen: load() requests it and it is shown once loaded, unless the
 * screen is paused then (it is shown on resume) or destroyed.
 */
public class AdManager {

    private final Activity activity;
    private m1.a_2 interstitialAd;
    private boolean paused = false;
    private boolean destroyed = false;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        Z0.g_2 request = new Z0.g_2.a_2().g();
        m1.a_2.b(
                activity,
                activity.getString(2131820643), //ad_inter_id
                request,
                new m1.b_2() {
                    @Override
                    public void b(m1.a_2 ad) {
                        if (destroyed)
                            return;
                        interstitialAd = ad;
                        if (!paused)
                            show();
                    }

                    @Override
                    public void a(Z0.m_2 loadAdError) {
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
        show();
    }

    public void destroy() {
        destroyed = true;
        interstitialAd = null;
    }

    private void show() {
        if (interstitialAd != null) {
            m1.a_2 ad = interstitialAd;
            interstitialAd = null;
            ad.d(activity);
        }
    }
}
