/*
 * Binds a list of Notification objects to rows of icon, title, message and relative arrival time.
 * The adapter reads the caller's list directly and never changes it, so the caller calls
 * notifyDataSetChanged after editing it. Rows are recycled through a ViewHolder stored as each
 * row's tag. Picasso loads each icon into the row's ImageView, fitted inside it, with the launcher
 * icon as placeholder; calling into() on a recycled ImageView replaces any earlier load aimed at
 * it.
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
import io.utk.model.Notification;

import java.util.ArrayList;

/**
 * Stored notification rows: icon, title, message and when it arrived.
 */
public class NotificationsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Notification> notifications;
    private LayoutInflater inflater;
    /**
     * Scratch slot overwritten by every getView call; it holds only the holder of the row bound
     * last.
     */
    private ViewHolder viewHolder;

    public NotificationsAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the notification's hashCode; hasStableIds stays false, so the ListView
        // does not depend on them.
        return notifications.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notification notification = notifications.get(position);

        // Inflates only when no recycled row is offered; a recycled row brings its holder through
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_notification, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.list_item_notification_iv_icon);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.list_item_notification_tv_title);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_notification_tv_message);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.list_item_notification_tv_date);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Title, message and date are overwritten on every bind, so a recycled row never keeps
        // another notification's text.
        viewHolder.tvTitle.setText(notification.getTitle());
        viewHolder.tvMessage.setText(notification.getMessage());
        // The relative time is computed at bind time and stays as it is until the row is bound
        // again.
        viewHolder.tvDate.setText(new TimeAgo().timeAgo(notification.getDate()));

        // getIconUrl falls back to a default avatar, so it is never empty.
        Picasso.with(context)
                .load(notification.getIconUrl())
                .centerInside().fit()
                .placeholder(R.drawable.ic_launcher_actionbar)
                .into(viewHolder.ivIcon);

        return convertView;
    }

    /**
     * Child views of one row, kept as the row's tag.
     */
    private static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvMessage;
        public TextView tvDate;
    }
}
