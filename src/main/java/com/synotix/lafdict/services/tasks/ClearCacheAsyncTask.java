/*
 * Clears the cache stored through the database helper on a background thread.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.brilefen.utils.Ignored;

public class ClearCacheAsyncTask extends BaseAsyncTask<Ignored> {

    public ClearCacheAsyncTask(LafdictDataManager lafdictDataManager) {
        super(lafdictDataManager);
    }

    /**
     * The helper's runtime class must be exactly LafdictDatabaseHelper for the reflective lookup
     * to match.
     */
    public Ignored run(LafdictDatabaseHelper databaseHelper) {
        databaseHelper.clearCache();
        return new Ignored();
    }
}
