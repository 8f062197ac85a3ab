package com.weldanor.supermoda.model;

import java.io.Serializable;

/**
 * A collection of the drawer, read from the search server (collections:true): its tag is both the
 * label and the text searched, its icon an image url.
 */
public class CollectionNavigationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The tag goes to the search as its text. The icon is a url, not a drawable.
     */
    private String tag;
    private String icon;

    public String getTag() {
        return tag;
    }

    public String getIcon() {
        return icon;
    }
}
