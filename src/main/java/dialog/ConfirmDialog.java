/*
 * An AlertDialog that is set up entirely in its constructor and reports confirmation through one
 * callback.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks to confirm an action: the message with confirm and cancel buttons. Confirm calls
 * listener.onConfirm(); both buttons close the dialog.
 */
public class ConfirmDialog extends AlertDialog {

    public interface Listener {
        void onConfirm();
    }

    public ConfirmDialog(Context context, Listener listener, String message) {
        super(context);
        setMessage(message);
        // AlertDialog buttons close the dialog by themselves, so the positive handler only calls
        // the listener.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialog, which) -> listener.onConfirm());
        // The explicit dismiss does the same as the automatic close.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (dialog, which) -> dialog.dismiss());
    }
}
