// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package m1;

import android.app.Activity;
import android.content.Context;

/** An interstitial ad. The stand-in has no ads: every load answers "no ad". */
public abstract class a_2 {

    public static void b(Context context, String adUnitId, Z0.g_2 request, b_2 loadCallback) {
        loadCallback.a(new Z0.m_2());
    }

    /** Sets the full-screen content callback. */
    public abstract void c(Z0.l_2 callback);

    /** Shows the ad over the activity. */
    public abstract void d(Activity activity);
}
