/*
 * Backs the skin grid with two parallel lists: the skin files and the CreateSkin objects parsed
 * from them, kept index-aligned so position n in one matches position n in the other. The
 * constructor and update both parse every file and drop the ones that fail, which keeps the lists
 * the same length. remove deletes the file on disk before dropping both entries. getView fills a
 * recycled row with the name, a relative modified time and three scaled side previews, and
 * setSkinToImageView waits for a layout pass until a preview's size is known.
 */
package io.utk.tools.creator.skin.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.timeago.TimeAgo;

import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SkinCreatorAdapter extends BaseAdapter {

    /**
     * Parsed skins, in the same order and of the same length as skinFiles.
     */
    private ArrayList<CreateSkin> skins;
    private ArrayList<File> skinFiles;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Preview size shared by every row; it stays zero until the first layout pass measures an
     * ImageView, after which every preview is scaled to that one size.
     */
    private int ivWidth, ivHeight;
    /**
     * Holds only the holder of the row most recently bound; each getView call reassigns it before
     * using it.
     */
    private ViewHolder viewHolder;

    public SkinCreatorAdapter(Context context, List<File> skinFiles) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        // Copies into a new list so that removing unparsable files below does not change the
        // caller's list.
        this.skinFiles = new ArrayList<>(Arrays.asList(skinFiles.toArray(new File[0])));

        this.skins = new ArrayList<>();
        for (final File skin : skinFiles) {
            try {
                this.skins.add(new CreateSkin(skin));
            } catch (InvalidObjectException e) {
                LogUtils.log(SkinCreatorAdapter.class, "Failed to add " + skin.getAbsolutePath(), e);
                // Dropping the file when parsing fails keeps skinFiles the same length as skins,
                // so the indices still line up.
                this.skinFiles.remove(skin);
            }
        }
    }

    public void remove(int position) {
        File skin = skinFiles.get(position);
        // A file already gone from disk counts as deleted; only an existing file that fails to
        // delete keeps both list entries and shows an error.
        if (skin.exists() && !skin.delete()) {
            LogUtils.log(SkinCreatorAdapter.class, "Failed to delete Skin (" + skin.getAbsolutePath() + ")");
            Toast.makeText(context, "Failed to delete Skin (" + skin.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
        } else {
            skinFiles.remove(position);
            skins.remove(position);

            notifyDataSetChanged();
        }
    }

    public void update(List<File> skinFiles) {
        this.skinFiles = new ArrayList<>(skinFiles);
        this.skins = new ArrayList<>();

        for (final File skin : skinFiles) {
            try {
                this.skins.add(new CreateSkin(skin));
            } catch (InvalidObjectException e) {
                LogUtils.log(SkinCreatorAdapter.class, "Failed to add " + skin.getAbsolutePath(), e);
                this.skinFiles.remove(skin);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return skinFiles.size();
    }

    @Override
    public File getItem(int position) {
        return skinFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the file's path-based hash, so it follows the file rather than its
        // position.
        return skinFiles.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CreateSkin skin = skins.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_skin, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_skin_name);
            viewHolder.tvLastModified = (TextView) convertView.findViewById(R.id.list_item_create_skin_date);
            viewHolder.ivPreview1 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_1);
            viewHolder.ivPreview2 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_2);
            viewHolder.ivPreview3 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(skin.getName());
        // Every field is set on each call, not only when the row is inflated, so recycled rows
        // never show another skin's text.
        viewHolder.tvLastModified.setText(new TimeAgo().timeAgo(skinFiles.get(position).lastModified()));
        try {
            setSkinToImageView(viewHolder.ivPreview1, skin.getFullFront(true));
            setSkinToImageView(viewHolder.ivPreview2, skin.getFullRight(true));
            setSkinToImageView(viewHolder.ivPreview3, skin.getFullBack(true));
        } catch (NullPointerException npe) {
            // A NullPointerException while building the previews is logged and the row is still
            // returned, possibly with only some previews updated.
            LogUtils.log(SkinCreatorAdapter.class, "This bug again...", npe);
        }

        return convertView;
    }

    private void setSkinToImageView(final ImageView iv, final Bitmap bitmap) {
        if (ivWidth != 0 && ivHeight != 0) {
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && ivWidth > 0 && ivHeight > 0) {
                // Scales by the smaller of the two ratios so the whole bitmap fits inside the view
                // with its aspect kept; for example, a 64x32 bitmap in a 128x128 view gives min(2,
                // 4) = 2 and a 128x64 result. Passing false turns off filtering, which keeps pixel
                // edges sharp.
                final float ratio = Math.min(
                        ((float) ivWidth) / bitmap.getWidth(),
                        ((float) ivHeight) / bitmap.getHeight());
                if (ratio < 0) {
                    return;
                }
                final Bitmap scaledBmp = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round(bitmap.getWidth() * ratio),
                        Math.round(bitmap.getHeight() * ratio),
                        false);
                iv.setImageBitmap(scaledBmp);
            }
        } else {
            // Size of the ImageView is not known yet, wait for the layout pass
            iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The measured size is stored in the shared fields before the recursive call,
                    // so that call takes the scaling branch; the listener is removed first, so it
                    // fires only once per view.
                    ivWidth = iv.getWidth();
                    ivHeight = iv.getHeight();
                    // The older removal method is the only one available on releases before Jelly
                    // Bean.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setSkinToImageView(iv, bitmap);
                }
            });
        }
    }

    private static class ViewHolder {
        public TextView tvName;
        public TextView tvLastModified;

        public ImageView ivPreview1;
        public ImageView ivPreview2;
        public ImageView ivPreview3;
    }
}
