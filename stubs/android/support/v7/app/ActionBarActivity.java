/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry these machines reach serves.
 * Only what the app calls: support-v4's FragmentActivity with getSupportActionBar() over the
 * framework action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * Never null here, unlike appcompat's.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(this);
        }
        return supportActionBar;
    }
}
