/*
 * Feeds a list of armors to an AdapterView and binds each armor's name and three previews (front,
 * right, back) into a recycled row. Each preview goes through setArmorToImageView, which scales
 * the bitmap to fit a box. That box size is measured once, from the first ImageView to finish
 * layout, and is kept in ivWidth and ivHeight for every later row and preview.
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

public class ArmorListAdapter extends BaseAdapter {

//region Fields

    private List<Armor> armors;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Points at the holder of whichever row getView bound last; it is reassigned on every call and
     * carries nothing between rows.
     */
    private ArmorListAdapter.ViewHolder viewHolder;
    /**
     * Fit box shared by all previews; both stay zero until a layout pass records a real size.
     */
    private int ivWidth, ivHeight;

//endregion

    public ArmorListAdapter(Context context, List<Armor> armors) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.armors = armors;
    }

//region Internal Methods

    @Override
    public int getCount() {
        return armors.size();
    }

    @Override
    public Armor getItem(int position) {
        return armors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return armors.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Armor armor = armors.get(position);

        // Only a new row is inflated and has its children looked up. A recycled row gets its
        // holder back from the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_create_skin, parent, false);

            viewHolder = new ArmorListAdapter.ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_skin_name);
            viewHolder.ivPreview1 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_1);
            viewHolder.ivPreview2 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_2);
            viewHolder.ivPreview3 = (ImageView) convertView.findViewById(R.id.list_item_create_skin_preview_3);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ArmorListAdapter.ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(armor.getName());
        // Each preview is hidden on its own when its getter returns null, so a row can show
        // anywhere from zero to three images.
        setArmorToImageView(viewHolder.ivPreview1, armor.getFullFront(true));
        setArmorToImageView(viewHolder.ivPreview2, armor.getFullRight(true));
        setArmorToImageView(viewHolder.ivPreview3, armor.getFullBack(true));

        return convertView;
    }

    /**
     * A null bitmap just hides the view. While no size is known, this waits for the next layout
     * pass, records the view's size, unregisters the listener, and calls itself again with the
     * same bitmap. The listener is removed with removeOnGlobalLayoutListener from Jelly Bean on
     * and with the older method name before that.
     */
    private void setArmorToImageView(final ImageView iv, final Bitmap bitmap) {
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
                        setArmorToImageView(iv, bitmap);
                    }
                });
            } else {
                // Draws only a mutable, unrecycled, non-empty bitmap into a non-empty box; in any
                // other case the view keeps the image it already had.
                if (!bitmap.isRecycled() && bitmap.isMutable()
                        && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && ivWidth > 0 && ivHeight > 0) {
                    // The smaller scale factor keeps the whole bitmap inside the box. A 96 by 48
                    // box and a 16 by 32 bitmap give min(6, 1.5) = 1.5, so the result is 24 by 48.
                    float ratio = Math.min(
                            (float) ivWidth / bitmap.getWidth(),
                            (float) ivHeight / bitmap.getHeight());
                    if (ratio < 0) return;
                    int newWidth = Math.round(bitmap.getWidth() * ratio);
                    int newHeight = Math.round(bitmap.getHeight() * ratio);
                    // Filtering is off, so enlarged small textures keep hard pixel edges instead
                    // of being blurred.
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
        public ImageView ivPreview1;
        public ImageView ivPreview2;
        public ImageView ivPreview3;
    }
    //endregion
}
