/*
 * Shows two leaderboards, one ranked by coins and one by score, in a single RecyclerView, plus a
 * header with the current user's avatar, nickname and totals. onCreateView builds one adapter per
 * board, starts both asynchronous loads, fills the header and subscribes to login-state changes so
 * the header refreshes. Tab selection goes through ChangeTabListener to changeRanking, which swaps
 * the list's adapter. Each step first checks that the activity, context or view still exists and
 * returns early if not.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.models.DictUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class RankingFragment extends Fragment {
    /**
     * Stays 0 until the login-state subscription succeeds; any positive value means it is already
     * connected.
     */
    private int connectionId;

    private RankingAdaptor contributionAdaptor;
    private RankingAdaptor activeRanking;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);

        RecyclerView rankingList = view.findViewById(R.id.lstRankingStar);
        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        rankingList.setLayoutManager(llm);
        contributionAdaptor = new RankingAdaptor();
        activeRanking = new RankingAdaptor();
        // The contribution board is shown first, which matches tab 0 in the listener below.
        rankingList.setAdapter(contributionAdaptor);
        TabLayout tabLayout = view.findViewById(R.id.tabRanking);
        tabLayout.addOnTabSelectedListener(new ChangeTabListener(this));
        // Both loads run asynchronously, and the adapters are filled when their results arrive.
        loadAdaptors();
        updateMyInformation(view);
        connectProfileChanged();
        return view;
    }
    private void connectProfileChanged() {
        // The guard prevents a second subscription when onCreateView runs again for a recreated
        // view.
        if (connectionId > 0) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }
        // The callback gets the fragment as self, and the view may already be gone when it fires,
        // so it updates the header only when getView returns a view.
        connectionId = activity.getLafdictServices().loginStateChanged.connect(this, self -> {
            View currentView = self.getView();
            if (currentView != null) {
                self.updateMyInformation(currentView);
            }
        });
    }
    private void updateMyInformation(View rootView) {
        MainActivity activity = (MainActivity) getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }
        LafdictServices services = activity.getLafdictServices();
        CircleImageView imgAvatar = rootView.findViewById(R.id.imgAvatar);
        TextView txtNickname = rootView.findViewById(R.id.txtNickname);
        TextView lblMyInformation = rootView.findViewById(R.id.lblMyInformation);
        Profile profile = services.getMyProfile();
        // Starts from the default avatar so a logged-out state or a slow load never shows a stale
        // picture.
        imgAvatar.setImageResource(R.drawable.ic_default_avatar_off);
        // A null profile is treated as logged out: a fixed placeholder nickname is shown and the
        // totals line is hidden.
        if (profile == null) {
            txtNickname.setText("未登录");
            lblMyInformation.setVisibility(View.GONE);
        } else {
            profile.loadAvatarImage(context).done(imgAvatar, (imageView, file) -> imageView.setImageURI(Uri.fromFile(file)));
            txtNickname.setText(profile.getNickname());
            // Shows coins, score and image count in that order, separated by tabs, in the device's
            // default locale.
            lblMyInformation.setText(String.format(Locale.getDefault(), "金币:%d\t积分:%d\t图片:%d",
                    profile.getCoins(), profile.getScore(), profile.getImages()));
            lblMyInformation.setVisibility(View.VISIBLE);
        }
    }
    private void loadAdaptors() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        final LafdictServices service = activity.getLafdictServices();
        // The "coins" ranking feeds the contribution board and the "score" ranking feeds the
        // active board.
        service.loadHotRanking("coins")
                .done(this, (self, results) -> self.updateContributionBoard(results));
        service.loadHotRanking("score")
                .done(this, (self, results) -> self.updateActiveBoard(results));
    }


    private void updateContributionBoard(List<DictUser> users) {
        // A null or empty result is ignored, so the board keeps what it showed before.
        if (users == null || users.isEmpty()) {
            return;
        }
        contributionAdaptor.setUsers(users);
    }

    private void updateActiveBoard(List<DictUser> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        activeRanking.setUsers(users);
    }

    private void changeRanking(RankingType rankingType) {
        View root = getView();
        if (root == null) {
            return;
        }
        RecyclerView rankingList = root.findViewById(R.id.lstRankingStar);
        if (rankingType == RankingType.Contribution) {
            // Both adapters use the same row layout and holder class, so passing false lets
            // RecyclerView keep its existing views instead of removing and recycling them.
            rankingList.swapAdapter(contributionAdaptor, false);
        } else {
            rankingList.swapAdapter(activeRanking, false);
        }
    }
    private enum RankingType {
        Contribution,
        Active
    }
    private static class ChangeTabListener implements TabLayout.OnTabSelectedListener {
        /**
         * Held weakly so the listener, which the TabLayout keeps, does not keep the fragment
         * reachable.
         */
        private final WeakReference<RankingFragment> self;
        private ChangeTabListener(RankingFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (self.get() == null) {
                return;
            }
            // Only tabs 0 and 1 are mapped; selecting any other position changes nothing.
            if (tab.getPosition() == 0) {
                self.get().changeRanking(RankingType.Contribution);
            } else if (tab.getPosition() == 1) {
                self.get().changeRanking(RankingType.Active);
            }
        }

        /**
         * Leaving a tab needs no action, because the next selection swaps the adapter.
         */
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
}
