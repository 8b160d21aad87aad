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

import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.Tile;

import java.util.List;

/**
 * Grid adapter that shows each tile's texture scaled to fit its ImageView while keeping the aspect
 * ratio.
 */
public class TileListAdapter extends BaseAdapter {

    private Context context;
    private List<Tile> tiles;

    private int ivWidth;
    private int ivHeight;

    private LayoutInflater inflater;

    private ViewHolder viewHolder;

    public TileListAdapter(Context context, List<Tile> tiles) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.tiles = tiles;
    }

    @Override
    public int getCount() {
        return tiles.size();
    }

    @Override
    public Tile getItem(int position) {
        return tiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Tile.hashCode(), so two tiles with equal hash codes report the same id.
        return tiles.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Tile tile = tiles.get(position);

        // Rows are recycled. A view is inflated only when none is passed in, and the holder rides
        // in the view's tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack_tile, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_tile_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setTileToImageView(viewHolder.ivTile, tile.getTexture(true));

        return convertView;
    }

    /**
     * A null bitmap hides the view. The ImageView size is measured once and cached in fields that
     * every row shares.
     */
    private void setTileToImageView(final ImageView iv, final Bitmap bitmap) {
        if (bitmap == null) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);

            //If we haven't already checked the size of the ImageView
            if (ivWidth == 0 || ivHeight == 0) {
                //add listener to find size of ImageView
                iv.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                //set ivWidth and ivHeight on ImageView's width and height
                                ivWidth = iv.getWidth();
                                // The first view to be laid out sets the size used by all rows. If
                                // it still measures 0, the recursive call below registers a new
                                // listener and waits for the next layout.
                                ivHeight = iv.getHeight();

                                //On JellyBean or newer use the new removeOnGlobalLayoutListener
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    //Otherwise use the deprecated version
                                else
                                    iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                //Once we have the ImageView's size re-call this method since ivHeight and ivWidth are no longer 0
                                setTileToImageView(iv, bitmap);
                            }
                        }
                );
            } else if ((bitmap.isRecycled() || !bitmap.isMutable())) {
                //Recycled or immutable bitmaps are not shown
            } else if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                //Bitmap has no size, nothing to show
            } else if (ivWidth <= 0 || ivHeight <= 0) {
                //ImageView has no size, nothing to show
            } else {
                //Adjust bitmap to match size of ImageView
                float ratio = Math.min(
                        (float) ivWidth / bitmap.getWidth(),
                        (float) ivHeight / bitmap.getHeight());

                if (ratio < 0) {
                    return;
                }

                // Example: a 64x48 ImageView and a 16x16 bitmap give ratio min(4, 3) = 3, so the
                // result is 48x48. Passing false skips filtering, so pixel edges stay sharp.
                final Bitmap scaledBmp = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round(bitmap.getWidth() * ratio),
                        Math.round(bitmap.getHeight() * ratio), false);

                //Once complete, set bitmap to ImageView
                iv.setImageBitmap(scaledBmp);
            }
        }
    }

    private static class ViewHolder {
        public ImageView ivTile;
    }


}
