/*
 * Binds the messages of one conversation to chat rows for a ListView. Every notifyDataSetChanged,
 * including the constructor's, first drops duplicates from the list and sorts it with
 * Message.MessageComparator, so getView can read positions straight from it. Each row is aligned
 * and coloured by comparing the message's sender uid with the signed-in user held on
 * BaseFragment.utkActivity. Rows are recycled through a ViewHolder stored as each row's tag.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.Message;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Chat rows of one thread: own messages on the right in the main colour, the friend's on the left.
 * Works on the caller's list itself, which gets each message once, oldest first.
 */
public class MessagesAdapter extends BaseAdapter {
    private Context context;
    /**
     * Changed in place by notifyDataSetChanged, which removes duplicates and reorders it, so the
     * caller's list ends up in the displayed order too.
     */
    private ArrayList<Message> messages;
    private LayoutInflater inflater;
    /**
     * Scratch slot overwritten by every getView call; it only ever holds the holder of the row
     * bound last.
     */
    private ViewHolder viewHolder;

    public MessagesAdapter(Context context, ArrayList<Message> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        // The fragment appends the whole thread again after a send, so this runs before the first
        // display too.
        notifyDataSetChanged();
    }

    /**
     * Cleans and orders the list before the ListView is told to refresh; the super call comes last
     * so the view reads the sorted list.
     */
    @Override
    public void notifyDataSetChanged() {
        Helper.removeDuplicates(messages);
        Collections.sort(messages, new Message.MessageComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Message.hashCode; hasStableIds is not overridden, so the ListView does not
        // rely on them staying the same.
        return messages.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);

        // A row is inflated only when the ListView offers no recycled one; otherwise the holder
        // tagged on the recycled row saves the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_message, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.bubble = (LinearLayout) convertView.findViewById(R.id.list_item_message_bubble);
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.list_item_message_tv_text);
            viewHolder.tvInfo = (TextView) convertView.findViewById(R.id.list_item_message_tv_info);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A message counts as own only when an activity and a signed-in user exist and the uids
        // match; with nobody signed in every message sits on the left.
        boolean own = BaseFragment.utkActivity != null && BaseFragment.utkActivity.currentUser != null
                && message.getSenderUid() == BaseFragment.utkActivity.currentUser.getUid();

        ((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
        // Every attribute is set in both branches, because a recycled row may last have shown a
        // message from the other side.
        viewHolder.bubble.setBackgroundColor(own ? Constants.COLOR_MAIN : context.getResources().getColor(R.color.primary_gray));
        viewHolder.tvText.setTextColor(own ? Color.WHITE : Color.BLACK);
        // Info text on own bubbles is white with 0xCC alpha, on the friend's an opaque grey.
        viewHolder.tvInfo.setTextColor(own ? 0xCCFFFFFF : 0xFF757575);
        viewHolder.tvText.setText(message.getText());
        // Reads as the sender name, a middle dot and TimeAgo's relative time, computed once when
        // the row is bound.
        viewHolder.tvInfo.setText(message.getSenderName() + " \u00B7 " + new TimeAgo().timeAgo(message.getTime()));

        return convertView;
    }

    /**
     * Keeps a row's child views so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        public LinearLayout bubble;
        public TextView tvText;
        public TextView tvInfo;
    }
}
