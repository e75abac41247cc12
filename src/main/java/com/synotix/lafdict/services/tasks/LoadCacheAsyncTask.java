/*
 * Loads the cache's key-to-file map through the database helper on a background thread.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;

import java.io.File;
import java.util.Map;

public class LoadCacheAsyncTask extends BaseAsyncTask<Map<String, File>> {

    public LoadCacheAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * The map comes straight from the helper and is passed on unchanged.
     */
    public Map<String, File> run(LafdictDatabaseHelper databaseHelper) {
        return databaseHelper.loadCache();
    }
}
