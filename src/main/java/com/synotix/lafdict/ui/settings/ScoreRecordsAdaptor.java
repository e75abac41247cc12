/*
 * Shows a list of score records in a RecyclerView, one inflated score-record row per item. Callers
 * feed data through updateRecords, which appends to the adapter's own list and triggers a full
 * redraw; onBindViewHolder then reads each record by position to fill the row's two labels.
 * isEmpty lets the host check whether any record has arrived yet.
 */
package com.synotix.lafdict.ui.settings;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.models.ScoreRecord;
import com.brilefen.utils.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScoreRecordsAdaptor extends RecyclerView.Adapter<ScoreRecordsAdaptor.ScoreRecordViewHolder> {

    /**
     * Owned by the adapter and only grown by updateRecords, so positions passed to
     * onBindViewHolder index straight into it.
     */
    private final List<ScoreRecord> records = new ArrayList<>();

    @NonNull
    @Override
    public ScoreRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve.
        View view = layoutInflater.inflate(R.layout.layout_score_record, parent, false);
        return new ScoreRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScoreRecordViewHolder holder, int position) {
        ScoreRecord record = records.get(position);
        // The points count is wrapped in <b> tags so Html.fromHtml renders it bold between the
        // reason text and the type text.
        String reason = String.format(Locale.getDefault(), "%s获得<b>%d</b>个%s",
                record.getHumanReadableReason(),
                record.getPoints(),
                record.getTypeStr());
        holder.lblReason.setText(Html.fromHtml(reason));
        holder.lblInformation.setText(IoUtils.formatDateTime(record.getCreated()));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void updateRecords(List<ScoreRecord> records) {
        // Appends rather than replaces, so repeated calls accumulate records and duplicates are
        // kept.
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public static class ScoreRecordViewHolder extends RecyclerView.ViewHolder {

        public TextView lblReason;
        public TextView lblInformation;

        public ScoreRecordViewHolder(View itemView) {
            super(itemView);

            lblInformation = itemView.findViewById(R.id.lblInformation);
            lblReason = itemView.findViewById(R.id.lblReason);
        }
    }

}
