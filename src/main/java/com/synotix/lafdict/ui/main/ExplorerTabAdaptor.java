/*
 * Supplies one vertical tab per Channel, with the channel icon above its name in 14-size text.
 * Selected and unselected tabs use the same icon and colour, with background 0 and no badge.
 */
package com.synotix.lafdict.ui.main;

import android.view.Gravity;

import com.synotix.lafdict.services.models.Channel;

import java.util.List;

import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.ITabView;

public class ExplorerTabAdaptor implements TabAdapter {

    private final int normal;
    private final int iconSize;
    private List<Channel> channels;

    public ExplorerTabAdaptor(int normal, float iconSize, List<Channel> channels) {
        this.normal = normal;
        // Truncated to whole pixels and used for both icon width and height.
        this.iconSize = (int) iconSize;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public ITabView.TabIcon getIcon(int position) {
        ITabView.TabIcon.Builder builder = new ITabView.TabIcon.Builder();
        builder.setIconGravity(Gravity.TOP);
        builder.setIconSize(iconSize, iconSize);
        Channel channel = channels.get(position);
        // The same resource is passed for both icon states, so selection does not change the icon.
        builder.setIcon(channel.getIconResource(), channel.getIconResource());
        return builder.build();
    }

    @Override
    public ITabView.TabTitle getTitle(int position) {
        ITabView.TabTitle.Builder builder = new ITabView.TabTitle.Builder();
        builder.setContent(channels.get(position).getName());
        builder.setTextColor(normal, normal);
        builder.setTextSize(14);
        return builder.build();
    }

    @Override
    public int getBackground(int position) {
        return 0;
    }

    @Override
    public ITabView.TabBadge getBadge(int position) {
        return null;
    }
}
