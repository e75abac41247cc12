/*
 * Saves a search history entry through the database helper on a background thread.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.SearchHistory;
import com.brilefen.utils.Ignored;

public class InsertSearchHistoryAsyncTask extends BaseAsyncTask<Ignored> {

    public InsertSearchHistoryAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * The helper and history arguments must have exactly these runtime classes, in this order, for
     * the reflective lookup to match.
     */
    public Ignored run(LafdictDatabaseHelper databaseHelper, SearchHistory searchHistory) {
        databaseHelper.insertSearchHistory(searchHistory);
        return new Ignored();
    }
}
