/*
 * Backs a list of conversations. Each row shows the friend's name and avatar together with the
 * last message's text, age and status. The adapter holds the caller's own list, not a copy. Every
 * notifyDataSetChanged, including the one in the constructor, removes duplicates and sorts that
 * list in place before the view refreshes. getView reuses recycled rows through a ViewHolder
 * stored in each row's tag.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import io.utk.creator.texturepack.R;
import io.utk.model.Conversation;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ConversationsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Conversation> conversations;
    private LayoutInflater inflater;

    /**
     * This is only a scratch slot for the row that getView is binding. Its value between calls
     * means nothing.
     */
    private ViewHolder viewHolder;

    public ConversationsAdapter(Context context, ArrayList<Conversation> conversations) {
        this.context = context;
        this.conversations = conversations;
        inflater = LayoutInflater.from(context);
        notifyDataSetChanged();
    }

    /**
     * Callers that change the list must call this method, so that duplicates are removed and the
     * ConversationComparator order is restored before getView reads positions.
     */
    @Override
    public void notifyDataSetChanged() {
        Helper.removeDuplicates(conversations);
        Collections.sort(conversations, new Conversation.ConversationComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Conversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the conversation's hashCode, so an item keeps its id when sorting
        // moves it to another position.
        return conversations.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Conversation conversation = conversations.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_comment, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.list_item_comment_iv_author);
            viewHolder.ivMedia = (ImageView) convertView.findViewById(R.id.list_item_comment_iv_media);
            viewHolder.tvFriendName = (TextView) convertView.findViewById(R.id.list_item_comment_tv_author);
            viewHolder.tvLastMessage = (TextView) convertView.findViewById(R.id.list_item_comment_tv_comment);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_comment_tv_date);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.list_item_comment_tv_points);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvFriendName.setText(conversation.getFriendName());
        viewHolder.tvLastMessage.setText(conversation.getLastMessage().getText());
        // TimeAgo turns the last message's time into a relative phrase.
        viewHolder.tvTime.setText(new TimeAgo().timeAgo(conversation.getLastMessage().getTime()));
        // The status number is shortened by getHumanReadableCount before it is shown.
        viewHolder.tvStatus.setText(NumberUtils.getHumanReadableCount(conversation.getLastMessage().getStatus()));

        // Picasso shows the launcher icon until the avatar arrives, then scales the avatar to fit
        // inside the view.
        Picasso.with(context)
                .load(conversation.getFriendAvatar())
                .centerInside().fit()
                .placeholder(R.drawable.ic_launcher_actionbar)
                .into(viewHolder.ivAvatar);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivAvatar;
        public ImageView ivMedia;
        public TextView tvFriendName;
        public TextView tvLastMessage;
        public TextView tvTime;
        public TextView tvStatus;
    }
}
