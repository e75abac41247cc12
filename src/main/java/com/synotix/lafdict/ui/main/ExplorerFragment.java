/*
 * Browses words by channel. A vertical tab list holds the service's channels, and a paged word
 * list sits beside it. Picking a channel, whether by a tab click, the activity's showChannel
 * signal or a refreshed channel list, sets tag and reloads page one. Reaching the end of the list
 * through LoadMoreAdaptor fetches the next page of 50. currentAction holds the one query in
 * flight: a first-page load clears and replaces it, while a next-page request returns it instead
 * of starting another. Signal connections are made once, on the first onStart that finds an
 * activity.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.models.Channel;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.utils.LoadMoreAdaptor;
import com.synotix.lafdict.utils.SimpleDividerItemDecoration;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.widget.TabView;

public class ExplorerFragment extends Fragment {


    /**
     * The query now running, or null when idle; each load's always callback resets it.
     */
    @Nullable
    private Deferred<List<Word>, LafdictException> currentAction;
    /**
     * Keeps the signals from being connected again when onStart runs repeatedly.
     */
    private boolean connectionsMade;
    /**
     * tag and q are sent together on every query, so changing one keeps the other filter.
     */
    private String tag = "";
    private String q = "";
    /**
     * Last page loaded successfully; loadNextPage asks for the one after it.
     */
    private int page = 1;


    private final ExplorerWordAdapter explorerWordAdapter = new ExplorerWordAdapter();
    /**
     * The RecyclerView gets this wrapper, which adds load-more handling around the word adapter.
     */
    private final LoadMoreAdaptor<ExplorerWordAdapter.WordViewHolder> loadMoreAdaptor = new LoadMoreAdaptor<>(explorerWordAdapter);


    public ExplorerFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_explorer, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            // When detached, the bare layout is returned with no list or tabs set up.
            return v;
        }
        LafdictServices lafdictServices = mainActivity.getLafdictServices();

        setupWordList(lafdictServices, v);
        setupTabs(lafdictServices, v);

        EditText txtHeaderQuery = v.findViewById(R.id.txtHeaderQuery);
        // The click lambda reaches the fragment only through this WeakReference.
        WeakReference<ExplorerFragment> self = new WeakReference<>(this);
        txtHeaderQuery.setOnClickListener(v1 -> {
            if (self.get() == null) {
                return;
            }
            self.get().showSearch();
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If there is no activity, connectionsMade stays false, so a later onStart tries again.
        if (!connectionsMade) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            connectionsMade = true;
            mainActivity.showChannel.connect(this, (t, tag) -> t.showChannel(tag));
            mainActivity.getLafdictServices().channelsChanged.connect(this, (t, channels) -> t.onChannelChanged(channels));
            explorerWordAdapter.clicked.connect(this, (t, word) -> t.showWord(word));
            // After each extra page, checkCanLoadMore decides whether loading more stays enabled;
            // failures show a toast.
            loadMoreAdaptor.loadMore.connect(this, (t, adaptor) -> t.loadNextPage()
                    .then(this, ExplorerFragment::checkCanLoadMore, ExplorerFragment::reportError));
        }
    }

    private void setupWordList(LafdictServices lafdictServices, View v) {
        int dividerColor = Color.parseColor("#F2F2F2");
        RecyclerView lstWords = v.findViewById(R.id.lstWords);
        lstWords.setLayoutManager(new LinearLayoutManager(getContext()));
        lstWords.addItemDecoration(new SimpleDividerItemDecoration(1, dividerColor));
        lstWords.setAdapter(loadMoreAdaptor);
    }

    private void setupTabs(LafdictServices lafdictServices, View v) {
        VerticalTabLayout tabLayout = v.findViewById(R.id.tabChannels);
        // updateChannels also loads the first channel's words when the list is not empty.
        updateChannels(tabLayout, lafdictServices.getChannels());
        tabLayout.addOnTabSelectedListener(new ChangeChannelListener(new WeakReference<>(this)));
    }

    /**
     * Only an empty page turns loading more off. The end is therefore found by one more request
     * that returns nothing.
     */
    private void checkCanLoadMore(List<Word> words) {
        loadMoreAdaptor.setCanLoadMore(!words.isEmpty());
    }

    private void showWord(String word) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.showWord(word);
    }

    private void showSearch() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.showSearch();
    }

    /**
     * The words argument lets this be chained as a done callback; it is not read.
     */
    private void gotoTop(List<Word> words) {
        View v = this.getView();
        if (v == null) {
            return;
        }
        RecyclerView lstWords = v.findViewById(R.id.lstWords);
        lstWords.smoothScrollToPosition(0);
    }

    private void reportError(LafdictException exception) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "不能加载单词列表，请检查网络是否正常。", Toast.LENGTH_SHORT).show();
        }
    }

    public Deferred<List<Word>, LafdictException> setTag(String tag) {
        this.tag = tag;
        return loadFirstPage();
    }

    public Deferred<List<Word>, LafdictException> setQuery(String q) {
        this.q = q;
        return loadFirstPage();
    }

    /**
     * Without an activity, this returns a result already failed with LafdictInternalException.
     */
    public Deferred<List<Word>, LafdictException> loadFirstPage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            Deferred<List<Word>, LafdictException> result = new Deferred<>();
            result.errback(new LafdictInternalException());
            return result;
        }
        // A first-page load wins over whatever is running, so the previous action is cleared
        // before it is replaced.
        if (currentAction != null) {
            currentAction.clear();
        }
        currentAction = activity.getLafdictServices().queryWord(q, tag, 1, 50);
        currentAction.done(this, (t, words) -> {
            t.explorerWordAdapter.setWords(words);
            // Replaces the list and resets paging to page one.
            t.page = 1;
        });
        currentAction.always(this, t -> t.currentAction = null);
        return currentAction;
    }


    public Deferred<List<Word>, LafdictException> loadNextPage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            Deferred<List<Word>, LafdictException> result = new Deferred<>();
            result.errback(new LafdictInternalException());
            return result;
        }
        // A load already running, whether first or next page, is returned as is, so repeated
        // load-more triggers do not fetch the same page twice.
        if (currentAction != null) {
            return currentAction;
        }
        // For example, after page 3 this asks for page 4. page only moves on success, so after a
        // failure the same page is requested again.
        int nextPage = this.page + 1;
        currentAction = activity.getLafdictServices().queryWord(q, tag, nextPage, 50);
        currentAction.done(this, (t, words) -> {
            t.explorerWordAdapter.addWords(words);
            t.page = nextPage;
        }).always(this, t -> t.currentAction = null);
        return currentAction;
    }

    private void showChannel(String tag) {
        // Selects the tab whose channel tag matches. An empty tag, or one that matches no channel,
        // leaves the selection as it is.
        if (IoUtils.isEmpty(tag)) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        View v = this.getView();
        if (v == null) {
            return;
        }
        VerticalTabLayout tabLayout = v.findViewById(R.id.tabChannels);
        List<Channel> channels = activity.getLafdictServices().getChannels();
        if (channels.isEmpty()) {
            return;
        }
        for (int i = 0; i < channels.size(); ++i) {
            if (channels.get(i).getTag().equals(tag)) {
                if (tabLayout.getSelectedTabPosition() != i) {
                    tabLayout.setTabSelected(i);
                }
                return;
            }
        }
    }

    private void showChannel(Channel channel) {
        Deferred<List<Word>, LafdictException> action = setTag(channel.getTag());
        // After the first page arrives, the load-more flag is set from it and the list scrolls
        // back to the top.
        action.done(this, ExplorerFragment::checkCanLoadMore);
        action.done(this, ExplorerFragment::gotoTop);
        action.fail(this, ExplorerFragment::reportError);
    }

    private void onChannelChanged(List<Channel> channels) {
        View v = this.getView();
        if (v == null) {
            return;
        }
        VerticalTabLayout tabLayout = v.findViewById(R.id.tabChannels);
        if (tabLayout == null) {
            return;
        }
        updateChannels(tabLayout, channels);
    }

    /**
     * Does nothing for an empty list, so the existing tabs stay. Otherwise it installs a new
     * adapter and loads the first channel, so any refresh of the channels jumps back to channel
     * one.
     */
    private void updateChannels(VerticalTabLayout tabLayout, List<Channel> channels) {
        int selectedTextColor = ContextCompat.getColor(tabLayout.getContext(), R.color.defaultTextColor);
        Resources resources = this.getResources();
        // dp converted to pixels; for example, 32 dp at density 2 gives 64 px.
        float size32 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, resources.getDisplayMetrics());
        float size8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        if (!channels.isEmpty()) {
            tabLayout.setTabAdapter(new ExplorerTabAdaptor(selectedTextColor, size32, channels));
            showChannel(channels.get(0));
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabView tabAt = tabLayout.getTabAt(i);
                if (tabAt == null) {
                    continue;
                }
                tabAt.setPadding(0, (int) size8, 0, (int) size8);
            }
        }
    }

    private static class ChangeChannelListener implements VerticalTabLayout.OnTabSelectedListener {

        private final WeakReference<ExplorerFragment> self;

        private ChangeChannelListener(WeakReference<ExplorerFragment> self) {
            this.self = self;
        }

        @Override
        public void onTabSelected(TabView tab, int position) {
            // Ignores positions that are negative or past the current channel list, since the list
            // may have changed since the tabs were built.
            if (position < 0 || self.get() == null) {
                return;
            }
            MainActivity activity = (MainActivity) self.get().getActivity();
            if (activity == null) {
                return;
            }
            List<Channel> channels = activity.getLafdictServices().getChannels();
            if (position >= channels.size()) {
                return;
            }
            Channel channel = channels.get(position);
            self.get().showChannel(channel);
        }

        @Override
        public void onTabReselected(TabView tab, int position) {
        }
    }


}
