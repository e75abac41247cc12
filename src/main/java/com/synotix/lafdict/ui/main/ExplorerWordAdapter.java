package com.synotix.lafdict.ui.main;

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
 * Shows a list of Word rows; tapping a row emits that word's text on clicked.
 */
public class ExplorerWordAdapter extends RecyclerView.Adapter<ExplorerWordAdapter.WordViewHolder> {

    private List<Word> words = new ArrayList<>();

    @SuppressWarnings("WeakerAccess")
    public Signal<String> clicked = new Signal<>();

    /**
     * Keeps the given list itself rather than a copy, so addWords later appends into it; that list
     * must therefore accept addAll.
     */
    public void setWords(List<Word> words) {
        this.words = words;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.layout_channel_word_item, viewGroup, false);
        return new WordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WordViewHolder wordViewHolder, int position) {
        Word word = words.get(position);
        wordViewHolder.txtWord.setText(word.getText());
        wordViewHolder.txtImageNumber.setText(String.valueOf(word.getImageNumber()));
        wordViewHolder.lblShortParaphrase.setText(String.valueOf(word.getShortParaphrase()));

        // The listener captures the text at bind time, and rebinding a recycled view replaces it,
        // so a tap reports the row currently shown.
        MyClickListener listener = new MyClickListener(ExplorerWordAdapter.this, word.getText());
        wordViewHolder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    public void addWords(List<Word> newWords) {
        // Read before addAll so the range starts at the old end: with 10 rows and 5 new ones,
        // positions 10 to 14 are announced.
        int size = words.size();
        words.addAll(newWords);
        this.notifyItemRangeInserted(size, newWords.size());
    }

    private static class MyClickListener implements View.OnClickListener {

        /**
         * Held weakly so row views don't keep the adapter alive; a tap after it is collected does
         * nothing.
         */
        private final WeakReference<ExplorerWordAdapter> self;
        private final String wordText;

        private MyClickListener(ExplorerWordAdapter self, String wordText) {
            this.self = new WeakReference<>(self);
            this.wordText = wordText;
        }

        @Override
        public void onClick(View view) {
            if (self.get() == null) {
                return;
            }
            self.get().clicked.emit(wordText);
        }
    }// end MyClickListener

    public static class WordViewHolder extends RecyclerView.ViewHolder {

        private TextView txtWord;
        private TextView txtImageNumber;
        private TextView lblShortParaphrase;

        public WordViewHolder(View itemView) {
            super(itemView);
            this.txtWord = itemView.findViewById(R.id.txtWord);
            this.txtImageNumber = itemView.findViewById(R.id.txtImageNumber);
            this.lblShortParaphrase = itemView.findViewById(R.id.lblShortParaphrase);
        }
    }
}
