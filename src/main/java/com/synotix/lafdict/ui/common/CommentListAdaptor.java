/*
 * Adapts an in-memory list of comments to recycled RecyclerView rows showing avatar, nickname,
 * content, relative time and star count. setComments copies the list in and addComment adds at the
 * top, each followed by the matching notify call. Avatars download asynchronously and are applied
 * only if the row still shows the same comment when the file arrives. Tapping a row's star icon
 * emits that row's comment on the stared signal.
 */
package com.synotix.lafdict.ui.common;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.models.Comment;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommentListAdaptor extends RecyclerView.Adapter<CommentListAdaptor.CommentViewHolder> {
    public final Signal<String> profileRequired = new Signal<>();
    public final Signal<Comment> stared = new Signal<>();
    public final Signal<Comment> informed = new Signal<>();
    /**
     * Owned by the adapter; its order is the display order, with the latest added comment first.
     */
    private final List<Comment> comments = new ArrayList<>(0);

    public List<Comment> getComments() {
        // Returns the live list, not a copy, so changes made through it are not announced to the
        // RecyclerView.
        return comments;
    }

    public void setComments(List<Comment> comments) {
        // Copies into the owned list, so later edits to the argument don't show; passing
        // getComments() itself would empty it, since it is cleared first.
        this.comments.clear();
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_comment, viewGroup, false);
        return new CommentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.lblStars.setText(String.valueOf(comment.getStars()));
        // Turns the creation time in milliseconds into a span relative to the current time.
        String relativeTime = DateUtils.getRelativeTimeSpanString(comment.getCreated().getTime()).toString();
        holder.lblDateTime.setText(relativeTime);
        holder.lblNickname.setText(comment.getPosterNickname());
        holder.lblContent.setText(comment.getContent());
        // Resets to the default avatar first, so a recycled row never shows the previous comment's
        // picture while a download is pending.
        holder.imgAvatar.setImageResource(R.drawable.ic_default_avatar_on);
        // The tag tells whether the holder still shows this comment when the download ends.
        holder.imgAvatar.setTag(comment);
        if (!IoUtils.isEmpty(comment.getPosterAvatarUrl())) {
            comment.downloadPosterAvatar(holder.imgAvatar.getContext())
                    .done(holder.imgAvatar, (avatar, file) -> {
                        // Identity check: if the row was rebound from comment A to B before A's
                        // avatar arrived, the tag is B and A's file is dropped.
                        if (avatar.getTag() == comment) {
                            avatar.setImageURI(Uri.fromFile(file));
                        }
                    });
        }
        // A new listener is set on every bind, so the row always emits the comment it currently
        // shows.
        holder.imgStars.setOnClickListener(new EmitSignalListener(this, comment));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void addComment(Comment comment) {
        // Index 0 puts new comments at the top, and notifyItemInserted(0) updates just that row
        // instead of rebinding the whole list.
        comments.add(0, comment);
        notifyItemInserted(0);
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        private final CircleImageView imgAvatar;
        private final TextView lblNickname;
        private final TextView lblContent;
        private final TextView lblDateTime;
        private final ImageView imgStars;
        private final TextView lblStars;

        /**
         * Looks each child view up once per inflated row, so binding only sets values.
         */
        private CommentViewHolder(@NonNull View commentView) {
            super(commentView);
            this.imgAvatar = commentView.findViewById(R.id.imgAvatar);
            this.lblNickname = commentView.findViewById(R.id.lblNickname);
            this.lblContent = commentView.findViewById(R.id.lblContent);
            this.lblDateTime = commentView.findViewById(R.id.lblDateTime);
            this.imgStars = commentView.findViewById(R.id.imgStars);
            this.lblStars = commentView.findViewById(R.id.lblStars);

        }
    }

    private static class EmitSignalListener implements View.OnClickListener {
        private final WeakReference<CommentListAdaptor> self;
        private final Comment comment;

        private EmitSignalListener(CommentListAdaptor self, Comment comment) {
            this.comment = comment;
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            if (v.getId() == R.id.imgStars) {
                self.get().stared.emit(comment);
            }
        }
    }
}
