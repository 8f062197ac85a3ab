package com.weldanor.supermoda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category document of the search server (categorys:true); id "0" means every category.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Read from the document's "categorys_id" field. "0" stands for all categories in a filter.
     */
    @SerializedName("categorys_id")
    private String categoryId;
    private String name;

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }
}
