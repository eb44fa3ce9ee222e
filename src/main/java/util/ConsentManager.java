/*
 * A process-wide singleton around ConsentService. gatherConsent chains a consent update with the
 * form display, and the other methods pass ConsentService's answers and forms straight through.
 * Call gatherConsent before relying on canRequestAds, since that is the path that refreshes the
 * consent state.
 */
package util;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.FormError;

import consent.ConsentService;

/**
 * Gathers the user's consent for ads through the consent service and answers whether ads may be
 * requested and whether the privacy options entry must be offered.
 */
public class ConsentManager {

    /** Told once consent gathering has finished; error is null when it succeeded. */
    public interface OnConsentGatheringCompleteListener {
        /**
         * Called with null on success, or with the error from either the update or the form.
         */
        void consentGatheringComplete(FormError error);
    }

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static ConsentManager instance;

    /**
     * Obtained once, from the first context passed in.
     */
    private final ConsentService consentService;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private ConsentManager(Context context) {
        consentService = ConsentService.get(context);
    }

    /**
     * Synchronized, so two threads calling at once still share one instance. Later contexts are
     * ignored.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        // Only the first caller's context is used to build the instance.
        if (instance == null)
            instance = new ConsentManager(context);
        return instance;
    }

    /**
     * Updates the consent information, then shows the consent form if it is still required.
     */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        // The form step runs only inside this callback, so the form never shows before the update
        // has finished.
        consentService.requestUpdate(activity, error -> {
            // A failed update returns early: the listener hears the error and no form is
            // attempted.
            if (error != null) {
                listener.consentGatheringComplete(error);
                return;
            }
            // The listener is passed on as the form's completion callback, so on this path it
            // reports the form result.
            consentService.showConsentFormIfRequired(activity,
                    listener::consentGatheringComplete);
        });
    }

    /**
     * Passes through ConsentService's current answer.
     */
    public boolean canRequestAds() {
        return consentService.canRequestAds();
    }

    /**
     * True when the privacy options entry must be offered.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentService.isPrivacyOptionsRequired();
    }

    /**
     * The listener is handed straight to ConsentService.
     */
    public void showPrivacyOptionsForm(Activity activity, ConsentService.Listener listener) {
        consentService.showPrivacyOptionsForm(activity, listener);
    }
}
