/*
 * Keeps the list of past searches for the search screen. It loads the list from the services
 * object when built and writes each change back through the same object. addItem puts new entries
 * at the front and persists them, while clear empties both the list on screen and the stored
 * history. Rows reuse the query result item layout, and a tapped row's entry is emitted through
 * the clicked signal.
 */
package com.synotix.lafdict.ui.search;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.SearchHistory;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史列表。
 *
 */
public class SearchHistoryAdaptor extends RecyclerView.Adapter<SearchHistoryAdaptor.SearchHistoryViewHolder>
{
    /**
     * Empty until the load started in the constructor finishes, so no rows show at first.
     */
    private List<SearchHistory> history = new ArrayList<>(0);
    public Signal<SearchHistory> clicked = new Signal<>();
    private final LafdictDatabaseHelper helper;
    private final LafdictServices lafdictServices;

    public SearchHistoryAdaptor(LafdictServices lafdictServices)
    {
        this.lafdictServices = lafdictServices;
        this.helper = lafdictServices.getDatabaseHelper();
        Deferred<List<SearchHistory>, LafdictException> deferred = lafdictServices.loadAllSearchHistory();
        // When the load succeeds, setHistory is called on this adaptor with the loaded list,
        // replacing whatever it holds by then.
        deferred.done(this, SearchHistoryAdaptor::setHistory);
    }

    public List<SearchHistory> getHistory()
    {
        // Returns the live list, not a copy.
        return history;
    }

    public void setHistory(List<SearchHistory> history)
    {
        this.history = history;
        this.notifyDataSetChanged();
    }

    public void clear()
    {
        // Clears the list object in place, so any other holder of it, such as a caller of
        // getHistory, also sees it empty.
        this.history.clear();
        lafdictServices.removeAllSearchHistory();
        notifyDataSetChanged();
    }

    /**
     * Duplicates are checked by word text only. Example: with history [apple, pear], adding pear
     * changes nothing and leaves pear where it is; adding fig gives [fig, apple, pear].
     */
    public void addItem(Word word)
    {
        // 先检查下这个单词是否已经加入到历史列表里面了。
        for (SearchHistory entry : history)
        {
            if (IoUtils.equals(word.getText(), entry.getText()))
                return;
        }
        SearchHistory searchHistory = new SearchHistory();
        searchHistory.setText(word.getText());
        searchHistory.setShortParaphrase(word.getShortParaphrase());
        // 新的历史添加到开头。
        this.history.add(0, searchHistory);
        this.lafdictServices.insertSearchHistory(searchHistory);
        // Matches the insert at index 0, so only the new top row is added instead of redrawing the
        // whole list.
        notifyItemInserted(0);
    }

    @NonNull
    @Override
    public SearchHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Uses the query result row layout; the holder looks up the same two label ids.
        View view = inflater.inflate(R.layout.layout_query_result_item, parent, false);
        return new SearchHistoryViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return history.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHistoryViewHolder viewHolder, int position)
    {
        SearchHistory searchHistory = history.get(position);
        viewHolder.lblWordText.setText(searchHistory.getText());
        viewHolder.lblWordShortParaphrase.setText(searchHistory.getShortParaphrase());
        // A new listener per bind makes a recycled row report the entry it now shows.
        MyOnClickListener listener = new MyOnClickListener(this, searchHistory);
        viewHolder.lblWordShortParaphrase.setOnClickListener(listener);
        viewHolder.lblWordText.setOnClickListener(listener);

    }

    public static class SearchHistoryViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView lblWordText;
        private final TextView lblWordShortParaphrase;

        private SearchHistoryViewHolder(@NonNull View itemView)
        {
            super(itemView);
            lblWordText = itemView.findViewById(R.id.lblWordText);
            lblWordShortParaphrase = itemView.findViewById(R.id.lblWordShortParaphrase);
        }
    }

    private static class MyOnClickListener implements View.OnClickListener
    {
        /**
         * Weak references keep a listener on a recycled view from holding an old entry or the
         * adaptor; once either is collected, a tap does nothing.
         */
        private final WeakReference<SearchHistoryAdaptor> self;
        private final WeakReference<SearchHistory> history;

        private MyOnClickListener(SearchHistoryAdaptor self, SearchHistory history)
        {
            this.self = new WeakReference<>(self);
            this.history = new WeakReference<>(history);
        }

        @Override
        public void onClick(View v)
        {
            if (self.get() == null || history.get() == null)
                return;
            switch (v.getId())
            {
                case R.id.lblWordText:
                case R.id.lblWordShortParaphrase:
                    self.get().clicked.emit(history.get());
                default:
                    break;
            }
        }
    }
}
