/*
 * Shows the app's alert dialogs through static methods and keeps a single tracked dialog: each
 * public method stores the caller's context in currentContext and calls buildDialog, which
 * dismisses any dialog still held in alertDialog before building and showing the new one. Four of
 * the five accept handlers dismiss the dialog and then finish the Activity held in currentContext;
 * the price-filter dialog only closes itself. Both fields are static, so the latest call replaces
 * the dialog and the context that the earlier handlers will use.
 */
package com.weldanor.supermoda.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.weldanor.supermoda.R;

/**
 * Class to encapsulate all app dialogs.
 */
public class AlertDialogManager {

    private static final String TAG = AlertDialogManager.class.getSimpleName();

    /**
     * The dialog most recently built; dismissPreviousDialog dismisses it and sets it back to null.
     */
    private static AlertDialog alertDialog;
    /**
     * Read when a button is pressed, not when the dialog is built, so it must be an Activity for
     * the cast before finish().
     */
    private static Context currentContext;

    /**
     * title, message and button texts are string resource IDs and icon is a drawable ID; a null
     * listenerCancel omits the negative button, and an icon of 0 means no icon.
     */
    private static void buildDialog(Context context, int title, int message, DialogInterface.OnClickListener listenerOk,
                                    int msgBtnOk, DialogInterface.OnClickListener listenerCancel, int msgBtnCancel,
                                    DialogInterface.OnCancelListener onCancelListener, int icon) {

        // Dismissing first means the static field never drops its reference to a dialog that is
        // still open.
        dismissPreviousDialog();

        alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(context.getString(title));
        alertDialog.setMessage(context.getString(message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(msgBtnOk), listenerOk);

        if (listenerCancel != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(msgBtnCancel), listenerCancel);
        }

        // Touches outside the dialog never close it; back-press cancelling is only set up when an
        // onCancelListener is given.
        alertDialog.setCanceledOnTouchOutside(false);

        if (onCancelListener != null) {
            alertDialog.setCancelable(true);
            alertDialog.setOnCancelListener(onCancelListener);
        }

        if (icon != 0) {
            alertDialog.setIcon(context.getResources().getDrawable(icon));
        }

        // A failure to show is logged and not rethrown, and alertDialog still holds the dialog
        // that failed to show.
        try {
            alertDialog.show();
        } catch (Exception error) {
            Log.e(TAG, "Error displaying alert dialog", error);
        }

    }

    private static void dismissPreviousDialog() {

        if (alertDialog != null) {

            try {
                alertDialog.dismiss();
            } catch (Exception error) {
                Log.e(TAG, "Error to dismiss alert dialog", error);
            }

            // Cleared even when dismiss threw, so the next call does not try to dismiss the same
            // dialog again.
            alertDialog = null;
        }

    }

    /**
     * With no cancel listener, the accept button is the only one; pressing it closes the dialog
     * and finishes the activity.
     */
    public static void showErrorDialogNoConnection(Context context) {
        currentContext = context;
        buildDialog(context, R.string.app_not_available, R.string.no_connection,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPreviousDialog();
                        ((Activity) currentContext).finish();
                    }
                }, R.string.button_accept, null, 0, null,
                R.drawable.ic_launcher_supermoda);
    }

    /**
     * Pressing accept only closes the dialog, so the activity stays open for the user to correct
     * the prices.
     */
    public static void showErrorDialogPriceFilter(Context context) {
        currentContext = context;
        buildDialog(context, R.string.title_info, R.string.validate_prices_error,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPreviousDialog();
                    }
                }, R.string.button_accept, null, 0, null,
                R.drawable.ic_launcher_supermoda);
    }

    /**
     * Same behaviour as the no-connection dialog, but with the server error message.
     */
    public static void showErrorDialogNoData(Context context) {
        currentContext = context;
        buildDialog(context, R.string.app_not_available, R.string.server_error,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPreviousDialog();
                        ((Activity) currentContext).finish();
                    }
                }, R.string.button_accept, null, 0, null,
                R.drawable.ic_launcher_supermoda);
    }

    /**
     * Pressing accept finishes the activity, since it cannot continue without the country list.
     */
    public static void showErrorDialogNoCountryList(Context context) {
        currentContext = context;
        buildDialog(context, R.string.app_not_available, R.string.country_list_error,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPreviousDialog();
                        ((Activity) currentContext).finish();
                    }
                }, R.string.button_accept, null, 0, null,
                R.drawable.ic_launcher_supermoda);
    }

    /**
     * Uses the info title, but pressing accept still finishes the activity.
     */
    public static void showErrorDialogFavoriteLoadDataFail(Context context) {
        currentContext = context;
        buildDialog(context, R.string.title_info, R.string.favorites_not_availables,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPreviousDialog();
                        ((Activity) currentContext).finish();
                    }
                }, R.string.button_accept, null, 0, null,
                R.drawable.ic_launcher_supermoda);
    }

}
