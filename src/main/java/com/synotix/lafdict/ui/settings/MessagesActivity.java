/*
 * loadNextPage asks the current profile for page page+1. On success, showMessages appends the
 * messages, advances page and, on an empty page, tells the LoadMoreAdaptor wrapping the list to
 * stop asking. The adaptor's loadMore signal calls loadNextPage for later pages. The loading flag,
 * cleared in always whether the request succeeds or fails, keeps one request in flight.
 * markAllRead only toasts its outcome; the shown list is not reloaded.
 */
package com.synotix.lafdict.ui.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilefen.utils.IoUtils;
import com.synotix.lafdict.R;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.services.models.Message;
import com.synotix.lafdict.utils.LafdictActivity;
import com.synotix.lafdict.utils.LoadMoreAdaptor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's messages, page by page, and a button that marks them all read.
 */
public class MessagesActivity extends LafdictActivity {
    /**
     * Holds the rows; the RecyclerView gets loadMoreAdaptor, which wraps this one.
     */
    private final MessagesAdaptor messagesAdaptor = new MessagesAdaptor();
    private final LoadMoreAdaptor<MessageViewHolder> loadMoreAdaptor = new LoadMoreAdaptor<>(messagesAdaptor);
    /**
     * Number of pages shown so far; it is 0 until the first arrives, so the first request is for
     * page 1.
     */
    private int page;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        RecyclerView lstMessages = findViewById(R.id.lstMessages);
        lstMessages.setLayoutManager(new LinearLayoutManager(this));
        lstMessages.setAdapter(loadMoreAdaptor);
        // The handler gets the activity as t rather than capturing this.
        loadMoreAdaptor.loadMore.connect(this, (t, adaptor) -> t.loadNextPage());
        WeakReference<MessagesActivity> self = new WeakReference<>(this);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            if (self.get() != null) self.get().finish();
        });
        Button btnReadAll = findViewById(R.id.btnReadAll);
        btnReadAll.setOnClickListener(v -> {
            if (self.get() != null) self.get().markAllRead();
        });
        // The first page is requested at once, without waiting for loadMore.
        loadNextPage();
    }

    private void loadNextPage() {
        Profile profile = getLafdictServices().getMyProfile();
        // Without a profile nothing is requested; loading stays false, so a later call can try
        // again.
        if (loading || profile == null) {
            return;
        }
        loading = true;
        // After two pages, page is 2, so this asks for page 3.
        profile.loadMessages(page + 1)
                .then(this, MessagesActivity::showMessages, MessagesActivity::reportError)
                .always(this, t -> t.loading = false);
    }

    private void showMessages(List<Message> messages) {
        // Advanced only on success, so a failed page is requested again with the same number next
        // time.
        page += 1;
        messagesAdaptor.messages.addAll(messages);
        messagesAdaptor.notifyDataSetChanged();
        // An empty page ends paging, though page still counts it.
        loadMoreAdaptor.setCanLoadMore(!messages.isEmpty());
    }

    private void markAllRead() {
        Profile profile = getLafdictServices().getMyProfile();
        if (profile == null) {
            return;
        }
        profile.markAllMessagesRead().then(this,
                (t, ignored) -> Toast.makeText(t, "已全部标记为已读", Toast.LENGTH_SHORT).show(),
                MessagesActivity::reportError);
    }

    private void reportError(LafdictException e) {
        // Remote errors show the server's message; other errors show a fixed failure text.
        Toast.makeText(this, e instanceof LafdictRemoteException
                ? ((LafdictRemoteException) e).getRemoteMessage() : "操作失败。请检查网络后重试。", Toast.LENGTH_SHORT).show();
    }

    /**
     * Static; the activity reaches its messages list directly as the nested class's private field.
     */
    private static class MessagesAdaptor extends RecyclerView.Adapter<MessageViewHolder> {
        private final List<Message> messages = new ArrayList<>();

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            Message message = messages.get(position);
            holder.lblContent.setText(message.getContent());
            holder.lblDateTime.setText(IoUtils.formatDateTime(message.getCreated()));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    /**
     * Looks up its two labels once per inflated row, so binding only sets text.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblContent;
        private final TextView lblDateTime;

        MessageViewHolder(View itemView) {
            super(itemView);
            lblContent = itemView.findViewById(R.id.lblContent);
            lblDateTime = itemView.findViewById(R.id.lblDateTime);
        }
    }
}
