/*
 * Drives AppRateDialog through repeated launches on one activity, checking through
 * PreferencesHandler that launches are counted, that the prompt comes on the fourth, and what each
 * of its three buttons leads to.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.weldanor.supermoda.dialogs.AppRateDialog;
import com.weldanor.supermoda.handlers.PreferencesHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRateDialogTest extends AppTestBase {

    private AlertDialog launch(Activity activity) {
        // Clearing the last dialog first means a null result shows this launch displayed none.
        ShadowAlertDialog.reset();
        new AppRateDialog(activity).init();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets any work the click posted to the main looper run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePromptComesOnTheFourthLaunchAndEachButtonDecidesWhatFollows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHandler preferences = PreferencesHandler.getInstance(app);
        for (int i = 1; i <= 3; i++) {
            assertNull(launch(activity));
        }
        // The three silent launches have been counted, so the next one shows the prompt.
        assertEquals(3, preferences.getAppRateLaunchCount());

        // Later: the count starts again.
        press(launch(activity), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, preferences.getAppRateLaunchCount());
        // After the reset to 0, launches are silent for three more, and the prompt returns on the
        // fourth.
        for (int i = 1; i <= 3; i++) {
            assertNull(launch(activity));
        }

        // Rate now: the store opens and the prompt never comes back.
        press(launch(activity), DialogInterface.BUTTON_POSITIVE);
        // Rating opens the store page for the app's own package id.
        assertEquals("market://details?id=com.weldanor.supermoda",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(preferences.getAppRateDontShowAgain());
        // Once the flag is set, a launch shows nothing, whatever the launch count is.
        assertNull(launch(activity));

        // No thanks: never again either.
        preferences.saveAppRateDontShowAgain(false);
        // The flag was cleared above so the prompt shows again and the negative button can be
        // checked from the same state.
        press(launch(activity), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences.getAppRateDontShowAgain());
        assertNull(launch(activity));
    }
}
