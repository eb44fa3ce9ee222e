// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package m1;

/** Load callback of an interstitial: b(ad) loaded, a(error) failed to load. */
public abstract class b_2 {
    public void b(a_2 interstitialAd) {
    }

    public void a(Z0.m_2 loadAdError) {
    }
}
