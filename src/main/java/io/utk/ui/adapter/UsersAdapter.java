/*
 * Binds UserListFragment.User entries to rows of avatar, name and relative time. The avatar URL
 * goes through Helper.getCroppedScreenieUrl with both size arguments zero before Picasso loads it,
 * fits it inside the ImageView and shows the launcher icon meanwhile. Rows are recycled through a
 * ViewHolder kept as each row's tag.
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
import io.utk.ui.fragment.UserListFragment.User;
import io.utk.util.Helper;

import java.util.ArrayList;

/**
 * User rows: avatar, name and the time the server gave for the user. The list is kept by
 * reference, so pages appended to it show after notifyDataSetChanged.
 */
public class UsersAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<User> users;
    private LayoutInflater inflater;
    /**
     * Scratch slot overwritten by every getView call; only the last bound row's holder remains.
     */
    private ViewHolder viewHolder;

    public UsersAdapter(Context context, ArrayList<User> users) {
        this.context = context;
        this.users = users;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the user's uid, so a user keeps the same id when more pages are appended; the
        // same user listed twice shares one id.
        return users.get(position).getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = users.get(position);

        // A row is inflated only when no recycled row is available.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_user, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.list_item_user_iv_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_user_tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_user_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Name and time are set on every bind so recycled rows show no stale user.
        viewHolder.tvName.setText(user.getName());
        viewHolder.tvTime.setText(new TimeAgo().timeAgo(user.getTime()));

        // Picasso cancels any earlier load aimed at this recycled ImageView, so a fast scroll does
        // not leave another user's avatar in the row.
        Picasso.with(context)
                .load(Helper.getCroppedScreenieUrl(user.getAvatar(), 0, 0))
                .centerInside().fit()
                .placeholder(R.drawable.ic_launcher_actionbar)
                .into(viewHolder.ivAvatar);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvTime;
    }
}
