/*
 * Lists the parts of an armor, showing each part's name and the bitmap returned by its getFront in
 * a recycled row. setArmorPartToImageView scales that bitmap to fit a box whose size is measured
 * once, from the first ImageView that finishes layout. That size is then stored in ivWidth and
 * ivHeight and reused for every row the adapter binds afterwards.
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
import io.utk.tools.creator.texturepack.model.Armor;

import java.util.List;

public class ArmorPartListAdapter extends BaseAdapter {

//region Fields

    private Context context;
    private LayoutInflater inflater;
    /**
     * Reassigned to the current row's holder on every getView call; it holds no state across rows.
     */
    private ViewHolder viewHolder;
    /**
     * One box size shared by all rows, zero until the first layout pass fills it in.
     */
    private int ivWidth, ivHeight;

    private List<Armor.Part> parts;

//endregion

    public ArmorPartListAdapter(Context context, List<Armor.Part> parts) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.parts = parts;
    }

//region Internal Methods

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public Armor.Part getItem(int position) {
        return parts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The part's hashCode is widened to long, so two parts with the same hash get the same row
        // id.
        return parts.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Armor.Part part = parts.get(position);

        // Inflation and the child lookups happen only for a fresh row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_block_tv_name);
            viewHolder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_block_iv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(part.getName());
        // When getFront returns null, the tile image is hidden and only the name shows.
        setArmorPartToImageView(viewHolder.ivTile, part.getFront());

        return convertView;
    }

    /**
     * Hides the view for a null bitmap. If the box is still unmeasured, a one-shot global layout
     * listener reads the view's size, removes itself using the method name that fits the platform
     * level, and then repeats this call with the same bitmap.
     */
    private void setArmorPartToImageView(final ImageView iv, final Bitmap bitmap) {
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
                        setArmorPartToImageView(iv, bitmap);
                    }
                });
            } else {
                // A recycled, immutable or zero-sized bitmap, or a zero-sized box, is skipped,
                // leaving the view with its previous image.
                if (!bitmap.isRecycled() && bitmap.isMutable()
                        && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && ivWidth > 0 && ivHeight > 0) {
                    // Fits the bitmap inside the box without distortion. A 64 by 64 box and a 16
                    // by 8 bitmap give min(4, 8) = 4, so the result is 64 by 32.
                    float ratio = Math.min(
                            (float) ivWidth / bitmap.getWidth(),
                            (float) ivHeight / bitmap.getHeight());
                    if (ratio < 0) return;
                    int newWidth = Math.round(bitmap.getWidth() * ratio);
                    int newHeight = Math.round(bitmap.getHeight() * ratio);
                    // Filtering is off, giving nearest-neighbour scaling that keeps texture pixels
                    // crisp.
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
