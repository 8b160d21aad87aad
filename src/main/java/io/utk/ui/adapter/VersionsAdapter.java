/*
 * Binds the versions of one content item to list rows showing name, changelog, size, upload time
 * and a download control. Each row's DownloadView is given both the shared content and that row's
 * version, so each control is tied to its own version. Rows are recycled through a view holder
 * stored in the row's tag.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.texturepack.R;
import io.utk.util.NumberUtils;
import io.utk.widget.DownloadView;

import java.util.List;

public class VersionsAdapter extends BaseAdapter {

    private Context context;
    private List<Version> versionList;
    private LayoutInflater inflater;
    /**
     * Reused across getView calls; it holds the holder of the row most recently bound.
     */
    private ViewHolder viewHolder;
    /**
     * Shared by every row and passed to each DownloadView together with that row's version.
     */
    private Content content;

    public VersionsAdapter(Context context, Content content, List<Version> versionList) {
        this.context = context;
        this.content = content;
        this.versionList = versionList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return versionList.size();
    }

    @Override
    public Version getItem(int position) {
        return versionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the versions' own ids, so they stay stable when the list is reordered.
        return versionList.get(position).getVersionId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Version version = versionList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_version, parent, false);
            // Views are looked up only when a row is inflated; recycled rows take them from the
            // tag.
            viewHolder = new ViewHolder();

            viewHolder.tvVersionName = (TextView) convertView.findViewById(R.id.list_item_version_name);
            viewHolder.tvChangelog = (TextView) convertView.findViewById(R.id.list_item_version_changelog);
            viewHolder.tvSize = (TextView) convertView.findViewById(R.id.list_item_version_size);
            viewHolder.tvUploaded = (TextView) convertView.findViewById(R.id.list_item_version_uploaded);
            viewHolder.downloadView = (DownloadView) convertView.findViewById(R.id.list_item_version_download_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvVersionName.setText(version.getVersionName());
        viewHolder.tvChangelog.setText(version.getChangelog());
        // NumberUtils turns the byte size into readable text.
        viewHolder.tvSize.setText(NumberUtils.getHumanReadableByteCount(version.getSize(), true));
        viewHolder.tvUploaded.setText(new TimeAgo().timeAgo(version.getTimeUploaded()));
        // Called on every bind, including for recycled rows, so a reused control is rebound to the
        // version now at this position.
        viewHolder.downloadView.setContentAndVersion(content, version);

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvVersionName;
        public TextView tvChangelog;
        public TextView tvSize;
        public TextView tvUploaded;
        public DownloadView downloadView;
    }

}
