/*
 * Stores a file under a cache key through the database helper on a background thread.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.brilefen.utils.Ignored;

import java.io.File;

public class InsertCacheAsyncTask extends BaseAsyncTask<Ignored> {

    public InsertCacheAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * Arguments must be passed in this order with exact runtime classes LafdictDatabaseHelper,
     * String and File, or the reflective lookup fails.
     */
    public Ignored run(LafdictDatabaseHelper databaseHelper, String key, File file) {
        databaseHelper.insertCacheItem(key, file);
        return new Ignored();
    }
}
