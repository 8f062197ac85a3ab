package com.weldanor.supermoda.model;

import java.io.Serializable;

/**
 * An ad banner document of the search server (ads:true).
 */
public class AdsItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields carry the document's names, so Gson fills them without annotations.
     */
    private String name;
    private String image;
    private String url;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
