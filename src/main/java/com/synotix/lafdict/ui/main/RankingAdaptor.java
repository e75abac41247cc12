/*
 * A RecyclerView adapter for a leaderboard of DictUser entries: one row per user, with the rank
 * taken from the row position. The adapter owns its list, and setUsers replaces that list's
 * contents and triggers a full redraw. onCreateViewHolder inflates the row layout and
 * RankingItemHolder looks up its child views once. onBindViewHolder then fills those cached views,
 * showing a medal image instead of the rank number for the first three rows and starting an
 * asynchronous avatar load.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.models.DictUser;

import java.util.ArrayList;
import java.util.List;

public class RankingAdaptor extends RecyclerView.Adapter<RankingAdaptor.RankingItemHolder> {
    /**
     * Final and owned by the adapter; setUsers copies elements into it, so later changes to the
     * caller's list do not affect it.
     */
    private final List<DictUser> users;

    public RankingAdaptor() {
        users = new ArrayList<>();
    }

    @NonNull
    @Override
    public RankingItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passes false for attachToRoot because RecyclerView attaches row views itself.
        View view = layoutInflater.inflate(R.layout.layout_ranking_star, parent, false);
        return new RankingItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RankingItemHolder holder, int position) {
        DictUser user = users.get(position);
        // Ranks are one-based: position 0 shows "1".
        holder.txtPosition.setText(String.valueOf(position + 1));
        // Only positions 0 to 2 get a drawable; lower rows keep whatever image a recycled holder
        // had, but the else branch below hides it with GONE.
        switch (position) {
        case 0:
            holder.imgPosition.setImageResource(R.drawable.rank1);
            break;
        case 1:
            holder.imgPosition.setImageResource(R.drawable.rank2);
            break;
        case 2:
            holder.imgPosition.setImageResource(R.drawable.rank3);
            break;
        }
        // INVISIBLE keeps the number's space in the layout for the top three, while GONE removes
        // the medal view entirely for the other rows.
        if (position < 3) {
            holder.txtPosition.setVisibility(View.INVISIBLE);
            holder.imgPosition.setVisibility(View.VISIBLE);
        } else {
            holder.txtPosition.setVisibility(View.VISIBLE);
            holder.imgPosition.setVisibility(View.GONE);
        }
        // Resets to the default avatar first, so a recycled holder shows the default rather than
        // the previous user's picture until the new image is loaded.
        holder.imgAvatar.setImageResource(R.drawable.ic_default_avatar_on);
        holder.txtNickname.setText(user.getNickname());
        holder.txtScore.setText(String.valueOf(user.getScore()));
        holder.txtCoins.setText(String.valueOf(user.getCoins()));
        holder.txtImageNumber.setText(String.valueOf(user.getImages()));
        if (position < 3) {
            @ColorInt int color = ContextCompat.getColor(holder.txtPosition.getContext(), R.color.secondaryColor);
            holder.txtPosition.setTextColor(color);
        } else {
            holder.txtPosition.setTextColor(ContextCompat.getColor(holder.txtPosition.getContext(), R.color.defaultTextColor));
        }
        // The done callback receives the ImageView passed here together with the loaded file, and
        // shows the file as the avatar.
        user.loadAvatarImage(holder.imgAvatar.getContext()).done(holder.imgAvatar, (imageView, file) -> imageView.setImageURI(Uri.fromFile(file)));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setUsers(List<DictUser> users) {
        this.users.clear();
        this.users.addAll(users);
        // Redraws every row, because the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list; changing it directly skips notifyDataSetChanged.
     */
    public List<DictUser> getUsers() {
        return users;
    }

    public static class RankingItemHolder extends RecyclerView.ViewHolder {
        public ImageView imgAvatar;
        public ImageView imgPosition;
        public TextView txtNickname;
        public TextView txtPosition;
        public TextView txtScore;
        public TextView txtCoins;
        public TextView txtImageNumber;
        private RankingItemHolder(View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            imgPosition = itemView.findViewById(R.id.imgPosition);
            txtNickname = itemView.findViewById(R.id.txtNickname);
            txtPosition = itemView.findViewById(R.id.txtPosition);
            txtScore = itemView.findViewById(R.id.txtScore);
            txtCoins = itemView.findViewById(R.id.txtCoins);
            txtImageNumber = itemView.findViewById(R.id.txtImageNumber);
        }
    }
}
