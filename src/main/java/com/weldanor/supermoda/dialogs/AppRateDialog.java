/*
 * Counts app launches in stored preferences and offers a rate-the-app dialog once the count and
 * the time since the first recorded launch are high enough. init must run on each launch to
 * advance the counter; the dialog's buttons and its cancel then either turn off all later prompts
 * or restart counting from the current time.
 */
package com.weldanor.supermoda.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.weldanor.supermoda.R;
import com.weldanor.supermoda.handlers.PreferencesHandler;

/**
 * Java Activity Dialog that shows a dialog "rate this app" if conditions are meet. This dialog
 * provides 3 options: dismiss, remind later or go now. If user choose the "go now" option a PlayStore
 * intent is created and the app rate shouldn't appear again. If user chooses the "remind later"
 * option the session launch counter reset. The dialog is shown when the launch count reaches 4.
 */
public class AppRateDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Added to the first-launch time as milliseconds, so with 0 only the launch count decides when
     * the dialog appears.
     */
    private static final long MIN_DAYS_UNTIL_PROMPT = 0;
    private static final long MIN_LAUNCHES_UNTIL_PROMPT = 4;
    private Activity hostActivity;
    private PreferencesHandler preferences;

    public AppRateDialog(Activity hostActivity) {
        this.hostActivity = hostActivity;
        this.preferences = PreferencesHandler.getInstance(hostActivity);
    }

    public void init() {
        // Once the flag is set by go-now or dismiss, init does nothing at all, not even counting.
        if (!preferences.getAppRateDontShowAgain()) {
            // Stored counts 0, 1, 2, 3 become 1 to 4, so the fourth call shows the dialog, and
            // every later call shows it again until a button resets or disables it.
            long launchCount = preferences.getAppRateLaunchCount() + 1;
            preferences.saveAppRateLaunchCount(launchCount);

            Long dateFirstLaunch = preferences.getAppRateDateFirstLaunch();
            // A stored 0 means no first launch has been recorded yet, so the current time is saved
            // as the start.
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                preferences.saveAppRateDateFirstLaunch(dateFirstLaunch);
            }

            if (launchCount >= MIN_LAUNCHES_UNTIL_PROMPT) {
                if (System.currentTimeMillis() >= dateFirstLaunch +
                        (MIN_DAYS_UNTIL_PROMPT)) {
                    showDefaultDialog();
                }
            }
        }
    }

    private void showDefaultDialog() {
        String title = hostActivity.getString(R.string.apprate_title);
        String message = hostActivity.getString(R.string.apprate_message);
        String rate = hostActivity.getString(R.string.apprate_go_now);
        String remindLater = hostActivity.getString(R.string.apprate_remind_later);
        String dismiss = hostActivity.getString(R.string.apprate_dismiss);

        new AlertDialog.Builder(hostActivity)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher_supermoda)
                .setMessage(message)
                .setPositiveButton(rate, this)
                .setNegativeButton(dismiss, this)
                .setNeutralButton(remindLater, this)
                .setOnCancelListener(this)
                .create().show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with the back button is treated like "remind later": the count and start time
        // are reset.
        preferences.saveAppRateDateFirstLaunch(System.currentTimeMillis());
        preferences.saveAppRateLaunchCount(0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // Opens the store page for this package through the market URI scheme; without
                    // an app to handle it, a short toast appears instead.
                    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + hostActivity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(hostActivity, hostActivity.getString(R.string.apprate_noplaystore), Toast.LENGTH_SHORT).show();
                }
                // Prompts are turned off whether or not the store page could be opened.
                preferences.saveAppRateDontShowAgain(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                preferences.saveAppRateDontShowAgain(true);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Restarts counting, so the dialog comes back after four more launches.
                preferences.saveAppRateDateFirstLaunch(System.currentTimeMillis());
                preferences.saveAppRateLaunchCount(0);
                break;
        }
        // Every button closes the dialog after its preference changes are saved.
        dialog.dismiss();
    }
}
