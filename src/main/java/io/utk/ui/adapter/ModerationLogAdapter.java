/*
 * Lists moderation log entries, showing the content name, moderator, message, age and a word for
 * the action taken. The adapter holds the caller's own list. Every notifyDataSetChanged, starting
 * with the one in the constructor, removes duplicates and sorts that list in place with
 * ModerationLogComparator. Rows are recycled through a ViewHolder stored in each row's tag.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.moderation.ModerationLogFragment;
import io.utk.util.Helper;

import java.util.ArrayList;
import java.util.Collections;

public class ModerationLogAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ModerationLogFragment.ModerationLog> moderationLogs;
    private LayoutInflater inflater;

    /**
     * This is a scratch slot for the row that getView is binding, reassigned on every call.
     */
    private ViewHolder viewHolder;

    public ModerationLogAdapter(Context context, ArrayList<ModerationLogFragment.ModerationLog> moderationLogs) {
        this.context = context;
        this.moderationLogs = moderationLogs;
        inflater = LayoutInflater.from(context);
        notifyDataSetChanged();
    }

    /**
     * Callers that add entries must call this method, so that duplicates are dropped and new
     * entries take their place in comparator order before the view refreshes.
     */
    @Override
    public void notifyDataSetChanged() {
        Helper.removeDuplicates(moderationLogs);
        Collections.sort(moderationLogs, new ModerationLogFragment.ModerationLog.ModerationLogComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return moderationLogs.size();
    }

    @Override
    public ModerationLogFragment.ModerationLog getItem(int position) {
        return moderationLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entry's hashCode, so it follows the entry after re-sorting.
        return moderationLogs.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModerationLogFragment.ModerationLog moderationLog = moderationLogs.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_moderation_log, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvContentName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_name);
            viewHolder.tvUploaderName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_uploader);
            viewHolder.tvModeratorName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_moderator);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_message);
            viewHolder.tvModerationAction = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_action);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvContentName.setText(moderationLog.getContentName());
        // The uploader field is set to empty text on every bind, so a recycled row shows nothing
        // there.
        viewHolder.tvUploaderName.setText("");
        viewHolder.tvModeratorName.setText(moderationLog.getModeratorName());
        viewHolder.tvMessage.setText(moderationLog.getMessage());
        // TimeAgo turns the entry's time into a relative phrase.
        viewHolder.tvTime.setText(new TimeAgo().timeAgo(moderationLog.getTime()));

        // Only codes 2, 1 and 13 have their own labels, and any other value, such as 5, shows
        // "Other". Each bind sets the text, so a recycled row never keeps an older label.
        switch (moderationLog.getAction()) {
            case 2:
                viewHolder.tvModerationAction.setText("Added");
                break;

            case 1:
                viewHolder.tvModerationAction.setText("Removed");
                break;

            case 13:
                viewHolder.tvModerationAction.setText("Comment");
                break;

            default:
                viewHolder.tvModerationAction.setText("Other");
                break;
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvModerationAction;
        public TextView tvContentName;
        public TextView tvUploaderName;
        public TextView tvModeratorName;
        public TextView tvMessage;
        public TextView tvTime;
    }
}
