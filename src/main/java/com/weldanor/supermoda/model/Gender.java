package com.weldanor.supermoda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A gender document of the search server (genero:true); id "0" means every gender.
 */
public class Gender implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("genero_id")
    private String genderId;
    private String name;

    public String getGenderId() {
        return genderId;
    }

    public String getName() {
        return name;
    }
}
