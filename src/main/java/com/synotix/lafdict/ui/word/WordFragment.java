/*
 * Shows one word's page: a title, a row of action buttons, and a two-column staggered grid of
 * images whose adapter and word are owned by the hosting WordActivity. Button taps go through one
 * weakly held click listener that picks a private handler by view id. Most handlers fetch the
 * activity and do nothing while the fragment is detached. On its first start the fragment
 * subscribes to the adapter's signals, so taps inside grid cells open a context menu, a large
 * view, a star toggle or the upload page. Every start refreshes the favourite icon from the word,
 * and favourite toggling waits for a login when needed, then reports the outcome with a toast and
 * an icon change.
 */
package com.synotix.lafdict.ui.word;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.common.ImageActionDialog;
import com.synotix.lafdict.ui.common.ImageUiHelper;
import com.synotix.lafdict.ui.large.LargeImageActivity;
import com.synotix.lafdict.ui.large.SimpleLargeImageActivity;
import com.synotix.lafdict.ui.main.GridSpacesItemDecorator;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;

import java.lang.ref.WeakReference;

public class WordFragment extends Fragment {
    /**
     * Set once the adapter signals are connected, so later onStart calls on this fragment instance
     * do not connect the same handlers a second time.
     */
    private boolean connectionsMade;

    /**
     * Shared helper that gives a list the two-column vertical staggered layout, a spacing
     * decoration of 4 and the given adapter. Each call adds another decoration, so call it once
     * per list.
     */
    public static void setupImageList(RecyclerView imageList, final WordImageAdapter adapter) {
        imageList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        imageList.addItemDecoration(new GridSpacesItemDecorator(4));
        imageList.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_word, container, false);

        ImageView btnBack = v.findViewById(R.id.btnBack);
        ImageView btnFavourite = v.findViewById(R.id.btnFavourite);
        ImageView btnShare = v.findViewById(R.id.btnShare);
        ImageView btnUpload = v.findViewById(R.id.btnUpload);
        ImageView btnSpeak = v.findViewById(R.id.btnSpeak);

        // One listener serves all five buttons and tells them apart by view id. It holds the
        // fragment only through a weak reference.
        View.OnClickListener listener = new MyOnClickListener(this);
        btnBack.setOnClickListener(listener);
        btnFavourite.setOnClickListener(listener);
        btnShare.setOnClickListener(listener);
        btnUpload.setOnClickListener(listener);
        btnSpeak.setOnClickListener(listener);

        // Needs the hosting activity, so the list and title are only filled when the fragment is
        // already attached as its view is created.
        setupImageList(v);
        return v;
    }

    private void showUploadImage() {
        // The cast assumes the host is a WordActivity. getActivity returns null once the fragment
        // is detached, and the call is then skipped.
        WordActivity activity = (WordActivity) getActivity();
        if (activity != null) {
            activity.showUploadingImagePage();
        }
    }

    private void speak() {
        WordActivity activity = (WordActivity) getActivity();
        if (activity != null) {
            activity.speak();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        WordActivity activity = (WordActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Each handler is written against the fragment passed in as its first argument rather than
        // capturing this.
        if (!connectionsMade) {
            connectionsMade = true;
            WordImageAdapter wordImageAdapter = activity.getWordImageAdapter();
            wordImageAdapter.showMenu.connect(this, (fragment, image) ->
                    fragment.showContextMenu(image));
            wordImageAdapter.showLarge.connect(this, (fragment, image) ->
                    fragment.showLarge(image));
            wordImageAdapter.stared.connect(this, (fragment, image) ->
                    fragment.toggleStar(image));
            wordImageAdapter.showUpload.connect(this, fragment ->
                    fragment.showUploadImage());
            // Comment requests go straight to the activity through ImageUiHelper.commentImage
            // instead of through a fragment method.
            wordImageAdapter.comment.connect(activity, ImageUiHelper::commentImage);
        }
        // Runs on every start, not only the first, so the icon matches the word's current
        // favourite flag each time the page becomes visible.
        changeFavouriteIcon(activity.getWordImageAdapter().getWord().isFavourite());
    }

    private void setupImageList(View view) {
        WordActivity activity = (WordActivity) getActivity();
        if (activity == null) {
            return;
        }
        RecyclerView imageList = view.findViewById(R.id.lstImages);
        final WordImageAdapter adapter = activity.getWordImageAdapter();
        setupImageList(imageList, adapter);
        // The title comes from the adapter's word, which is not null-checked here, so the adapter
        // must already hold a word when the view is built.
        Word word = adapter.getWord();
        TextView lblTitle = view.findViewById(R.id.lblTitle);
        lblTitle.setText(word.getText());
    }

    private void showContextMenu(Image image) {
        WordActivity activity = (WordActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The dialog is told whether the current user already starred the image. Its actions are
        // handled by ImageUiHelper's listener, bound to this activity and image.
        ImageActionDialog dialog = new ImageActionDialog();
        dialog.setImageStar(image.isStarByMe());
        dialog.setActionListener(new ImageUiHelper.ImageActionDialogListener(activity, image));
        dialog.show(getChildFragmentManager(), "image_action");
    }

    private Deferred<Ignored, LafdictException> toggleStar(Image image) {
        // Delegates to ImageUiHelper with the host activity and returns its pending result.
        return ImageUiHelper.toggleStar((WordActivity) getActivity(), image);
    }

    private void showLarge(Image image) {
        WordActivity activity = (WordActivity) getActivity();
        if (activity == null) {
            return;
        }
        // With continuous browsing on for this activity, the large view receives the adapter's
        // whole image list along with the tapped image. Otherwise only the single image is shown.
        if (LargeImageActivity.browseContinuously(activity)) {
            LargeImageActivity.show(activity, activity.getWordImageAdapter().getImages(), image);
        } else {
            SimpleLargeImageActivity.show(activity, image, false);
        }
    }

    private void closeActivity() {
        WordActivity activity = (WordActivity) getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void shareWord() {
        // The view is only checked for existence. The dialog goes through the child fragment
        // manager, so it is tied to this fragment.
        View view = getView();
        if (view == null) {
            return;
        }
        ShareWordDialogFragment fragment = new ShareWordDialogFragment();
        fragment.show(getChildFragmentManager(), "share_word");
    }

    private static class MyOnClickListener implements View.OnClickListener {
        /**
         * A weak reference, so the listener held by the buttons does not by itself keep the
         * fragment reachable.
         */
        private final WeakReference<WordFragment> self;

        private MyOnClickListener(WordFragment fragment) {
            self = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            // A cleared reference means the fragment is gone, and the tap is ignored.
            if (self.get() == null) {
                return;
            }
            // Ids not listed here fall through without any action.
            switch (view.getId()) {
                case R.id.btnBack:
                    self.get().closeActivity();
                    break;
                case R.id.btnFavourite:
                    self.get().toggleFavourite();
                    break;
                case R.id.btnShare:
                    self.get().shareWord();
                    break;
                case R.id.btnUpload:
                    self.get().showUploadImage();
                    break;
                case R.id.btnSpeak:
                    self.get().speak();
                    break;
            }
        }
    }

    private void toggleFavourite() {
        WordActivity activity = (WordActivity) getActivity();
        if (activity == null) {
            return;
        }
        // When the user is not logged in, the login flow is shown first. Once it completes, this
        // whole method runs again on the fragment, repeating every check.
        if (activity.notLogin()) {
            activity.showLogin().done(this, (fragment -> fragment.toggleFavourite()));
            return;
        }
        Word word = activity.getWordImageAdapter().getWord();
        if (word == null) {
            return;
        }
        // The current flag is read before toggling so the handlers know which way the toggle went.
        // On success, a favourite word gets the removal toast and the off icon, and a
        // non-favourite word gets the adding toast and the on icon.
        if (activity.getWordImageAdapter().getWord().isFavourite()) {
            Deferred<Ignored, LafdictException> d = word.toggleFavourite();
            d.done(this,
                    (fragment -> fragment.unsetWordAsFavourite()));
            d.fail(this,
                    (fragment -> fragment.reportRemovingFavouriteFailed()));
        } else {
            Deferred<Ignored, LafdictException> d = word.toggleFavourite();
            d.done(this,
                    (fragment -> fragment.setWordAsFavourite()));
            d.fail(this,
                    (fragment -> fragment.reportAddingFavouriteFailed()));
        }
    }

    private void unsetWordAsFavourite() {
        // Toasts need a context, so they are skipped when detached. The icon update still runs and
        // checks for a view itself.
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "取消了加入生词。", Toast.LENGTH_SHORT).show();
        }
        changeFavouriteIcon(false);
    }

    private void reportRemovingFavouriteFailed() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "不能取消加入生词。请重试。", Toast.LENGTH_SHORT).show();
        }
    }

    private void setWordAsFavourite() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "成功加入生词本。", Toast.LENGTH_SHORT).show();
        }
        changeFavouriteIcon(true);
    }

    private void changeFavouriteIcon(boolean isFavourite) {
        // Looks the button up in the current view each time instead of keeping a field, and does
        // nothing before the view exists or after it is destroyed.
        View view = getView();
        if (view == null) {
            return;
        }
        ImageView btnFavourite = view.findViewById(R.id.btnFavourite);
        if (isFavourite) {
            btnFavourite.setImageResource(R.drawable.ic_favourite_on);
        } else {
            btnFavourite.setImageResource(R.drawable.ic_favourite_off);
        }
    }

    private void reportAddingFavouriteFailed() {
        // On failure the icon is left untouched, so it keeps the state it had before the tap.
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "不能加入生词本。请重试。", Toast.LENGTH_SHORT).show();
        }
    }
}
