/*
 * Reads all saved search history through the database helper on a background thread and delivers
 * the list.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.SearchHistory;

import java.util.List;

public class LoadAllSearchHistoryAsyncTask extends BaseAsyncTask<List<SearchHistory>> {

    public LoadAllSearchHistoryAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * Returns whatever list the helper produces; the Deferred's callback receives it unchanged.
     */
    public List<SearchHistory> run(LafdictDatabaseHelper databaseHelper) {
        return databaseHelper.loadAllSearchHistory();
    }
}
