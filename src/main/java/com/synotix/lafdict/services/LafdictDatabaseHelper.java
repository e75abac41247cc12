/*
 * Manages the SQLite file lafdict.db at schema version 3, with tables for search history,
 * downloaded-file cache entries and day_star records. onCreate builds all three tables. onUpgrade
 * and onDowngrade add or drop tables step by step through switch fall-through. Each write runs in
 * its own transaction; an SQLException is logged and swallowed, so callers never see a write fail.
 * The read methods build plain Java lists, maps or booleans from cursors, and the
 * try-with-resources blocks close every cursor.
 */
package com.synotix.lafdict.services;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synotix.lafdict.services.models.SearchHistory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LafdictDatabaseHelper extends SQLiteOpenHelper {

    private final static Logger logger = Logger.getLogger(LafdictDatabaseHelper.class.getName());
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old version on the next
     * open.
     */
    private final static int DATABASE_VERSION = 3;
    private final static String DATABASE_NAME = "lafdict.db";

    LafdictDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table search_history (" +
                "id integer primary key," +
                "text text," +
                "paraphrase text," +
                "created datetime default CURRENT_TIMESTAMP" +
                ");");
        sqLiteDatabase.execSQL("create table cache (" +
                "id integer primary key," +
                "url text," +
                "path text," +
                "created datetime default CURRENT_TIMESTAMP" +
                ");");
        sqLiteDatabase.execSQL("create table day_star (" +
                "id integer primary key," +
                "day text," +
                "image_uid text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cases fall through: from version 1 both the cache and day_star steps run; from 2 only
        // day_star is created; any other old version runs onCreate.
        switch (oldVersion) {
            case 1:
                sqLiteDatabase.execSQL("create table cache (" +
                        "id integer primary key," +
                        "url text," +
                        "path text," +
                        "created datetime default CURRENT_TIMESTAMP" +
                        ");");
                // Adds a row with only created set, so its text and paraphrase are null.
                sqLiteDatabase.execSQL("insert into search_history (created) values (datetime('now'));");
            case 2:
                sqLiteDatabase.execSQL("create table day_star (" +
                        "id integer primary key," +
                        "day text," +
                        "image_uid text" +
                        ");");
                break;
            default:
                onCreate(sqLiteDatabase);
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Falls through as well: going to version 1 drops cache and day_star, going to 2 drops
        // only day_star, and other targets drop nothing.
        switch (newVersion) {
            case 1:
                sqLiteDatabase.execSQL("drop table if exists cache");
            case 2:
                sqLiteDatabase.execSQL("drop table if exists day_star");
            default:
                break;
        }
    }

    public void insertSearchHistory(SearchHistory item) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("insert into search_history (text,paraphrase,created) values (?,?,datetime('now'));",
                    new Object[] {item.getText(), item.getShortParaphrase()});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "can not insert search history.", e);
        } finally {
            db.endTransaction();
        }
    }

    public void removeAllSearchHistory() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("delete from search_history;");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "can not remove all search history.", e);
        } finally {
            db.endTransaction();
        }
    }

    public List<SearchHistory> loadAllSearchHistory() {
        SQLiteDatabase db = getReadableDatabase();
        List<SearchHistory> historyList = new ArrayList<>();
        // Newest first by created; rows that fail isValid are skipped instead of returned.
        try (Cursor cursor = db.rawQuery("select text,paraphrase from search_history order by created desc;", new String[0])){
            while (cursor.moveToNext()) {
                SearchHistory item = new SearchHistory();
                item.setText(cursor.getString(0));
                item.setShortParaphrase(cursor.getString(1));
                if (! item.isValid()) {
                    continue;
                }
                historyList.add(item);
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "can not load search history.", e);
        }
        return historyList;
    }

    public Map<String, File> loadCache() {
        SQLiteDatabase db = getReadableDatabase();
        Map<String, File> cacheItems = new HashMap<>();
        try (Cursor cursor = db.rawQuery("select url,path from cache;", new String[0])){
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                String path = cursor.getString(1);
                File file = new File(path);
                // Skips entries whose file is unreadable, not a regular file, or empty; if a URL
                // appears more than once, the last row the cursor reads wins in the map.
                if (!file.canRead() || !file.isFile() || file.length() <= 0)
                    continue;
                cacheItems.put(url, file);
            }
        }
        return cacheItems;
    }

    public void insertCacheItem(String url, File file) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // No unique constraint on url, so downloading the same URL again adds another row.
            db.execSQL("insert into cache (url,path) values (?,?);", new String[] {url, file.getAbsolutePath()});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Unlike the search history methods, this log call leaves out the exception.
            logger.log(Level.WARNING, "can not insert cache item.");
        } finally {
            db.endTransaction();
        }
    }

    public void insertDayStar(String day, String imageUid) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("insert into day_star (day,image_uid) values (?,?);", new String[] {day, imageUid});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "can not insert day_star item.");
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasDayStar(String day) {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always returns exactly one row, so the loop returns on its first pass; the
        // final false is reached only if the cursor is empty.
        try (Cursor cursor = db.rawQuery("select count(*) from day_star where day=?", new String[] {day})) {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        }
        return false;
    }

    public void clearCache() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the rows are deleted; files on disk are left in place.
            db.execSQL("delete from cache;", new String[0]);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "can not clear cache.");
        } finally {
            db.endTransaction();
        }
    }
}
