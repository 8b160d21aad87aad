/*
 * Lists texture pack directories or files with name and relative modification time, and handles
 * their removal. The adapter keeps its own copy of the file list, which the constructor, update
 * and remove change and then announce through notifyDataSetChanged. Deleting a file that still
 * exists is done on a background AsyncTask, and the row goes away only after that task reports
 * success.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.creator.texturepack.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TexturePackCreatorAdapter extends BaseAdapter {

//region Fields

    private Context context;
    private LayoutInflater inflater;
    private ViewHolder viewHolder;

    /**
     * Private copy of the caller's list, so later changes to the caller's list do not reach the
     * adapter until update is called.
     */
    private ArrayList<File> texturePackFiles;

//endregion

    public TexturePackCreatorAdapter(Context context, List<File> texturePackFiles) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.texturePackFiles = new ArrayList<>(texturePackFiles);
    }

//region Public Methods

    public void remove(int position) {
        File texturePack = texturePackFiles.get(position);
        if (!texturePack.exists()) {
            texturePackFiles.remove(texturePack);
            notifyDataSetChanged();
        } else {
            new Delete().execute(texturePack);
        }
    }

    /**
     * Replaces the whole list with a fresh copy and redraws.
     */
    public void update(List<File> texturePackFiles) {
        this.texturePackFiles = new ArrayList<>(texturePackFiles);
        notifyDataSetChanged();
    }

//endregion

//region Internal Methods

    @Override
    public int getCount() {
        return texturePackFiles.size();
    }

    @Override
    public File getItem(int position) {
        return texturePackFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // File.hashCode is based on the path, so the same path keeps the same row id across update
        // calls.
        return texturePackFiles.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        File texturePack = texturePackFiles.get(position);

        // Only a new row is inflated and has its views looked up; a recycled one reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_name);
            viewHolder.tvLastModified = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_date);
            viewHolder.ivPreview = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_preview_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(texturePack.getName());
        // lastModified is in milliseconds, which is what TimeAgo turns into relative text such as
        // minutes or days ago.
        viewHolder.tvLastModified.setText(new TimeAgo().timeAgo(texturePack.lastModified()));
        // The preview gets a solid colour drawable and is then hidden, so no image is shown for
        // any row.
        viewHolder.ivPreview.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_actionbar_texturepacks)));
        viewHolder.ivPreview.setVisibility(View.GONE);
        return convertView;
    }

//endregion

//region Inner Classes

    private class Delete extends AsyncTask<File, String, Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the file is known when the result arrives.
         */
        File texturePack;

        @Override
        protected Boolean doInBackground(File... params) {
            texturePack = params[0];
            return Helper.deleteRecursive(texturePack);
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // On success the file is dropped from the list. On failure it stays listed, and its
            // path is both logged and shown in a long toast.
            if (deleted) {
                texturePackFiles.remove(texturePack);
                notifyDataSetChanged();
            } else {
                LogUtils.log(TexturePackCreatorAdapter.class, "Failed to delete Texture Pack (" + texturePack.getAbsolutePath() + ")");
                Toast.makeText(context, "Failed to delete Texture Pack (" + texturePack.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
            }
        }
    }

//endregion

//region Holder

    private static class ViewHolder {
        public TextView tvName;
        public TextView tvLastModified;
        public ImageView ivPreview;
    }
    //endregion
}
