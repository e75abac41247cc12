/*
 * Lets the user search for a word and pick one, returning its text to the caller as the activity
 * result. A query starts when the keyboard's search key is pressed and after each non-empty edit,
 * and its words fill the result list. Tapping a result closes the screen with RESULT_OK. Handlers
 * reach the activity through a weak reference or through the receiver given to connect and done.
 */
package com.synotix.lafdict.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 搜索并选择一个单词，将其文本作为结果返回。
 *
 */
public class SelectWordActivity extends LafdictActivity
{
    private QueryResultAdaptor queryResultAdaptor;

    /**
     * Intent extra key under which select puts the chosen word's text.
     */
    public static final String WORD_TEXT_ARG = "word_text";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_word);
        ImageView backButton = findViewById(R.id.btnBack);
        // Held by the back and editor listeners so they do not keep a finished activity alive;
        // each checks it before use.
        WeakReference<SelectWordActivity> self = new WeakReference<>(this);
        backButton.setOnClickListener(v -> {
            if (self.get() == null)
                return;
            self.get().finish();
        });
        EditText txtQueryWord = findViewById(R.id.txtQueryWord);
        // Unlike the search screen, the keyboard's search key runs a query here; returning true
        // marks the action as handled.
        txtQueryWord.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                if (self.get() != null)
                    self.get().performSearch();
                return true;
            }
            return false;
        });
        txtQueryWord.addTextChangedListener(new OnTextChangedListener(this));
        RecyclerView lstQueryResult = findViewById(R.id.lstQueryResult);
        lstQueryResult.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        queryResultAdaptor = new QueryResultAdaptor();
        lstQueryResult.setAdapter(queryResultAdaptor);
        queryResultAdaptor.clicked.connect(this, (activity, word) -> {
            // 选中单词后返回结果。
            activity.select(word);
        });

    }

    /**
     * Puts the word text under WORD_TEXT_ARG, sets RESULT_OK and closes; Android delivers the
     * result to the caller once this activity finishes.
     */
    private void select(Word word)
    {
        Intent intent = new Intent();
        intent.putExtra(WORD_TEXT_ARG, word.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void performSearch()
    {
        EditText txtQueryWord = findViewById(R.id.txtQueryWord);
        String text = txtQueryWord.getText().toString();
        // With an empty box nothing is queried, and the list keeps its last words.
        if (IoUtils.isEmpty(text))
            return;
        searchWord(text);
    }

    /**
     * Registers handlers in the same order as the search screen: fill the list, scroll to the top,
     * toast on failure, hide loading in always. There is no latest-query check, so each finished
     * query replaces the list in the order the replies arrive.
     */
    private void searchWord(String text)
    {
        LafdictServices lafdictServices = getLafdictServices();
        showLoading();
        Deferred<List<Word>, LafdictException> deferred = lafdictServices.queryWord(text, "", 1);
        deferred.done(this, (activity, words) -> {
            activity.queryResultAdaptor.setWords(words);
        });
        deferred.done(this, (activity, words) -> {
            activity.gotoTop(words);
        });
        deferred.fail(this, (activity, exc) -> {
            activity.reportError(exc);
        });
        deferred.always(this, activity -> {
            activity.hideLoading();
        });

    }

    private void gotoTop(List<Word> words)
    {
        RecyclerView recyclerView = findViewById(R.id.lstQueryResult);
        // Scrolls to position 0 so the new list is seen from its first word.
        recyclerView.smoothScrollToPosition(0);
    }

    private void reportError(LafdictException exc)
    {
        // The exception's details are not shown; every failure gives the same network hint.
        Toast.makeText(this, "不能加载搜索结果，请检查一下网络连接是否正常。", Toast.LENGTH_SHORT).show();
    }

    private void showLoading()
    {
        findViewById(R.id.progressLoadSearch).setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        findViewById(R.id.progressLoadSearch).setVisibility(View.GONE);
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are left empty.
     */
    private static class OnTextChangedListener implements TextWatcher
    {

        private final WeakReference<SelectWordActivity> self;

        private OnTextChangedListener(SelectWordActivity self)
        {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (self.get() == null)
                return;
            // Clearing the box sends no query, as in performSearch.
            if (IoUtils.isEmpty(s.toString()))
                return;
            self.get().searchWord(s.toString());
        }
    }
}
