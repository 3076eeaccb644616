/*
 * Holds the text, buttons, listener and cancelable flag of a dialog, and builds and shows a fresh
 * AlertDialog each time show runs on the main thread. The last built dialog is kept in a field so
 * that dismiss can close it. Button taps go to the listener's click methods. Cancelling with back
 * or a tap outside goes to onDismissed.
 */
package com.draletix.mobile.ui.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravelio.spiderman.MainActivity;
import com.draletix.android.Application;

/**
 * Message dialog over MainActivity with up to two buttons; a null button text leaves that button
 * out, so the two-argument form has none and stays until dismiss is called. show and dismiss may be
 * called from any thread: both run on the main thread, in the order they were called.
 */
public class ConfirmDialog {

    /**
     * onPositiveClick and onNegativeClick run for the tapped button. onDismissed runs when a
     * cancelable dialog is closed with back or a tap outside it.
     */
    public interface ConfirmDialogListener {
        void onPositiveClick();

        void onNegativeClick();

        void onDismissed();
    }

    private final String title;
    private final String message;
    private final ConfirmDialogListener listener;
    private final String positiveText;
    private final String negativeText;
    private final boolean cancelable;
    private AlertDialog dialog;

    /**
     * No listener and no button texts, so the dialog has no buttons.
     */
    public ConfirmDialog(String message, boolean cancelable) {
        this(null, message, null, null, null, cancelable);
    }

    /**
     * One button only: the negative text is null, so that button is left out.
     */
    public ConfirmDialog(String message, ConfirmDialogListener listener, String positiveText, boolean cancelable) {
        this(null, message, listener, positiveText, null, cancelable);
    }

    public ConfirmDialog(String message, ConfirmDialogListener listener, String positiveText, String negativeText,
                         boolean cancelable) {
        this(null, message, listener, positiveText, negativeText, cancelable);
    }

    /**
     * All constructors end here. Any field may be null except cancelable; a null title or button
     * text leaves that part out.
     */
    public ConfirmDialog(String title, String message, ConfirmDialogListener listener, String positiveText,
                         String negativeText, boolean cancelable) {
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.cancelable = cancelable;
    }

    public void show() {
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on the activity's current instance, so it appears over that
                // activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable);
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (listener != null) {
                                listener.onPositiveClick();
                            }
                        }
                    });
                }
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (listener != null) {
                                listener.onNegativeClick();
                            }
                        }
                    });
                }
                // This runs only on a cancel (back or an outside tap while cancelable). A button
                // tap or a dismiss call closes the dialog without calling onDismissed.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }
                });
                // Each show replaces the kept dialog. After two shows, dismiss closes only the
                // later one.
                dialog = builder.create();
                // cancelable drives both back handling on the builder and closing on an outside
                // tap here; the two are set separately.
                dialog.setCanceledOnTouchOutside(cancelable);
                dialog.show();
            }
        });
    }

    public void dismiss() {
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A dismiss that runs before any show has built a dialog does nothing. Because the
                // calls keep their order, dismiss right after show still closes the dialog show
                // built.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
