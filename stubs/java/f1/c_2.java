// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package f1;

/** Told when MobileAds initialization completes. */
public interface c_2 {
    void a(b_2 status);
}
