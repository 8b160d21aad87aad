/*
 * Lists blocks by name and tile count, previewing the first tile's cached texture in each recycled
 * row. setBlockToImageView scales that preview to a box measured once, from the first ImageView
 * that finishes layout. That size is kept in ivWidth and ivHeight and reused for every row
 * afterwards.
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
import io.utk.tools.creator.texturepack.model.Block;

import java.util.List;

public class BlockListAdapter extends BaseAdapter {

//region Fields

    private List<Block> blocks;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holder of the row most recently bound by getView; reassigned each call, so no row relies on
     * its old value.
     */
    private ViewHolder viewHolder;
    /**
     * Shared preview box; zero until a global layout pass records the measured size.
     */
    private int ivWidth, ivHeight;

//endregion

    public BlockListAdapter(Context context, List<Block> blocks) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.blocks = blocks;
    }

//region Internal Methods

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public Block getItem(int position) {
        return blocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the block's hashCode, widened to long, as the row id.
        return blocks.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Block block = blocks.get(position);
        // A fresh row is inflated and its children are looked up once; a recycled row takes its
        // holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_block_tv_name);
            viewHolder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_block_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label adds the tile count in parentheses, so a block with three tiles reads as its
        // name followed by " (3)".
        viewHolder.tvName.setText(block.getName() + " (" + block.getTiles().size() + ")");
        // Previews only the first tile; a block with no tiles shows no preview. false means an
        // uncached crop hides the preview.
        setBlockToImageView(viewHolder.ivTile, block.getTiles().isEmpty() ? null : block.getTiles().get(0).getTexture(false));

        return convertView;
    }

    /**
     * A null bitmap hides the view. Otherwise, while the box is unmeasured, a listener records the
     * view's size after layout, removes itself with the API-appropriate method, and calls this
     * method again with the same bitmap.
     */
    private void setBlockToImageView(final ImageView iv, final Bitmap bitmap) {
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
                        setBlockToImageView(iv, bitmap);
                    }
                });
            } else {
                // Only a mutable, unrecycled bitmap with positive width and height is drawn, and
                // only into a positive-sized box; otherwise the view's earlier image stays.
                if (!bitmap.isRecycled() && bitmap.isMutable()
                        && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && ivWidth > 0 && ivHeight > 0) {
                    // Uses the tighter of the two factors so nothing is cropped. A 100 by 50 box
                    // and a 16 by 16 tile give min(6.25, 3.125) = 3.125, and rounding gives 50 by
                    // 50.
                    float ratio = Math.min(
                            (float) ivWidth / bitmap.getWidth(),
                            (float) ivHeight / bitmap.getHeight());
                    if (ratio < 0) return;
                    int newWidth = Math.round(bitmap.getWidth() * ratio);
                    int newHeight = Math.round(bitmap.getHeight() * ratio);
                    // Filtering is disabled, so tile pixels scale as hard-edged blocks.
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
