/*
 * Wraps another RecyclerView adapter and appends one footer row at the last position, which shows
 * either a tap-to-load prompt or a no-more notice. Every position below the footer maps one-to-one
 * onto the proxy, so creation, binding, ids, view types and holder callbacks are forwarded
 * unchanged. A data observer on the proxy republishes its change notifications with the same
 * positions. A scroll listener, added while attached, emits loadMore once each time the footer
 * scrolls into view; setCanLoadMore(false) switches the footer to the no-more notice and stops
 * further emissions.
 */
package com.synotix.lafdict.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;

public class LoadMoreAdaptor<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Emitted with this adaptor both by the scroll listener and by a tap on the load-more text;
     * the tap path neither checks nor resets doLoadMore.
     */
    public Signal<LoadMoreAdaptor<VH>> loadMore;
    /**
     * The footer's view type; a proxy view type with this same value would also be inflated as a
     * footer, so proxies must avoid it.
     */
    private static final int VIEW_TYPE_LOAD_MORE = 38183;

    private final RecyclerView.Adapter<VH> proxy;
    private final RecyclerView.OnScrollListener onScrollListener;

    /**
     * Latch that lets checkLoadMore emit only once per footer appearance: it is cleared after
     * emitting and set again when the scroll listener sees the footer out of view.
     */
    private boolean doLoadMore = true;
    private boolean canLoadMore = true;

    public LoadMoreAdaptor(RecyclerView.Adapter<VH> proxy)
    {
        loadMore = new Signal<>();
        this.proxy = proxy;
        this.proxy.registerAdapterDataObserver(new LoadMoreDataObserver<VH>(this));
        this.onScrollListener = new LoadMoreScrollListener();
    }

    public RecyclerView.Adapter<VH> getProxy()
    {
        return proxy;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds)
    {
        super.setHasStableIds(hasStableIds);
    }

    public boolean isCanLoadMore()
    {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore)
    {
        if (this.canLoadMore == canLoadMore)
            return;
        this.canLoadMore = canLoadMore;
        // Rebinds only the footer; with 10 proxy items, for example, the footer sits at position
        // 10. The early return above skips the rebind when the value is unchanged.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public long getItemId(int position)
    {
        // The footer gets the base Adapter id, which by default is NO_ID; every other position
        // takes the proxy's id.
        if (position != getItemCount() - 1)
        {
            return proxy.getItemId(position);
        }
        else
        {
            return super.getItemId(position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        // Footer holders belong to this class and are never handed to the proxy; the unchecked
        // casts rely on every other holder having come from proxy.onCreateViewHolder.
        if (!(holder instanceof LoadMoreViewHolder))
        {
            proxy.onViewRecycled((VH) holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder)
    {
        if (!(holder instanceof LoadMoreViewHolder))
        {
            return proxy.onFailedToRecycleView((VH) holder);
        }
        else
        {
            return super.onFailedToRecycleView(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder)
    {
        if (!(holder instanceof LoadMoreViewHolder))
        {
            proxy.onViewAttachedToWindow((VH) holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder)
    {
        if (!(holder instanceof LoadMoreViewHolder))
        {
            proxy.onViewDetachedFromWindow((VH) holder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPE_LOAD_MORE)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loadmore, parent, false);
            return new LoadMoreViewHolder(view);
        }
        else
        {
            return proxy.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Both visibilities are set on every bind, so a reused footer holder never keeps the state
        // left by an earlier canLoadMore value.
        if (position == getItemCount() - 1 && holder instanceof LoadMoreViewHolder)
        {
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
            if (!canLoadMore)
            {
                loadMoreViewHolder.txtLoadMore.setVisibility(View.GONE);
                loadMoreViewHolder.txtNoMore.setVisibility(View.VISIBLE);
            }
            else
            {
                loadMoreViewHolder.txtLoadMore.setVisibility(View.VISIBLE);
                loadMoreViewHolder.txtNoMore.setVisibility(View.GONE);
                // The click listener keeps only a weak reference, so a footer view that outlives
                // the adaptor does not hold it alive, and taps after collection do nothing.
                WeakReference<LoadMoreAdaptor<VH>> reference = new WeakReference<LoadMoreAdaptor<VH>>(this);
                loadMoreViewHolder.txtLoadMore.setOnClickListener(v -> {
                    if (reference.get() != null)
                    {
                        reference.get().loadMore.emit(reference.get());
                    }
                });
            }
        }
        else
        {
            proxy.onBindViewHolder(((VH)holder), position);
        }
    }

    @Override
    public int getItemCount()
    {
        // The extra one is the footer, so the count is at least 1 even for an empty proxy, and the
        // footer index equals proxy.getItemCount().
        return proxy.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == getItemCount() - 1)
        {
            return VIEW_TYPE_LOAD_MORE;
        }
        else
        {
            return proxy.getItemViewType(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener is added here and removed on detach, so a RecyclerView that drops this
        // adapter stops triggering loads.
        recyclerView.addOnScrollListener(onScrollListener);
        proxy.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(onScrollListener);
        proxy.onDetachedFromRecyclerView(recyclerView);
    }

    private void checkLoadMore()
    {
        if (!canLoadMore)
            return;
        if (doLoadMore)
        {
            loadMore.emit(this);
            doLoadMore = false;
        }
    }

    /**
     * Holder for the footer layout; both text views are looked up once here and toggled in
     * onBindViewHolder.
     */
    private static class LoadMoreViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView txtLoadMore;
        private final TextView txtNoMore;

        LoadMoreViewHolder(View itemView)
        {
            super(itemView);
            txtLoadMore = itemView.findViewById(R.id.txtLoadMore);
            txtNoMore = itemView.findViewById(R.id.txtNoMore);
        }
    }

    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Layout managers that are neither staggered nor linear get no load-more detection.
            // GridLayoutManager extends LinearLayoutManager, so it takes the second branch.
            if (layoutManager instanceof StaggeredGridLayoutManager)
            {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // One entry per span. With 2 spans and 20 proxy items, for example, the footer is
                // position 20, and emission happens when either column's last visible position is
                // 20.
                int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                for (int lastPosition : lastPositions)
                {
                    if (lastPosition == getItemCount() - 1)
                    {
                        checkLoadMore();
                        return;
                    }
                }
                // Reached only when no span shows the footer, which re-arms the latch.
                doLoadMore = true;
            }
            else if (layoutManager instanceof LinearLayoutManager)
            {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (lastPosition == getItemCount() - 1)
                {
                    checkLoadMore();
                }
                else
                {
                    doLoadMore = true;
                }
            }
        }
    }

    /**
     * Being static and holding only a WeakReference, the observer registered on the proxy does not
     * keep the wrapper alive. Positions pass through untouched because the footer always follows
     * the proxy's items.
     */
    private static class LoadMoreDataObserver<VH extends RecyclerView.ViewHolder> extends RecyclerView.AdapterDataObserver
    {
        private final WeakReference<LoadMoreAdaptor<VH>> self;

        private LoadMoreDataObserver(LoadMoreAdaptor<VH> self)
        {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onChanged()
        {
            if (self.get() != null)
            {
                self.get().notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            if (self.get() != null)
            {
                self.get().notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload)
        {
            if (self.get() != null)
            {
                self.get().notifyItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            if (self.get() != null)
            {
                self.get().notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            if (self.get() != null)
            {
                self.get().notifyItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            if (self.get() != null)
            {
                // A block move arrives as one call and is republished as itemCount single moves;
                // from 3 to 7 with count 2 gives the moves 3→7 and 4→8.
                for (int i = 0; i < itemCount; i++)
                    self.get().notifyItemMoved(fromPosition + i, toPosition + i);
            }
        }
    };
}
