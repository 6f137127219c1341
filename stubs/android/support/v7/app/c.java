package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in (stubs/) for the support library's alert dialog, which the app calls by this short
 * name and no registry serves. It hands everything on to the framework's android.app.AlertDialog.
 */
public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The dialog's settings, as the builder's field {@code a} exposes them to callers. */
    public static class Params {
        /** The context the dialog is built in. */
        public final Context a;
        /** The title. */
        public CharSequence f;
        /** The negative button's text and listener. */
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        View view;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder: b sets the message, a(...) the positive listener, view or cancel listener. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        /** Creates the dialog; the positive button reads OK. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) dialog.setTitle(a.f);
            if (a.message != null) dialog.setMessage(a.message);
            if (a.view != null) dialog.setView(a.view);
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            if (a.cancelListener != null) dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
