// Stand-in for the consent SDK (UMP), which is not available here: only the members the app calls.
package com.google.android.ump;

/** A consent form error. */
public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
