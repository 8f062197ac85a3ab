/*
 * Holds one product. Gson fills it from a search server document, with annotations mapping the
 * server's field names, and loadFavorites builds it by hand from the favourites table. It is
 * Parcelable so product lists can travel in intents, as "productsList" does, and Serializable so
 * it can be written to caches. The store logo and the favourite and discontinued flags are set
 * afterwards by the app, and the parcel format carries them while the favourites table does not.
 */
package com.weldanor.supermoda.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product document of the search server. The store image url and the favourite and
 * discontinued flags are not in the document: the app sets them.
 */
public class SearchResult implements Parcelable, Serializable {

    /**
     * Serialized objects written with a different value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private double price;
    private String url;
    /**
     * The annotation names the JSON key. The Java field can be renamed freely, but changing the
     * annotation breaks the mapping.
     */
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("store_name")
    private String storeName;
    /**
     * Filled in by MainActivity from the stores' logo urls, matched on storeId.
     */
    private String storeImageUrl;
    @SerializedName("genero_id")
    private String genderId;
    @SerializedName("categorys_id")
    private String categoryId;
    /**
     * Set by searchFavorites for server results, and to true for every row that loadFavorites
     * returns.
     */
    private boolean isFavorite;
    private boolean isDiscontinued;

    /**
     * Used by loadFavorites, which fills every field through the setters.
     */
    public SearchResult() {
    }

    /**
     * Reads the twelve values in the order writeToParcel writes them. Any new field must go into
     * both at the same place.
     */
    private SearchResult(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = in.readDouble();
        url = in.readString();
        imageUrl = in.readString();
        storeId = in.readString();
        storeName = in.readString();
        storeImageUrl = in.readString();
        genderId = in.readString();
        categoryId = in.readString();
        // Booleans travel as 1 or 0; any other int reads back as false.
        isFavorite = in.readInt() == 1;
        isDiscontinued = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeDouble(price);
        out.writeString(url);
        out.writeString(imageUrl);
        out.writeString(storeId);
        out.writeString(storeName);
        out.writeString(storeImageUrl);
        out.writeString(genderId);
        out.writeString(categoryId);
        // Written as ints to match the reads in the parcel constructor.
        out.writeInt(isFavorite ? 1 : 0);
        out.writeInt(isDiscontinued ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreImageUrl() {
        return storeImageUrl;
    }

    public void setStoreImageUrl(String storeImageUrl) {
        this.storeImageUrl = storeImageUrl;
    }

    public String getGenderId() {
        return genderId;
    }

    public void setGenderId(String genderId) {
        this.genderId = genderId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean getIsDiscontinued() {
        return isDiscontinued;
    }

    public void setIsDiscontinued(boolean isDiscontinued) {
        this.isDiscontinued = isDiscontinued;
    }
}
