// Stands in for android.support.v7.app.c, the shrunk name of the Android support library's
// AlertDialog, and its builder c.a.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** An alert dialog made by the builder {@link a}. */
public class c extends AlertDialog {
    private c(Context context) {
        super(context);
    }

    /** Sets up one dialog; each setter changes it and returns the builder, a() hands it out. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Title. */
        public a a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel),
                    listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Create. */
        public c a() {
            return dialog;
        }
    }
}
