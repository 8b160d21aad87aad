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
import io.utk.tools.creator.texturepack.model.Item;

import java.util.List;

/**
 * Lists items with their tile count and a preview of the first tile, like BlockListAdapter.
 */
public class ItemListAdapter extends BaseAdapter {

    private List<Item> items;
    private Context context;
    private LayoutInflater inflater;
    private ViewHolder viewHolder;
    /**
     * Measured from the first preview after layout and reused for all rows.
     */
    private int ivWidth, ivHeight;

    public ItemListAdapter(Context context, List<Item> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_block_tv_name);
            viewHolder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_block_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An item may hold no tile list; it then shows no count and no preview.
        boolean hasTiles = item.getTiles() != null && !item.getTiles().isEmpty();
        viewHolder.tvName.setText(item.getName() + " (" + (hasTiles ? item.getTiles().size() : 0) + ")");
        // false means an uncached crop hides the preview.
        setItemToImageView(viewHolder.ivTile, hasTiles ? item.getTiles().get(0).getTexture(false) : null);

        return convertView;
    }

    /**
     * Null hides the view. Scaling waits for the first layout, which records the size, removes its
     * listener and calls back in.
     */
    private void setItemToImageView(final ImageView iv, final Bitmap bitmap) {
        if (bitmap == null) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            if (ivWidth == 0 || ivHeight == 0) {
                iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
                        setItemToImageView(iv, bitmap);
                    }
                });
            } else if (!bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                float ratio = Math.min(
                        (float) ivWidth / bitmap.getWidth(),
                        (float) ivHeight / bitmap.getHeight());
                // Unfiltered scaling keeps tile pixels sharp.
                iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)), false));
            }
        }
    }

    private static class ViewHolder {
        public TextView tvName;
        public ImageView ivTile;
    }
}
