/*
 * Builds the drawer list and its click handling, which every screen shares. The adapter gets four
 * fixed entries at positions 0 to 3, a plain String label at 4, and from 5 on the collections that
 * the home load cached. The click listener tells collections apart by type and fixed entries by
 * position, so the constants here must follow the order the adapter adds items.
 */
package com.weldanor.supermoda.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.weldanor.supermoda.R;
import com.weldanor.supermoda.activities.FavoritesGridActivity;
import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.activities.SearchActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.activities.SettingsActivity;
import com.weldanor.supermoda.adapters.NavigationAdapter;
import com.weldanor.supermoda.handlers.InitialCacheHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer of every screen: Home, Search, Favourites and Settings, a separator, then the cached
 * collections.
 */
public class NavigationMenuConfigurator {

    /**
     * Positions match the add order in createNavigationAdapter. Home at 0 has no constant and
     * falls to the last branch of the click listener.
     */
    private static final int POSITION_SEARCH = 1;
    private static final int POSITION_FAVORITES = 2;
    private static final int POSITION_SETTINGS = 3;

    public static NavigationAdapter createNavigationAdapter(Context context) {
        List<Object> items = new ArrayList<Object>();
        items.add(new NavigationItem(R.drawable.ic_menu_home, context.getString(R.string.menu_home)));
        items.add(new NavigationItem(R.drawable.ic_menu_search, context.getString(R.string.menu_search)));
        items.add(new NavigationItem(R.drawable.ic_menu_favorites, context.getString(R.string.menu_favorites)));
        items.add(new NavigationItem(R.drawable.ic_menu_settings, context.getString(R.string.menu_settings)));
        // A plain String serves as the section label, which is why the list is typed as Object.
        items.add(context.getString(R.string.menu_collections));
        // Null when nothing is cached yet, as on a first run before the home load ends; then only
        // the fixed entries and the label show.
        List<CollectionNavigationItem> collections = InitialCacheHandler.readCollectionNavigationItemsCache(context);
        if (collections != null) {
            items.addAll(collections);
        }
        return new NavigationAdapter(context, items);
    }

    /**
     * Opens the picked screen and closes the drawer; a collection opens the results of its tag over
     * every store, gender and category.
     */
    public static AdapterView.OnItemClickListener createNavigationItemClickListener(final ActionBarActivity activity,
                                                                                   final DrawerLayout drawerLayout) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                Intent intent;
                // Collections are matched by type first because their positions shift with the
                // cache.
                if (item instanceof CollectionNavigationItem) {
                    intent = new Intent(activity, SearchProductResultsGridActivity.class);
                    // All stores, the tag as the search text, "0" for every category and gender,
                    // and a price range of 0 to 0, which means no upper bound.
                    intent.putExtra("searchFilter", new SearchFilter("TODASSTORES",
                            ((CollectionNavigationItem) item).getTag(), "0", "0", 0, 0));
                } else if (position == POSITION_SEARCH) {
                    intent = new Intent(activity, SearchActivity.class);
                } else if (position == POSITION_FAVORITES) {
                    intent = new Intent(activity, FavoritesGridActivity.class);
                } else if (position == POSITION_SETTINGS) {
                    intent = new Intent(activity, SettingsActivity.class);
                } else {
                    // Reached by Home and by a tap on the label. CLEAR_TOP with SINGLE_TOP
                    // finishes the screens above an existing home and hands it the intent, so that
                    // home is reused instead of being created again.
                    intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                // Closed before the new screen starts, so the drawer is shut when the user comes
                // back.
                drawerLayout.closeDrawer(Gravity.START);
                activity.startActivity(intent);
            }
        };
    }
}
