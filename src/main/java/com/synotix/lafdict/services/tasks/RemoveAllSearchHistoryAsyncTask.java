/*
 * Clears the stored search history through the database helper passed to run, with no network
 * request, and returns an Ignored marker.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.brilefen.utils.Ignored;

public class RemoveAllSearchHistoryAsyncTask extends BaseAsyncTask<Ignored> {

    public RemoveAllSearchHistoryAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run(LafdictDatabaseHelper databaseHelper) {
        databaseHelper.removeAllSearchHistory();
        return new Ignored();
    }

}
