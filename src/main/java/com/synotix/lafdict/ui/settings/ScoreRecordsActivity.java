/*
 * onCreate fixes the record type and headline from the intent extra. loadNextPage passes the
 * numeric type and page+1 to Profile.loadScoreRecords, and showRecords hands each page to the
 * adapter and stops paging on an empty one. The loading flag, cleared in always, keeps one request
 * at a time. The LoadMoreAdaptor wrapping the list calls loadNextPage through its loadMore signal.
 */
package com.synotix.lafdict.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.services.models.ScoreRecord;
import com.synotix.lafdict.utils.LafdictActivity;
import com.synotix.lafdict.utils.LoadMoreAdaptor;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The score or coin records (extra "type": "score" or "coin"), page by page.
 */
public class ScoreRecordsActivity extends LafdictActivity {
    private static final String TYPE_ARG = "type";
    /**
     * Numeric codes sent to loadScoreRecords; the extra only ever selects one of these two.
     */
    private static final int COIN_TYPE = 2;
    private static final int SCORE_TYPE = 1;

    private final ScoreRecordsAdaptor scoreRecordsAdaptor = new ScoreRecordsAdaptor();
    private final LoadMoreAdaptor<ScoreRecordsAdaptor.ScoreRecordViewHolder> loadMoreAdaptor = new LoadMoreAdaptor<>(scoreRecordsAdaptor);
    /**
     * Set once in onCreate and used for every page.
     */
    private int type;
    /**
     * Pages loaded so far; the first request is for page 1.
     */
    private int page;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_records);
        boolean coin = "coin".equals(getIntent().getStringExtra(TYPE_ARG));
        // Anything but "coin" in the extra, including no extra at all, selects score.
        type = coin ? COIN_TYPE : SCORE_TYPE;
        TextView lblHeadline = findViewById(R.id.lblHeadline);
        lblHeadline.setText(coin ? "金币记录" : "积分记录");
        RecyclerView lstScoreRecords = findViewById(R.id.lstScoreRecords);
        lstScoreRecords.setLayoutManager(new LinearLayoutManager(this));
        lstScoreRecords.setAdapter(loadMoreAdaptor);
        loadMoreAdaptor.loadMore.connect(this, (t, adaptor) -> t.loadNextPage());
        ImageView btnBack = findViewById(R.id.btnBack);
        WeakReference<ScoreRecordsActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v -> {
            if (self.get() != null) self.get().finish();
        });
        loadNextPage();
    }

    private void loadNextPage() {
        Profile profile = getLafdictServices().getMyProfile();
        // With no profile nothing loads, and loading stays false.
        if (loading || profile == null) {
            return;
        }
        loading = true;
        // For coin records, the first call asks for type 2, page 1.
        profile.loadScoreRecords(type, page + 1)
                .then(this, ScoreRecordsActivity::showRecords, ScoreRecordsActivity::reportError)
                .always(this, t -> t.loading = false);
    }

    private void showRecords(List<ScoreRecord> records) {
        // Advanced only on success, so a failed page is retried with the same number.
        page += 1;
        scoreRecordsAdaptor.updateRecords(records);
        loadMoreAdaptor.setCanLoadMore(!records.isEmpty());
    }

    private void reportError(LafdictException e) {
        // Remote errors show the server's message; other errors show a fixed load-failure text.
        Toast.makeText(this, e instanceof LafdictRemoteException
                ? ((LafdictRemoteException) e).getRemoteMessage() : "加载失败。请检查网络后重试。", Toast.LENGTH_SHORT).show();
    }
}
