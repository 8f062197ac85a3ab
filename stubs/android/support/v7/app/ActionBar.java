/*
 * Stand-in for appcompat-v7's ActionBar, which no registry these machines reach serves. It passes
 * the calls the app makes on to the framework action bar of its activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        activity.getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        activity.getActionBar().setHomeButtonEnabled(enabled);
    }

    /**
     * The activity itself, as every caller casts it to ActionBarActivity.
     */
    public Context getThemedContext() {
        return activity;
    }
}
