/*
 * Persists startup data in the app's cache directory with Java serialization, using one fixed file
 * for each kind of data: store, category, gender and promoted query results, the country list,
 * collection navigation items and ads items. Each public read and write pair wraps writeCache or
 * readCache with its file name and casts the result back. Failures never reach callers: writes are
 * logged and dropped, and reads log the error and return null. A first run without the file also
 * gives null, so callers must treat null as no cache.
 */
package com.weldanor.supermoda.handlers;

import android.content.Context;
import android.util.Log;

import com.weldanor.supermoda.model.AdsItem;
import com.weldanor.supermoda.model.CollectionNavigationItem;
import com.weldanor.supermoda.model.Country;
import com.weldanor.supermoda.model.QueryResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class InitialCacheHandler {

    private static final String TAG = InitialCacheHandler.class.getSimpleName();
    private static final String FILE_NAME_STORE_CACHE = "queryStore.cache";
    private static final String FILE_NAME_CATEGORY_CACHE = "queryCategory.cache";
    private static final String FILE_NAME_GENDER_CACHE = "queryGender.cache";
    private static final String FILE_NAME_PROMOTED_CACHE = "queryPromoted.cache";
    private static final String FILE_NAME_COUNTRY_LIST_CACHE = "countryList.cache";
    private static final String FILE_NAME_COLLECTIONNAVIGATION_ITEM_CACHE = "collectionNavigationItem.cache";
    private static final String FILE_NAME_ADS_ITEM_CACHE = "adsItem.cache";

    /**
     * Replaces the file's previous content with the whole object graph; every object in that graph
     * must be Serializable, or writeObject throws an IOException that is logged here.
     */
    private static void writeCache(Context context, Object dataToCache, String file) {
        try (FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir() + "/" + file));
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(dataToCache);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // here it arises when the file cannot be created or opened.
            Log.e(TAG, "File " + file + " not found", e);
        } catch (IOException e) {
            Log.e(TAG, "IO error in " + file, e);
        } catch (Exception e) {
            Log.e(TAG, "General error writing " + file, e);
        }
    }

    /**
     * Returns the deserialized object, or null on any failure, including a missing file, a corrupt
     * stream or a stored class that cannot be loaded.
     */
    private static Object readCache(Context context, String file) {
        Object dataCache = null;

        // The streams are closed whether or not the read succeeds.
        try (FileInputStream fis = new FileInputStream(new File(context.getCacheDir() + "/" + file));
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            dataCache = ois.readObject();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File " + file + " not found", e);
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "File " + file + " corrupted", e);
        } catch (IOException e) {
            Log.e(TAG, "IO error in " + file, e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class to " + file + " not found", e);
        } catch (Exception e) {
            Log.e(TAG, "General error reading " + file, e);
        }

        return dataCache;
    }

    public static void writeStoreCache(Context context, QueryResponseBody queryResponseBody) {
        writeCache(context, queryResponseBody, FILE_NAME_STORE_CACHE);
    }

    public static QueryResponseBody readStoreCache(Context context) {
        // A stored object of some other type would throw ClassCastException here, outside
        // readCache's catches.
        return (QueryResponseBody) readCache(context, FILE_NAME_STORE_CACHE);
    }

    public static void writeCategoryCache(Context context, QueryResponseBody queryResponseBody) {
        writeCache(context, queryResponseBody, FILE_NAME_CATEGORY_CACHE);
    }

    public static QueryResponseBody readCategoryCache(Context context) {
        return (QueryResponseBody) readCache(context, FILE_NAME_CATEGORY_CACHE);
    }

    public static void writeGenderCache(Context context, QueryResponseBody queryResponseBody) {
        writeCache(context, queryResponseBody, FILE_NAME_GENDER_CACHE);
    }

    public static QueryResponseBody readGenderCache(Context context) {
        return (QueryResponseBody) readCache(context, FILE_NAME_GENDER_CACHE);
    }

    public static void writePromotedCache(Context context, QueryResponseBody queryResponseBody) {
        writeCache(context, queryResponseBody, FILE_NAME_PROMOTED_CACHE);
    }

    public static QueryResponseBody readPromotedCache(Context context) {
        return (QueryResponseBody) readCache(context, FILE_NAME_PROMOTED_CACHE);
    }

    public static void writeCountryListCache(Context context, List<Country> countryList){
        writeCache(context, countryList, FILE_NAME_COUNTRY_LIST_CACHE);
    }

    public static List<Country> readCountryListCache(Context context){
        // The cast to a generic List is unchecked, so element types are not verified, and a
        // mismatch only shows up when the elements are used.
        return (List<Country>) readCache(context, FILE_NAME_COUNTRY_LIST_CACHE);
    }

    public static void writeCollectionNavigationItemsCache(Context context, List<CollectionNavigationItem> collectionNavigationItemList){
        writeCache(context, collectionNavigationItemList, FILE_NAME_COLLECTIONNAVIGATION_ITEM_CACHE);
    }

    public static List<CollectionNavigationItem> readCollectionNavigationItemsCache(Context context){
        return (List<CollectionNavigationItem>) readCache(context, FILE_NAME_COLLECTIONNAVIGATION_ITEM_CACHE);
    }

    public static void writeAdsItemsCache(Context context, List<AdsItem> adsItemList){
        writeCache(context, adsItemList, FILE_NAME_ADS_ITEM_CACHE);
    }

    public static List<AdsItem> readAdsItemsCache(Context context){
        return (List<AdsItem>) readCache(context, FILE_NAME_ADS_ITEM_CACHE);
    }
}
