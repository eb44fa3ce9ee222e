// Stand-in for the consent SDK (UMP), which is not available here: a plain consent service that
// reports consent obtained and privacy options required, and completes its forms at once with no
// error.
package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.FormError;

public class ConsentService {

    /** Told when a request or form completes; error is null on success. */
    public interface Listener {
        void onComplete(FormError error);
    }

    private static ConsentService instance;

    public static synchronized ConsentService get(Context context) {
        if (instance == null)
            instance = new ConsentService();
        return instance;
    }

    /** Updates the consent information. */
    public void requestUpdate(Activity activity, Listener listener) {
        listener.onComplete(null);
    }

    /** Shows the consent form when consent is still needed. */
    public void showConsentFormIfRequired(Activity activity, Listener listener) {
        listener.onComplete(null);
    }

    public void showPrivacyOptionsForm(Activity activity, Listener listener) {
        listener.onComplete(null);
    }

    public boolean canRequestAds() {
        return true;
    }

    public boolean isPrivacyOptionsRequired() {
        return true;
    }
}
