/*
 * Shows query results in a RecyclerView, one row per Word with its text and short paraphrase, and
 * reports a tapped row through the public clicked signal. The owner replaces the whole list with
 * setWords. Each bind attaches a fresh listener that knows the row's Word and emits it when either
 * label is tapped.
 */
package com.synotix.lafdict.ui.search;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询到的单词列表。
 *
 */
public class QueryResultAdaptor extends RecyclerView.Adapter<QueryResultAdaptor.QueryResultViewHolder>
{
    /**
     * Starts as an empty list, so getItemCount returns 0 until the first setWords.
     */
    private List<Word> words = new ArrayList<>(0);
    public Signal<Word> clicked = new Signal<>();

    public List<Word> getWords()
    {
        return words;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row; later edits to that list
     * appear only after another notify call.
     */
    public void setWords(List<Word> words)
    {
        this.words = words;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public QueryResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_query_result_item, parent, false);
        return new QueryResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QueryResultViewHolder viewHolder, int position)
    {
        Word word = words.get(position);
        viewHolder.lblWordText.setText(word.getText());
        viewHolder.lblWordShortParaphrase.setText(word.getShortParaphrase());
        // A new listener per bind ties the click to the word now at this position, since recycled
        // holders are rebound to other words.
        MyOnClickListener listener = new MyOnClickListener(this, word);
        viewHolder.lblWordShortParaphrase.setOnClickListener(listener);
        viewHolder.lblWordText.setOnClickListener(listener);
    }

    @Override
    public int getItemCount()
    {
        return words.size();
    }

    public static class QueryResultViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView lblWordText;
        private final TextView lblWordShortParaphrase;

        private QueryResultViewHolder(@NonNull View itemView)
        {
            super(itemView);
            lblWordText = itemView.findViewById(R.id.lblWordText);
            lblWordShortParaphrase = itemView.findViewById(R.id.lblWordShortParaphrase);
        }
    }

    private static class MyOnClickListener implements View.OnClickListener
    {
        /**
         * Held weakly so a listener left on a recycled view does not keep an old word or the
         * adaptor alive; the words list keeps the current words reachable.
         */
        private final WeakReference<Word> word;
        private final WeakReference<QueryResultAdaptor> self;

        private MyOnClickListener(QueryResultAdaptor self, Word word)
        {
            this.self = new WeakReference<>(self);
            this.word = new WeakReference<>(word);
        }

        @Override
        public void onClick(View v)
        {
            // If either target has been collected, the tap is ignored.
            if (self.get() == null || word.get() == null)
                return;
            switch (v.getId())
            {
                case R.id.lblWordText:
                case R.id.lblWordShortParaphrase:
                    self.get().clicked.emit(word.get());
                default:
                    break;
            }
        }
    }
}
