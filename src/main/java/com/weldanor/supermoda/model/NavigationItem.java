package com.weldanor.supermoda.model;

/**
 * A fixed entry of the drawer: an icon resource and its label.
 */
public class NavigationItem {

    /**
     * A drawable resource id, unlike a collection's icon url.
     */
    private final int icon;
    private final String tag;

    public NavigationItem(int icon, String tag) {
        this.icon = icon;
        this.tag = tag;
    }

    public int getIcon() {
        return icon;
    }

    public String getTag() {
        return tag;
    }
}
