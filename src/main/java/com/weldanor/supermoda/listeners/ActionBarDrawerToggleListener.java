/*
 * Extends the support drawer toggle so that every open or close of the drawer also makes the given
 * activity rebuild its options menu, on top of the base toggle's own indicator handling.
 */
package com.weldanor.supermoda.listeners;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * The drawer toggle of every screen with a drawer; the options menu is rebuilt when the drawer
 * opens or closes.
 */
public class ActionBarDrawerToggleListener extends ActionBarDrawerToggle {

    /**
     * Kept only to reach the activity's menu on drawer events.
     */
    private final ActionBarActivity activity;

    public ActionBarDrawerToggleListener(ActionBarActivity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                         int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        // The base toggle uses these resources for the indicator icon and the accessibility
        // descriptions of the open and closed states.
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        activity.supportInvalidateOptionsMenu();
    }
}
