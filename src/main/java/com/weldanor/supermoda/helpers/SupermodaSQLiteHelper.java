/*
 * Stores favourite products in one SQLite table keyed by product id, with the product's fields as
 * columns. Each public method opens the database from the helper it is given, does one write, read
 * or count, and closes it again, so no connection stays open between calls. loadFavorites pages
 * through the rows in save order, and searchFavorites marks a list of server products with whether
 * they are saved. toValues defines which fields are persisted; the app-set store logo and flags
 * are not among them.
 */
package com.weldanor.supermoda.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldanor.supermoda.model.SearchResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The favourites, kept on the device. Each method works on the helper it is given.
 */
public class SupermodaSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "supermoda.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = "favorites";

    public SupermodaSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, which the replace-on-conflict insert relies on. The column names
        // must match the keys in toValues and the select list in loadFavorites.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (id TEXT PRIMARY KEY, name TEXT, price REAL, url TEXT, "
                + "image_url TEXT, store_id TEXT, store_name TEXT, genero_id TEXT, categorys_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when the product is stored, whether or not it was among the favourites; it is kept
     * once, with the data given. False only when the write fails.
     */
    public boolean saveFavorite(SupermodaSQLiteHelper helper, SearchResult product) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // REPLACE deletes an existing row with the same id and inserts the new one. The row gets a
        // new rowid, so a re-saved favourite moves to the end of loadFavorites' order.
        // insertWithOnConflict returns -1 on failure.
        long row = db.insertWithOnConflict(TABLE_FAVORITES, null, toValues(product), SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return row != -1;
    }

    public void deleteFavorite(SupermodaSQLiteHelper helper, String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting an id that is not stored changes nothing.
        db.delete(TABLE_FAVORITES, "id = ?", new String[]{id});
        db.close();
    }

    public void updateFavorite(SupermodaSQLiteHelper helper, SearchResult product) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only an existing row with this id changes; for an unknown id nothing is inserted.
        db.update(TABLE_FAVORITES, toValues(product), "id = ?", new String[]{product.getId()});
        db.close();
    }

    public int countFavorites(SupermodaSQLiteHelper helper) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // queryNumEntries returns a long, narrowed here to int.
        int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_FAVORITES);
        db.close();
        return count;
    }

    /**
     * One page of favourites, in the order they were saved: count rows from offset. Each is marked
     * favourite, and discontinued until the server says otherwise.
     */
    public List<SearchResult> loadFavorites(SupermodaSQLiteHelper helper, int offset, int count) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // rowid follows insertion order. Example: offset 20 and count 10 give the 21st to 30th
        // rows saved. The indexes read below follow this select list.
        Cursor cursor = db.rawQuery("SELECT id, name, price, url, image_url, store_id, store_name, genero_id, "
                + "categorys_id FROM " + TABLE_FAVORITES + " ORDER BY rowid LIMIT ? OFFSET ?",
                new String[]{String.valueOf(count), String.valueOf(offset)});
        List<SearchResult> favorites = new ArrayList<SearchResult>();
        while (cursor.moveToNext()) {
            SearchResult favorite = new SearchResult();
            favorite.setId(cursor.getString(0));
            favorite.setName(cursor.getString(1));
            favorite.setPrice(cursor.getDouble(2));
            favorite.setUrl(cursor.getString(3));
            favorite.setImageUrl(cursor.getString(4));
            favorite.setStoreId(cursor.getString(5));
            favorite.setStoreName(cursor.getString(6));
            favorite.setGenderId(cursor.getString(7));
            favorite.setCategoryId(cursor.getString(8));
            // Server-only data such as the store logo is not stored, so it stays unset on these
            // objects.
            favorite.setIsFavorite(true);
            favorite.setIsDiscontinued(true);
            favorites.add(favorite);
        }
        cursor.close();
        db.close();
        return favorites;
    }

    /**
     * Marks each product of the list as favourite or not, as the database holds it.
     */
    public void searchFavorites(SupermodaSQLiteHelper helper, List<SearchResult> products) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // All saved ids are read once into a set, so each product needs one lookup instead of one
        // query.
        Cursor cursor = db.rawQuery("SELECT id FROM " + TABLE_FAVORITES, null);
        Set<String> ids = new HashSet<String>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        for (SearchResult product : products) {
            // Products not in the set are set to false, which also clears marks on favourites that
            // have since been deleted.
            product.setIsFavorite(ids.contains(product.getId()));
        }
    }

    /**
     * Keys must equal the column names from onCreate.
     */
    private ContentValues toValues(SearchResult product) {
        ContentValues values = new ContentValues();
        values.put("id", product.getId());
        values.put("name", product.getName());
        values.put("price", product.getPrice());
        values.put("url", product.getUrl());
        values.put("image_url", product.getImageUrl());
        values.put("store_id", product.getStoreId());
        values.put("store_name", product.getStoreName());
        values.put("genero_id", product.getGenderId());
        values.put("categorys_id", product.getCategoryId());
        return values;
    }
}
