/*
 * Shows chat messages in a RecyclerView with two view types: a message whose sender equals the
 * stored profile id uses the own-message layout, and every other message uses the other-user
 * layout. A single holder class serves both layouts, so each must contain the same text and date
 * view ids. Dates within the last day appear as a relative span; older ones appear as an absolute
 * time and date.
 */
package find.my.friends.ui.messages;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import find.my.friends.R;
import find.my.friends.data.ChatMessage;
import find.my.friends.data.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class MessageAdapter extends RecyclerView.Adapter {

    private List<ChatMessage> messages;

    public MessageAdapter(List<ChatMessage> messages) {
        this.messages = new ArrayList<>(messages);
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public int getItemViewType(final int position) {
        ChatMessage message = this.messages.get(position);
        // Type 0 marks an own message; an empty or null sender id always gives type 1.
        if (!TextUtils.isEmpty(message.userIdFrom) && message.userIdFrom.equals(Preferences.getProfileId())) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.item_my_message, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_user_message, parent, false);
        }
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        ChatMessage message = messages.get(position);

        messageViewHolder.textView.setText(message.body);
        messageViewHolder.dateView.setText(getDate(message.timestamp));
    }

    /**
     * A null timestamp yields an empty string. A time less than 24 hours before now, or in the
     * future, becomes a relative span counted at second resolution, so a message sent 5 minutes
     * ago reads as an abbreviated minutes-ago string. Exactly 24 hours ago or earlier is formatted
     * with the HH:mm dd.MM.yyyy pattern.
     */
    private CharSequence getDate(final Date  timestamp) {
        CharSequence dateString = "";
        if(timestamp == null) return dateString;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);
        String pattern = "HH:mm dd.MM.yyyy";
        // SimpleDateFormat uses the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        long time = timestamp.getTime();
        long now = System.currentTimeMillis();
        long ago = now - DateUtils.DAY_IN_MILLIS;

        if(ago < time) {
            dateString = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE);
        } else {
            dateString = simpleDateFormat.format(calendar.getTime());
        }
        return dateString;
    }

    public final class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ConstraintLayout root;
        TextView textView;
        TextView dateView;
        public MessageViewHolder(final View view) {
            super(view);
            root = (ConstraintLayout) view;
            textView = root.findViewById(R.id.item_message_text);
            dateView = root.findViewById(R.id.item_message_date);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
