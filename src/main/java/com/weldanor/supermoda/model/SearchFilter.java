/*
 * Holds an immutable search filter that travels between screens as an intent extra, as the drawer
 * does with "searchFilter". The parcel constructor reads the six fields in the order writeToParcel
 * writes them, and the platform rebuilds the object through CREATOR.
 */
package com.weldanor.supermoda.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user searches for: the stores ("TODASSTORES" or "a,b,"), the text, the category and
 * gender ("0" for all) and the price range (a maximum of 0 means no upper bound).
 */
public class SearchFilter implements Parcelable {

    private final String storeIds;
    private final String text;
    private final String categoryId;
    private final String genderId;
    /**
     * The prices are whole numbers. Callers such as the drawer pass 0 and 0 for an unbounded
     * range.
     */
    private final int priceFrom;
    private final int priceTo;

    public SearchFilter(String storeIds, String text, String categoryId, String genderId,
                        int priceFrom, int priceTo) {
        this.storeIds = storeIds;
        this.text = text;
        this.categoryId = categoryId;
        this.genderId = genderId;
        this.priceFrom = priceFrom;
        this.priceTo = priceTo;
    }

    /**
     * Reads strings and ints in exactly the order writeToParcel writes them; changing one order
     * without the other mixes up fields.
     */
    private SearchFilter(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(storeIds);
        out.writeString(text);
        out.writeString(categoryId);
        out.writeString(genderId);
        out.writeInt(priceFrom);
        out.writeInt(priceTo);
    }

    @Override
    public int describeContents() {
        // 0 because the filter holds no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this field by name to rebuild filters from intent extras.
     */
    public static final Parcelable.Creator<SearchFilter> CREATOR = new Parcelable.Creator<SearchFilter>() {
        public SearchFilter createFromParcel(Parcel in) {
            return new SearchFilter(in);
        }

        public SearchFilter[] newArray(int size) {
            return new SearchFilter[size];
        }
    };

    public String getStoreIds() {
        return storeIds;
    }

    public String getText() {
        return text;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getGenderId() {
        return genderId;
    }

    public int getPriceFrom() {
        return priceFrom;
    }

    public int getPriceTo() {
        return priceTo;
    }
}
