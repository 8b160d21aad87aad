/*
 * Shows a list of paintings, each row holding the painting's name and its cached texture. Rows
 * call getTexture(false), so a preview appears only for paintings whose crop was already loaded
 * elsewhere. setPaintingToImageView scales the bitmap to a box measured once from the first
 * ImageView that finishes layout. That box is kept in ivWidth and ivHeight and shared by all rows.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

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

import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.Painting;

import java.util.List;

public class ArtListAdapter extends BaseAdapter {

//region Fields

    private Context context;
    private LayoutInflater inflater;
    /**
     * Reassigned to the bound row's holder on each getView call; it carries nothing from one row
     * to the next.
     */
    private ViewHolder viewHolder;
    /**
     * Box size used for every painting preview; it stays zero until one layout pass has run.
     */
    private int ivWidth, ivHeight;

    private List<Painting> paintings;

//endregion

    public ArtListAdapter(Context context, List<Painting> paintings) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.paintings = paintings;
    }

//region Internal Methods

    @Override
    public int getCount() {
        return paintings.size();
    }

    @Override
    public Painting getItem(int position) {
        return paintings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row id is the painting's hashCode. Since that hash includes the cached texture, the id
        // can differ after getTexture changes the cache.
        return paintings.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Painting painting = paintings.get(position);

        // New rows are inflated and have their views looked up once; recycled rows read the holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_block_tv_name);
            viewHolder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_block_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(painting.getName());
        // false means no cropping happens here. A painting with no usable cached texture gets
        // null, and its preview is hidden.
        setPaintingToImageView(viewHolder.ivTile, painting.getTexture(false));

        return convertView;
    }

    /**
     * A null bitmap hides the view. With no size known yet, a listener waits for layout, stores
     * the view's width and height, detaches itself and retries with the same bitmap. If the
     * measured size is still zero, the retry registers another listener.
     */
    private void setPaintingToImageView(final ImageView iv, final Bitmap bitmap) {
        if (bitmap == null) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            if (ivWidth == 0 || ivHeight == 0) {
                @SuppressWarnings("deprecation")
                ViewTreeObserver vto = iv.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ivWidth = iv.getWidth();
                        ivHeight = iv.getHeight();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        setPaintingToImageView(iv, bitmap);
                    }
                });
            } else {
                // Anything other than a mutable, unrecycled, non-empty bitmap in a non-empty box
                // is skipped, so the view keeps its current image.
                if (!bitmap.isRecycled() && bitmap.isMutable()
                        && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && ivWidth > 0 && ivHeight > 0) {
                    // The lower scale factor fits the bitmap inside the box. For example, a 48 by
                    // 48 box and a 32 by 16 bitmap give min(1.5, 3) = 1.5, so the result is 48 by
                    // 24.
                    float ratio = Math.min(
                            (float) ivWidth / bitmap.getWidth(),
                            (float) ivHeight / bitmap.getHeight());
                    if (ratio < 0) return;
                    int newWidth = Math.round(bitmap.getWidth() * ratio);
                    int newHeight = Math.round(bitmap.getHeight() * ratio);
                    // With filtering off, the scaled painting keeps sharp pixel edges.
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    iv.setImageBitmap(scaledBmp);
                }
            }
        }
    }

//endregion

//region Holder

    private static class ViewHolder {
        public TextView tvName;
        public ImageView ivTile;
    }
    //endregion
}
