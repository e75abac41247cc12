package com.synotix.lafdict.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Notification;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.common.ImageActionDialog;
import com.synotix.lafdict.ui.common.ImageUiHelper;
import com.synotix.lafdict.ui.large.HotImageList;
import com.synotix.lafdict.ui.large.LargeImageActivity;
import com.synotix.lafdict.ui.large.SimpleLargeImageActivity;
import com.synotix.lafdict.ui.word.WordActivity;
import com.synotix.lafdict.utils.LoadMoreAdaptor;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;
import com.sunfusheng.marqueeview.MarqueeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Front page: a two-column staggered grid of hot images, with a search box, a notification
 * marquee, an unread-message badge and an upload button in the header.
 */
public class FrontPageFragment extends Fragment {

    private static final Logger logger = Logger.getLogger(FrontPageFragment.class.getName());

    private QBadgeView notificationBadge;
    private List<Notification> notifications = new ArrayList<>(0);
    /**
     * Each field holds a connection id from Signal.connect, and 0 means not connected. onStart
     * connects only while an id is 0, and onStop disconnects and resets it, so repeated start/stop
     * cycles never stack duplicate handlers.
     */
    private int loginStateChangedConnection = 0;
    private int gotoTopConnection = 0;
    private int navigatedConnection = 0;
    private int showLargeConnection = 0;
    private int showMenuConnection = 0;
    private int staredConnection = 0;
    private int commentConnection = 0;
    private int notificationsChangedConnection = 0;

    public FrontPageFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_frontpage, container, false);
        RecyclerView lstHotImages = root.findViewById(R.id.lstHotImages);
        lstHotImages.setLayoutManager(
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        lstHotImages.addItemDecoration(new GridSpacesItemDecorator(4));

        MainActivity activity = (MainActivity) getActivity();
        // Without an activity the view is returned with its layout manager but no adapter, and no
        // header handlers are set.
        if (activity == null) return root;
        LafdictServices services = activity.getLafdictServices();
        setupHotImagesList(services, lstHotImages, activity, root);
        setupHeaderQuery(root);
        setupHeaderMarquee(services, root);
        setupHeaderUnreadMessages(root);
        setupHeaderUpload(root);
        return root;
    }

    private void setupHeaderUpload(View root) {
        // View listeners reach the fragment only through a weak reference, so a click arriving
        // after the fragment is gone is dropped.
        WeakReference<FrontPageFragment> self = new WeakReference<>(this);
        ImageView imageView = root.findViewById(R.id.imgUpload);
        imageView.setOnClickListener(view -> {
            if (self.get() == null) return;
            self.get().showUploadingImage();
        });
    }

    private void showUploadingImage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showUploadingImage();
        }
    }

    private void setupHeaderUnreadMessages(View root) {
        WeakReference<FrontPageFragment> self = new WeakReference<>(this);
        ImageView imgUnreadMessages = root.findViewById(R.id.imgUnreadMessages);
        imgUnreadMessages.setOnClickListener(view -> {
            if (self.get() == null) return;
            self.get().showShortMessages();
        });

        notificationBadge = new QBadgeView(getContext());
        notificationBadge.bindTarget(imgUnreadMessages);
        // Only a completed drag-away of the badge marks the messages read; other drag states are
        // ignored.
        notificationBadge.setOnDragStateChangedListener((dragState, badge, targetView) -> {
            if (dragState == Badge.OnDragStateChangedListener.STATE_SUCCEED) {
                if (self.get() == null) return;
                self.get().clearUnreadMessages();
            }
        });
    }

    private void showShortMessages() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showShortMessages();
        }
    }

    private void updateUnreadMessages(Profile user) {
        // A null profile leaves the badge number as it was.
        if (user != null) {
            int count = user.getUnreadMessages();
            notificationBadge.setBadgeNumber(count);
        }
    }

    /**
     * Does nothing when services or the logged-in profile are unavailable.
     */
    private void clearUnreadMessages() {
        LafdictServices services = getLafdictServices();
        if (services == null) return;
        Profile user = services.getMyProfile();
        if (user == null) return;
        user.markAllMessagesRead();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) {
            return;
        }
        LafdictServices services = parent.getLafdictServices();
        if (loginStateChangedConnection == 0) {
            loginStateChangedConnection = services.loginStateChanged
                    .connect(this, FrontPageFragment::updateUnreadMessages);
        }
        if (gotoTopConnection == 0) {
            gotoTopConnection = parent.gotoTop.connect(this, (Signal.HandlerWithSelf<Integer, FrontPageFragment>) FrontPageFragment::gotoTop);
        }

        HotImageAdaptor adaptor = parent.getHotImageAdaptor();
        if (navigatedConnection == 0) {
            navigatedConnection = adaptor.navigated
                    .connect(this, (self, image) -> self.showWord(image.getWord()));
        }
        if (showLargeConnection == 0) {
            showLargeConnection = adaptor.showLarge.connect(this, FrontPageFragment::showLarge);
        }
        if (showMenuConnection == 0) {
            showMenuConnection = adaptor.showMenu.connect(this, FrontPageFragment::showContextMenu);
        }
        if (staredConnection == 0) {
            // The receiver here is the activity, not the fragment, so the handler is called with
            // MainActivity. It is still disconnected in onStop by its id.
            staredConnection = adaptor.stared.connect(parent, ImageUiHelper::toggleStar);
        }
        if (commentConnection == 0) {
            commentConnection = adaptor.comment.connect(parent, ImageUiHelper::commentImage);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) {
            return;
        }
        LafdictServices services = parent.getLafdictServices();
        if (loginStateChangedConnection != 0) {
            services.loginStateChanged.disconnect(loginStateChangedConnection);
            loginStateChangedConnection = 0;
        }
        if (gotoTopConnection != 0) {
            parent.gotoTop.disconnect(gotoTopConnection);
            gotoTopConnection = 0;
        }
        HotImageAdaptor adaptor = parent.getHotImageAdaptor();
        if (navigatedConnection != 0) {
            adaptor.navigated.disconnect(navigatedConnection);
            navigatedConnection = 0;
        }
        if (showLargeConnection != 0) {
            adaptor.showLarge.disconnect(showLargeConnection);
            showLargeConnection = 0;
        }
        if (showMenuConnection != 0) {
            adaptor.showMenu.disconnect(showMenuConnection);
            showMenuConnection = 0;
        }
        if (staredConnection != 0) {
            adaptor.stared.disconnect(staredConnection);
            staredConnection = 0;
        }
        if (commentConnection != 0) {
            adaptor.comment.disconnect(commentConnection);
            commentConnection = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LafdictServices services = getLafdictServices();
        if (services == null) return;
        showNotifications(services.getNotifications());
        updateUnreadMessages(services.getMyProfile());
    }

    private void setupHeaderMarquee(LafdictServices services, View root) {
        WeakReference<FrontPageFragment> self = new WeakReference<>(this);
        MarqueeView<String> mvNotification =
                root.findViewById(R.id.mvNotification);
        mvNotification.setOnItemClickListener((position, view) -> {
            if (self.get() == null) return;
            self.get().handleNotification(position, view);
        });
        // Connected once per fragment; a recreated view is found through getView.
        if (notificationsChangedConnection == 0) {
            notificationsChangedConnection = services.notificationsChanged
                    .connect(this, FrontPageFragment::showNotifications);
        }
    }

    private void handleNotification(int position, TextView textView) {
        // position indexes notifications, which showNotifications fills in the same order as the
        // marquee texts; out-of-range positions are ignored.
        if (position < 0 || position >= notifications.size()) {
            return;
        }
        Notification notification = notifications.get(position);
        if (notification == null) {
            return;
        }
        // A channel takes precedence; the URL is opened only when there is no channel.
        if (!IoUtils.isEmpty(notification.getChannel())) {
            showChannel(notification.getChannel());
        } else if (!IoUtils.isEmpty(notification.getUrl())) {
            Uri uri = Uri.parse(notification.getUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void showNotifications(List<Notification> newNotifications) {
        // An empty list keeps both the stored notifications and the marquee as they were.
        if (newNotifications.isEmpty()) {
            return;
        }
        notifications = newNotifications;
        View root = getView();
        if (root == null) return;
        MarqueeView<String> mvNotification =
                root.findViewById(R.id.mvNotification);
        mvNotification.setVisibility(View.VISIBLE);
        List<String> texts = new ArrayList<>(newNotifications.size());
        for (Notification updatedNotification : newNotifications) {
            texts.add(updatedNotification.getText());
        }
        mvNotification.startWithList(texts);
    }

    private void setupHeaderQuery(View root) {
        EditText txtHeaderQuery = root.findViewById(R.id.txtHeaderQuery);
        WeakReference<FrontPageFragment> self = new WeakReference<>(this);
        txtHeaderQuery.setOnClickListener(view -> {
            if (self.get() == null) return;
            self.get().showSearch();
        });
    }

    private void showSearch() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showSearch();
        }
    }

    private void setupHotImagesList(
            LafdictServices services, RecyclerView lstHotImages, MainActivity activity, View root) {
        // The hot image adaptor is the one held by MainActivity.
        HotImageAdaptor mainAdaptor = activity.getHotImageAdaptor();
        // The activity's adaptor is wrapped to add load-more behaviour. onStart, onStop and
        // loadNextPage reach that same adaptor through the activity.
        LoadMoreAdaptor<HotImageAdaptor.HotImageViewHolder> adaptor = new LoadMoreAdaptor<>(mainAdaptor);
        lstHotImages.setAdapter(adaptor);
        // loadNextPage is called without a payload.
        adaptor.loadMore.connect(this,
                FrontPageFragment::loadNextPage);

        WeakReference<FrontPageFragment> self = new WeakReference<>(this);
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(() -> {
            if (self.get() == null) return;
            self.get().reload();
        });
        // The first load only reports failures; it does not touch the refresh spinner or the
        // load-more state.
        mainAdaptor.loadFirstPage(false)
                .fail(this, FrontPageFragment::reportError);
    }

    private void showContextMenu(Image image) {
        MainActivity parent = (MainActivity) getActivity();
        ImageActionDialog dialog = new ImageActionDialog();
        dialog.setImageStar(image.isStarByMe());
        dialog.setActionListener(new ImageUiHelper.ImageActionDialogListener(parent, image));
        dialog.show(getChildFragmentManager(), "image_action");
    }

    @Nullable
    private HotImageAdaptor getHotImageAdaptor() {
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) return null;
        return parent.getHotImageAdaptor();
    }

    private void showLarge(Image image) {
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null) {
            // Continuous browsing opens a view over the hot list starting at this image; otherwise
            // only this one image is shown.
            if (LargeImageActivity.browseContinuously(parent)) {
                HotImageList imageList = new HotImageList(parent.getHotImageAdaptor(), image);
                LargeImageActivity.show(parent, imageList);
            } else {
                SimpleLargeImageActivity.show(parent, image, true);
            }
        }
    }

    private void showChannel(String channelName) {
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) return;
        parent.showChannel(channelName);
    }

    private void gotoTop(Integer index) {
        // Only index 0 scrolls this list. null is checked before unboxing, and other indexes are
        // ignored.
        if (index != null && index == 0) {
            gotoTop();
        }
    }

    public void gotoTop() {
        View root = this.getView();
        if (root == null) return;
        RecyclerView lstHotImages = root.findViewById(R.id.lstHotImages);
        lstHotImages.smoothScrollToPosition(0);
    }

    private void showWord(Word word) {
        MainActivity parent = (MainActivity) this.getActivity();
        if (parent == null) {
            return;
        }
        WordActivity.show(parent, word.getText());
    }

    /**
     * The exception itself is not shown; the user only sees a short hint to check the network
     * connection.
     */
    private void reportError(LafdictException e) {
        Toast.makeText(getContext(), "不能加载热图，请检查网络连接是否正常。", Toast.LENGTH_SHORT).show();
    }

    private void checkCanLoadMore(List<Image> list) {
        View root = getView();
        if (root == null) return;
        RecyclerView lstHotImages = root.findViewById(R.id.lstHotImages);
        RecyclerView.Adapter adapter = lstHotImages.getAdapter();
        // Skips quietly when the view is gone or the list has no LoadMoreAdaptor.
        if (!(adapter instanceof LoadMoreAdaptor)) return;
        LoadMoreAdaptor loadMoreAdaptor = (LoadMoreAdaptor) adapter;
        // An empty page means there are no further pages; any non-empty page turns loading more
        // back on.
        if (list.isEmpty()) {
            loadMoreAdaptor.setCanLoadMore(false);
        } else {
            loadMoreAdaptor.setCanLoadMore(true);
        }
    }

    private void hideLoading(Ignored ignored) {
        View root = getView();
        if (root == null) return;
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshing(false);
    }

    private void loadNextPage() {
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) return;
        HotImageAdaptor adaptor = parent.getHotImageAdaptor();
        Deferred<List<Image>, LafdictException> deferred = adaptor.loadNextPage();
        deferred.done(this, FrontPageFragment::checkCanLoadMore);
        deferred.fail(this, FrontPageFragment::reportError);
        // always runs after both success and failure, so the refresh spinner is cleared either
        // way.
        deferred.always(this, FrontPageFragment::hideLoading);
    }

    private void reload() {
        MainActivity parent = (MainActivity) getActivity();
        if (parent == null) {
            return;
        }
        HotImageAdaptor adaptor = parent.getHotImageAdaptor();
        Deferred<List<Image>, LafdictException> deferred = adaptor.loadFirstPage(true);
        deferred.done(this, FrontPageFragment::checkCanLoadMore);
        // The cast picks the no-argument gotoTop overload, since the loaded list is not needed for
        // scrolling.
        deferred.done(this, (Deferred.CallbackWithoutResult<FrontPageFragment>) FrontPageFragment::gotoTop);
        deferred.fail(this, FrontPageFragment::reportError);
        deferred.always(this, FrontPageFragment::hideLoading);
    }

    @Nullable
    private LafdictServices getLafdictServices() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return null;
        return activity.getLafdictServices();
    }
}
