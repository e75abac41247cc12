/*
 * Lists the comments of one image and lets the user post new ones. show passes only the image uid.
 * onCreate resolves it from the services' image cache, starts loading its comments behind a
 * progress bar, and wires the list and buttons. Posting comes back in from
 * CommentBoxDialogFragment through postComment, which first sends a logged-out user to login and
 * then retries. The adapter and the empty-list label are kept in step with the results.
 */
package com.synotix.lafdict.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Comment;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.utils.LafdictActivity;
import com.synotix.lafdict.utils.SimpleDividerItemDecoration;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentsActivity extends LafdictActivity {
    private static final String IMAGE_UID_ARG = "image_uid";

    private final CommentListAdaptor commentListAdaptor = new CommentListAdaptor();

    private Image image;

    /**
     * Only the uid travels in the intent, so the image must already be in the services' cache for
     * onCreate to find it.
     */
    public static void show(Activity activity, Image image) {
        Intent intent = new Intent(activity, CommentsActivity.class);
        intent.putExtra(IMAGE_UID_ARG, image.getUid());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        Intent intent = getIntent();
        // A missing intent, uid or cached image returns early, before the list, adapter and click
        // listeners below are set up.
        if (intent == null) {
            return;
        }
        String imageUid = intent.getStringExtra(IMAGE_UID_ARG);
        if (IoUtils.isEmpty(imageUid)) {
            return;
        }
        image = getLafdictServices().getCachedImage(imageUid);
        if (image == null) {
            return;
        }

        showLoading();
        // The progress bar is hidden by the always callback whether the load succeeds or fails; a
        // failure only shows a toast, and the list stays empty.
        Deferred<List<Comment>, LafdictException> deferred = image.loadComments(true);
        deferred.done(this, (commentsActivity, comments) -> commentsActivity.updateComments(comments));
        deferred.fail(this, (commentsActivity) -> commentsActivity.reportError("不能加载评论。请检查网络后重试。"));
        deferred.always(this, CommentsActivity::hideLoading);

        RecyclerView lstComments = findViewById(R.id.lstComments);
        lstComments.setLayoutManager(new LinearLayoutManager(this));
        int color = Color.parseColor("#F2F2F2");
        lstComments.addItemDecoration(new SimpleDividerItemDecoration(1, color));
        lstComments.setAdapter(commentListAdaptor);

        ImageView btnShowCommentBox = findViewById(R.id.btnShowCommentBox);
        ImageView btnBack = findViewById(R.id.btnBack);
        EditText txtComment = findViewById(R.id.txtComment);
        MyOnClickListener listener = new MyOnClickListener(this);
        btnShowCommentBox.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);
        txtComment.setOnClickListener(listener);
    }

    public Deferred<Comment, LafdictException> postComment(String comment) {
        // When logged out, the caller gets a fresh deferred at once. After a successful login this
        // method runs again and that post's deferred is chained into it; a failed login ends it
        // with LafdictAuthenticationException.
        if (notLogin()) {
            Deferred<Comment, LafdictException> deferred = new Deferred<>();
            showLogin().done(this, commentsActivity -> commentsActivity.postComment(comment).chain(deferred))
                    .fail(this, commentsActivity -> deferred.errback(new LafdictAuthenticationException()));
            return deferred;
        }
        Deferred<Comment, LafdictException> deferred = image.postComment(comment);
        deferred.done(this, (commentsActivity, postedComment) -> {
            // showList runs before the insert because an empty first load hid the list behind the
            // no-comments label.
            commentsActivity.showList();
            commentsActivity.commentListAdaptor.addComment(postedComment);
        });
        deferred.fail(this, (commentsActivity) -> commentsActivity.reportError("不能发表评论。请检查网络后重试。"));
        // The caller can add its own handlers to the returned deferred; CommentBoxDialogFragment
        // uses them to dismiss itself and re-enable its button.
        return deferred;
    }

    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<CommentsActivity> self;

        private MyOnClickListener(CommentsActivity self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btnShowCommentBox:
                // Tapping the comment text field opens the same box as the button.
                case R.id.txtComment:
                    self.get().showCommentBox();
                    break;
                case R.id.btnBack:
                    self.get().finish();
                    break;
            }
        }
    }

    private void updateComments(List<Comment> comments) {
        commentListAdaptor.setComments(comments);
        // Only the empty case changes visibility; a non-empty list leaves the views as the layout
        // set them, and showList switches back after a post.
        if (comments.isEmpty()) {
            RecyclerView lstComments = findViewById(R.id.lstComments);
            TextView lblNoComments = findViewById(R.id.lblNoComments);
            lstComments.setVisibility(View.GONE);
            lblNoComments.setVisibility(View.VISIBLE);
        }
    }

    private void showList() {
        RecyclerView lstComments = findViewById(R.id.lstComments);
        TextView lblNoComments = findViewById(R.id.lblNoComments);
        lstComments.setVisibility(View.VISIBLE);
        lblNoComments.setVisibility(View.GONE);
    }

    private void reportError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showCommentBox() {
        // While image.isPartial() is true, the box is refused and a toast is shown instead.
        if (image.isPartial()) {
            Toast.makeText(this, "评论没有加载，请检查网络连接。", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogFragment fragment = new CommentBoxDialogFragment();
        fragment.show(getSupportFragmentManager(), "post_comment");
    }

    public void showLoading() {
        ProgressBar progressLoading = findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        ProgressBar progressLoading = findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.GONE);
    }

}
