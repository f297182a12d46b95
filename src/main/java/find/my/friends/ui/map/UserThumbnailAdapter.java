/*
 * Shows each user as a thumbnail with avatar, name and battery badge in a RecyclerView. The
 * constructor copies the given list, so later changes to the caller's list do not show up. Each
 * view holder binds one profile at a time and forwards a tap on its row to the adapter's listener
 * with that profile.
 */
package find.my.friends.ui.map;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.friends.R;
import find.my.friends.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

public final class UserThumbnailAdapter extends RecyclerView.Adapter {

    public interface OnUserClickListener {
        void onClick(UserProfile user);
    }
    /**
     * Package-visible so it can be assigned after construction; onItemClick calls it with the
     * profile bound to the tapped row.
     */
    OnUserClickListener listener;
    private List<UserProfile> users;

    public UserThumbnailAdapter(List<UserProfile> users) {
        this.users = new ArrayList<>(users);
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_user_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
        UserProfile user = users.get(position);

        thumbnailViewHolder.bind(user);
    }

    public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private ConstraintLayout root;
        private CircleImageView avatar;
        private TextView nameView;
        private TextView batteryView;
        /**
         * The profile most recently bound to this holder, kept so a click on a recycled row
         * reports the row's current user.
         */
        private UserProfile user;

        public ThumbnailViewHolder(final View view) {
            super(view);
            root = (ConstraintLayout) view;
            avatar = root.findViewById(R.id.item_user_thumbnail_image);
            nameView = root.findViewById(R.id.item_user_thumbnail_name_text_view);
            batteryView = root.findViewById(R.id.item_user_thumbnail_battery_text_view);
        }

        public void bind(final UserProfile user) {
            this.user = user;
            // The stub drawable shows until the picture at picUrl has loaded.
            RequestOptions options =
                    new RequestOptions().placeholder(ContextCompat.getDrawable(root.getContext(), R.drawable.ic_man_user_image_stub));
            Glide.with(root.getContext())
                    .asBitmap()
                    .apply(options)
                    .load(user.picUrl)
                    .into(avatar);
            nameView.setText(user.getName());
            // The selected state lets a single-line TextView scroll a long name as a marquee.
            nameView.setSelected(true);
            // Only a non-empty battery string gets a badge; otherwise the text and background are
            // cleared, so a recycled row does not keep the previous user's badge.
            if (user.battery != null && !TextUtils.isEmpty(user.battery)) {
                // A value that does not parse stays 0 and falls to the red badge, while the raw
                // string is still shown. For example "85" gives green (70 or more), "45" yellow
                // (30 to 69), and "12" or "n/a" red.
                int batteryLevel = 0;
                try {
                    batteryLevel = Integer.parseInt(user.battery);
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    batteryView.setText(user.battery + "%");
                    if (batteryLevel >= 70) {
                        batteryView.setBackgroundResource(R.drawable.ic_battery_green);
                    } else if (batteryLevel >= 30) {
                        batteryView.setBackgroundResource(R.drawable.ic_battery_yellow);
                    } else {
                        batteryView.setBackgroundResource(R.drawable.ic_batter_red);
                    }
                }
            } else {
                batteryView.setText(null);
                batteryView.setBackgroundColor(root.getResources().getColor(android.R.color.transparent));

            }
            // Set again on every bind; clicks go through onItemClick, not through the empty
            // onClick.
            root.setOnClickListener(this::onItemClick);

        }

        @Override
        public void onClick(View v) {

        }

        private void onItemClick(final View view) {
            listener.onClick(this.user);
        }
    }
}
