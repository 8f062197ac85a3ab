/*
 * Holds one store as Gson reads it from the search server's JSON, mapping image_url onto imageUrl;
 * with no setters, only deserialization fills the fields and the getters just read them.
 */
package com.weldanor.supermoda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A store document of the search server (stores:true).
 */
public class Store implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    @SerializedName("image_url")
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
