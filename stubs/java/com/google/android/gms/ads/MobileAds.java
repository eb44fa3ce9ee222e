// Stand-in for the Google Mobile Ads SDK, which is not available here: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/** The SDK entry point: initialization completes at once. */
public class MobileAds {

    public static void a(Context context, f1.c_2 listener) {
        listener.a(new f1.b_2());
    }
}
