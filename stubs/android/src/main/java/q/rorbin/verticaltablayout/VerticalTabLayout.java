// Stand-in for q.rorbin:VerticalTabLayout's VerticalTabLayout, written for lafdict.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.TabView;

/** A scrolling column of TabViews built from a TabAdapter; a click selects a tab. */
public class VerticalTabLayout extends ScrollView {
    private final LinearLayout strip;
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private int selected = -1;

    public interface OnTabSelectedListener {
        void onTabSelected(TabView tab, int position);

        void onTabReselected(TabView tab, int position);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.VERTICAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rebuilds the tabs; the first one is selected without telling the listeners. */
    public void setTabAdapter(TabAdapter adapter) {
        strip.removeAllViews();
        selected = -1;
        // Unlike the library, this stub never reads getBadge, so no tab shows a badge, and it
        // draws no selection indicator beside the checked tab.
        for (int i = 0; i < adapter.getCount(); i++) {
            TabView tab = new TabView(getContext(), adapter.getIcon(i), adapter.getTitle(i));
            if (adapter.getBackground(i) != 0)
                tab.setBackgroundResource(adapter.getBackground(i));
            tab.setOnClickListener(v -> setTabSelected(strip.indexOfChild(v)));
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (getTabCount() > 0) {
            getTabAt(0).setChecked(true);
            selected = 0;
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public void setTabSelected(int position) {
        TabView tab = getTabAt(position);
        boolean changed = position != selected;
        if (changed) {
            if (selected >= 0)
                getTabAt(selected).setChecked(false);
            tab.setChecked(true);
            selected = position;
            smoothScrollTo(0, tab.getTop());
        }
        for (OnTabSelectedListener listener : listeners) {
            if (changed)
                listener.onTabSelected(tab, position);
            else
                listener.onTabReselected(tab, position);
        }
    }

    public int getSelectedTabPosition() {
        return selected;
    }

    public int getTabCount() {
        return strip.getChildCount();
    }

    public TabView getTabAt(int position) {
        return (TabView) strip.getChildAt(position);
    }
}
