/*
 * Runs the dictionary search screen, which switches between a result list and a panel of search
 * history plus hot words. Each edit in the box starts a query, and the newest query's words fill
 * the result list, which is then shown and scrolled to the top. Tapping a result opens the word
 * page, adds the word to history and records a search behavior. Tapping a hot word or a history
 * entry searches for it again. The back button and the back key share one rule based on which
 * panel is visible.
 */
package com.synotix.lafdict.ui.search;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import com.synotix.lafdict.services.models.UserBehaviorType;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.word.WordActivity;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends LafdictActivity
{
    private QueryResultAdaptor queryResultAdaptor;
    private HotWordsAdaptor hotWordsAdaptor;
    private SearchHistoryAdaptor searchHistoryAdaptor;
    /**
     * The Deferred of the latest searchWord call; the done handlers compare against it by identity
     * to drop results of older queries.
     */
    private Deferred<List<Word>, LafdictException> lastQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Listeners below hold this weak reference, not the activity, and each returns early if
        // the activity has been collected.
        WeakReference<SearchActivity> self = new WeakReference<>(this);
        ImageView backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new OnBackwardClickListener(self));
        EditText txtQueryWord = findViewById(R.id.txtQueryWord);
        txtQueryWord.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the key without starting a query here; the text watcher
            // below already searches on each edit.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
                // 禁用搜索按钮的默认事件。
                return true;
            return false;
        });
        txtQueryWord.setOnFocusChangeListener((v, hasFocus) -> {
            if (self.get() == null)
            {
                return;
            }
            if (hasFocus)
                // 进入搜索状态，隐藏掉搜索历史。
                self.get().hideResult();
            else
                // 退出搜索状态，显示搜索历史。
                self.get().showResult();
        });
        txtQueryWord.addTextChangedListener(new OnTextChangedListener(this));
        ImageView btnClearHistory = findViewById(R.id.btnClearHistory);
        // Clearing empties the history on screen and the stored history together.
        btnClearHistory.setOnClickListener(v -> {
            if (self.get() != null)
                self.get().searchHistoryAdaptor.clear();
        });
        LafdictServices lafdictServices = getLafdictServices();
        TagFlowLayout lstHotWords = findViewById(R.id.lstHotWords);
        hotWordsAdaptor = new HotWordsAdaptor(lafdictServices);
        lstHotWords.setAdapter(hotWordsAdaptor);
        lstHotWords.setOnTagClickListener((view, position, parent) -> {
            // 点击热词列表等同于在搜索框里输入这个词并且进行查询。
            if (self.get() == null)
                return false;
            String hotWord = self.get().hotWordsAdaptor.getItem(position);
            EditText txtQueryWord1 = self.get().findViewById(R.id.txtQueryWord);
            // setText also fires the text watcher, which starts a query of its own; the searchWord
            // call right after becomes lastQuery, so its result is the one shown.
            txtQueryWord1.setText(hotWord);
            self.get().searchWord(hotWord);
            return true;
        });
        RecyclerView lstQueryResult = findViewById(R.id.lstQueryResult);
        lstQueryResult.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        queryResultAdaptor = new QueryResultAdaptor();
        lstQueryResult.setAdapter(queryResultAdaptor);
        // Connected with this activity as the receiver; the handler gets it back as activity.
        queryResultAdaptor.clicked.connect(this, (activity, word) -> {
            // 点击搜索结果跳转到单词详情页面，并且将这个单词加入到搜索历史。
            WordActivity.show(activity, word.getText());
            // addItem ignores a word whose text is already in the history.
            activity.searchHistoryAdaptor.addItem(word);
            // Records the text still in the search box, not the tapped word, and sends nothing if
            // the box is empty.
            activity.sendQueryAction();
        });
        RecyclerView lstHistory = findViewById(R.id.lstHistory);
        lstHistory.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchHistoryAdaptor = new SearchHistoryAdaptor(lafdictServices);
        lstHistory.setAdapter(searchHistoryAdaptor);
        searchHistoryAdaptor.clicked.connect(this, (activity, history) -> {
            // 点击搜索历史，重新搜索这个单词。
            activity.searchWord(history.getText());
        });
    }

    private void performSearch()
    {
        EditText txtQueryWord = findViewById(R.id.txtQueryWord);
        String text = txtQueryWord.getText().toString();
        if (IoUtils.isEmpty(text))
            return;
        searchWord(text);
    }

    /**
     * Shows the loading bar, then registers handlers on the new query: the first done handler
     * fills and shows the list, the second scrolls to the top, fail shows a toast, and always
     * hides the loading bar on success or failure.
     */
    private void searchWord(String text)
    {
        LafdictServices lafdictServices = getLafdictServices();
        showLoading();
        // Each call starts a new query and earlier ones are not cancelled, so only the latest
        // query's result replaces the list.
        Deferred<List<Word>, LafdictException> deferred = lafdictServices.queryWord(text, "", 1);
        // Stored before any handler is registered, so the identity checks in the done handlers
        // already see this query.
        lastQuery = deferred;
        deferred.done(this, (activity, words) -> {
            // A newer query has started since this one; its result is dropped so an older, slower
            // reply cannot overwrite the list.
            if (activity.lastQuery != deferred) {
                return;
            }
            activity.queryResultAdaptor.setWords(words);
            activity.showResult();
        });
        deferred.done(this, (activity, words) -> {
            if (activity.lastQuery != deferred) {
                return;
            }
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
        // Scrolls to position 0 so a new result list is seen from its first word.
        recyclerView.smoothScrollToPosition(0);
    }

    private void reportError(LafdictException exc)
    {
        // The exception's details are not shown; every failure gives the same network hint.
        Toast.makeText(this, "不能加载搜索结果，请检查一下网络连接是否正常。", Toast.LENGTH_SHORT).show();
    }

    /**
     * The result list and the two panels are always toggled together, so the visibility of
     * layoutHotWords alone tells which state is on screen; onBackPressed and the back button rely
     * on that.
     */
    private void showResult()
    {
        RecyclerView recyclerView = findViewById(R.id.lstQueryResult);
        ConstraintLayout layoutHistory = findViewById(R.id.layoutHistory);
        ConstraintLayout layoutHotWords = findViewById(R.id.layoutHotWords);
        recyclerView.setVisibility(View.VISIBLE);
        layoutHistory.setVisibility(View.GONE);
        layoutHotWords.setVisibility(View.GONE);
    }

    private void hideResult()
    {
        RecyclerView recyclerView = findViewById(R.id.lstQueryResult);
        ConstraintLayout layoutHistory = findViewById(R.id.layoutHistory);
        ConstraintLayout layoutHotWords = findViewById(R.id.layoutHotWords);
        recyclerView.setVisibility(View.GONE);
        layoutHistory.setVisibility(View.VISIBLE);
        layoutHotWords.setVisibility(View.VISIBLE);
    }

    /**
     * 回退键。其中一种逻辑为：如果当前显示的是搜索结果，那么点击一次回退显示的是搜索历史。另一种逻辑是如果当前显示的是搜索历史，点击回退直接退出当前页面。
     */
    @Override
    public void onBackPressed()
    {
        // Example: after a search, layoutHotWords is GONE, so the first back press calls
        // hideResult; with the history showing, a second press leaves the screen.
        ConstraintLayout layoutHotWords = findViewById(R.id.layoutHotWords);
        if (layoutHotWords.getVisibility() == View.GONE)
            // 目前显示的是搜索结果，按退回键后显示搜索历史。
            hideResult();
        else
            super.onBackPressed();
    }

    private void showLoading()
    {
        findViewById(R.id.progressLoadSearch).setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        findViewById(R.id.progressLoadSearch).setVisibility(View.GONE);
    }

    private void sendQueryAction()
    {
        EditText txtQueryWord = findViewById(R.id.txtQueryWord);
        String text = txtQueryWord.getText().toString();
        if (IoUtils.isEmpty(text))
            return;
        // Only key "q" holding the box text is sent, so the map is sized for one entry.
        HashMap<String, String> extra = new HashMap<>(1);
        extra.put("q", text);
        getLafdictServices().sendUserBehavior(this, UserBehaviorType.Search, extra);
    }

    /**
     * Starts a search after every edit to the box; the before and on-change callbacks do nothing.
     */
    private static class OnTextChangedListener implements TextWatcher
    {

        private final WeakReference<SearchActivity> self;

        private OnTextChangedListener(SearchActivity self)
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
            // Each keystroke sends a full query with the whole box text, and lastQuery keeps only
            // the newest result.
            self.get().searchWord(s.toString());
        }
    }

    /**
     * Handles the on-screen back arrow with the same rule as onBackPressed, but calls finish
     * directly instead of the default back handling.
     */
    private static class OnBackwardClickListener implements View.OnClickListener
    {
        private final WeakReference<SearchActivity> self;

        private OnBackwardClickListener(WeakReference<SearchActivity> self)
        {
            this.self = self;
        }

        @Override
        public void onClick(View v)
        {
            if (self.get() == null)
            {
                return;
            }
            switch (v.getId())
            {
                case R.id.btnBack:
                    ConstraintLayout layoutHotWords = self.get().findViewById(R.id.layoutHotWords);
                    if (layoutHotWords.getVisibility() == View.GONE)
                        // 目前显示的是搜索结果，按退回键后显示搜索历史。
                        self.get().hideResult();
                    else
                        self.get().finish();
                    break;
            }
        }
    }
}
