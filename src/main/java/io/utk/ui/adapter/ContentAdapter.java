package io.utk.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.kevinsawicki.timeago.TimeAgo;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.squareup.picasso.Picasso;

import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import java.util.List;

/**
 * Adapter for one list mixing Map, Mod, Seed, Server, Skin and TexturePack items, each with its
 * own layout. Every row view carries two keyed tags. R.id.adapter_content_type holds the type
 * number 1 to 6, and R.id.adapter_content_view holds the holder for that layout. getView reuses a
 * recycled row only when its type number matches the item, so a builder and its number must always
 * be changed together.
 */
public class ContentAdapter extends BaseAdapter {

    // properties
    private Context context;
    /**
     * getCount, getItem and getView all read this list directly. Its order is the on-screen order
     * and the rank printed before each name.
     */
    private List<Content> contentList;

    // ints to hold the width and height of the current display
    private static int width, height;

    // factor to resize images by
    private int resizeImageBy;

    // properties used for displaying
    private static LayoutInflater inflater = null;

    // structures holding data for optimizing the views
    private ViewHolderMapItemLayout holderMapItem;
    /**
     * These holder fields are scratch space. Each builder overwrites its field with the holder of
     * the row it is binding, so a field points at the right views only during that call. The
     * holder that survives recycling is the one stored as a tag on the row view.
     */
    private ViewHolderModItemLayout holderModItem;
    private ViewHolderSeedItemLayout holderSeedItem;
    private ViewHolderServerItemLayout holderServerItem;
    private ViewHolderSkinItemLayout holderSkinItem;
    private ViewHolderTexturePackItemLayout holderTexturePackItem;

    // determines if this adapter should show a content type header
    private boolean showContentHeader = false;

    // determines if we want to show the screenshots
    private boolean isListView = true;

    /**
     * Constructor
     */
    public ContentAdapter(Context context, List<Content> contentList) {
        // set properties
        this.context = context;
        // The list is kept by reference, not copied. add() and clear() therefore change the
        // caller's list, and changes made by the caller show after the next notifyDataSetChanged.
        this.contentList = contentList;

        // determine image quality
        if (context instanceof UTKActivity)
            resizeImageBy = ((UTKActivity) context).imageQuality;
        else resizeImageBy = PreferenceUtils.getSavedInt(context, "image_quality", 4);

        // configure dimensions of screen
        try {
            // first get width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // A null context or a null WINDOW_SERVICE throws NullPointerException on these lines.
            // The catch below turns that into fixed sizes instead of failing construction.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // width is the full screen width in pixels. It is static, so all adapters share the
            // value measured last. Image rows divide it by resizeImageBy, which comes from the
            // activity or the saved "image_quality" with 4 as default. On a 1080 px screen with
            // quality 4, the cropped URL asks for 270 px and Picasso then resizes to 1080 by
            // height with a centre crop. A quality of 0 would make that integer division throw
            // ArithmeticException at bind time.
            width = displayMetrics.widthPixels;

            // next get height
            height = Math.round(Helper.dpToPx(context, 140.0F));
        } catch (NullPointerException e) {
            // set to default values
            width = 480;
            // The fallback height is 800 px, a fixed value, not the 140 dp row height used in the
            // normal path. Both values are static, so they also replace sizes set by earlier
            // adapters.
            height = 800;
        }

        // get layout inflater
        try {
            // inflater is static, so every ContentAdapter inflates its rows with the
            // LayoutInflater of whichever adapter was constructed last.
            inflater = LayoutInflater.from(context);
        } catch (NullPointerException e) {
            // On failure construction still completes. The static inflater keeps the value set by
            // an earlier adapter, or stays null if none was built.
            Log.wtf("UTKContentAdapter", "We cannot create the ContentAdapter, bc obtaining a valid LayoutInflater failed.");
        }
    }

    /**
     * Adds all of the elements given in the argument
     */
    public void add(List<Content> c) {
        // add to list of Contents
        contentList.addAll(c);

        // now remove duplicates
        Helper.removeDuplicates(contentList);

        // notify changes
        notifyDataSetChanged();
    }

    /**
     * Clears list of current Content
     */
    public void clear() {
        // The size is logged before clearing; a null list is logged as 0.
        LogUtils.log(ContentAdapter.class, "Clearing list of size: " + ((contentList == null) ? 0 : contentList.size()));
        // The list is emptied in place, so the list handed to the constructor is emptied as well.
        contentList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count follows the backing list, so an empty list shows no rows.
        return contentList.size();
    }

    @Override
    public Content getItem(int location) {
        // A position outside 0 to size - 1 throws IndexOutOfBoundsException from the list.
        return contentList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, so two items sharing an id report the same row id.
        return contentList.get(position).getId();
    }

    /**
     * Header visibility is worked out first because it depends on the row above. Dispatch then
     * goes by runtime type to the builder for that layout.
     */
    @Override
    public View getView(int positionNumber, View convertView, ViewGroup parent) {
        // determine if we should display headers that give content types
        Content contentObj = contentList.get(positionNumber);
        // Position 0 has no row above. The null makes the first row always get a header when
        // headers are on.
        Content previousObject = (positionNumber != 0) ? contentList.get(positionNumber - 1) : null;
        // The header shows only when showContentHeader is set and this row's runtime class differs
        // from the row above. A run of same-type rows therefore gets one header, at its top.
        // Classes are compared exactly, so a subclass counts as a new type. The result is passed
        // into every builder because a recycled row may still carry VISIBLE from the item it
        // showed before.
        int contentTypHeaderVisibility = ((showContentHeader) && ((previousObject == null || !previousObject.getClass().equals(contentObj.getClass()))) ? View.VISIBLE : View.GONE);

        // content type tags: 1 map, 2 mod, 3 seed, 4 server, 5 skin, 6 texture pack
        if (contentObj instanceof Map) {
            // A recycled view is bound in place only when its type tag says it was built as a Map
            // row. Only then is its holder under R.id.adapter_content_view a
            // ViewHolderMapItemLayout. The cast in getMapListViewItem would throw
            // ClassCastException on a row built for any other type.
            if (convertView != null) {
                // The type check compares references, not values. It matches only because every
                // builder stores Integer.valueOf(n) with n from 1 to 6, and Integer.valueOf always
                // returns the same cached instance for values from -128 to 127. Storing a new
                // Integer, or a number outside that range, would make every recycled row look like
                // a mismatch, so each row would be inflated again. A view with no type tag yet
                // returns null here and is also inflated again.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(1)) {
                    // optimize view and get values
                    convertView = getMapListViewItem((Map) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getMapListViewItem((Map) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getMapListViewItem((Map) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        } else if (contentObj instanceof Mod) {
            if (convertView != null) {
                // Same reference check as for maps. 2 is the number getModListViewItem stores, so
                // the ViewHolderModItemLayout cast is valid only then.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(2)) {
                    // optimize view and get values
                    convertView = getModListViewItem((Mod) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getModListViewItem((Mod) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getModListViewItem((Mod) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        } else if (contentObj instanceof Seed) {
            if (convertView != null) {
                // Same check; 3 is the number stored by getSeedListViewItem.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(3)) {
                    // optimize view and get values
                    convertView = getSeedListViewItem((Seed) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getSeedListViewItem((Seed) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getSeedListViewItem((Seed) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        } else if (contentObj instanceof Server) {
            if (convertView != null) {
                // Same check; 4 is the number stored by getServerListViewItem.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(4)) {
                    // optimize view and get values
                    convertView = getServerListViewItem((Server) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getServerListViewItem((Server) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getServerListViewItem((Server) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        } else if (contentObj instanceof Skin) {
            if (convertView != null) {
                // Same check; 5 is the number stored by getSkinListViewItem.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(5)) {
                    // optimize view and get values
                    convertView = getSkinListViewItem((Skin) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getSkinListViewItem((Skin) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getSkinListViewItem((Skin) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        } else if (contentObj instanceof TexturePack) {
            if (convertView != null) {
                // Same check; 6 is the number stored by getTexturePackListViewItem.
                if (convertView.getTag(R.id.adapter_content_type) == Integer.valueOf(6)) {
                    // optimize view and get values
                    convertView = getTexturePackListViewItem((TexturePack) contentObj, positionNumber, convertView, parent, contentTypHeaderVisibility);
                } else {
                    // remove views since it has been loaded as another type
                    // reset view by passing null as argument for convertView
                    convertView = getTexturePackListViewItem((TexturePack) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
                }
            } else {
                // don't optimize this item since there are no views to optimize
                convertView = getTexturePackListViewItem((TexturePack) contentObj, positionNumber, null, parent, contentTypHeaderVisibility);
            }
        }

        // An item of any type other than the six checked above falls through every branch and gets
        // back convertView exactly as it was passed in.
        return convertView;
    }

    /**
     * Displays a Map content object
     *
     * @param mapObject
     *            the Map object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the map content object
     */
    private View getMapListViewItem(Map mapObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for Map list item
            convertView = inflater.inflate(R.layout.list_item_map, parent, false);

            // we need to store references in a viewholder
            holderMapItem = new ViewHolderMapItemLayout();

            holderMapItem.layoutContent = (RelativeLayout) convertView.findViewById(R.id.list_item_content_container);
            holderMapItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderMapItem.progress = (NumberProgressBar) convertView.findViewById(R.id.list_item_content_progress);
            holderMapItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderMapItem.tvCreator = (TextView) convertView.findViewById(R.id.list_item_content_creator);
            holderMapItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderMapItem.tvDownloads = (TextView) convertView.findViewById(R.id.list_item_content_downloads);
            holderMapItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderMapItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderMapItem.btnOverflow = (ImageButton) convertView.findViewById(R.id.list_item_content_btn_overflow);
            holderMapItem.ivScreenshot = (ImageView) convertView.findViewById(R.id.list_item_content_iv_screenshot);

            // update colors for text fields
            holderMapItem.tvName.setTextColor(Color.BLACK);
            // tvName is coloured again on every bind by the featured check. Only these grey fields
            // and the overflow tint keep the colour set once per inflation.
            holderMapItem.tvCreator.setTextColor(Color.GRAY);
            holderMapItem.tvDate.setTextColor(Color.GRAY);
            holderMapItem.tvDownloads.setTextColor(Color.GRAY);
            holderMapItem.tvRating.setTextColor(Color.GRAY);
            holderMapItem.tvViews.setTextColor(Color.GRAY);
            holderMapItem.btnOverflow.setColorFilter(Color.DKGRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderMapItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderMapItem = (ViewHolderMapItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderMapItem.tvName.setText(positionNumber + 1 + ". " + mapObject.getName());
        // The name line above adds positionNumber and 1 as ints before joining the text, so
        // position 0 reads "1. " plus the name. Putting a string before positionNumber would join
        // the digits as text and print "01. " instead.
        holderMapItem.tvCreator.setText(mapObject.getCreatorName().toUpperCase());
        holderMapItem.tvDate.setText(new TimeAgo().timeAgo((mapObject.getTimeCreated())));
        holderMapItem.tvDownloads.setText(NumberUtils.getHumanReadableCount(mapObject.getDownloads()));
        holderMapItem.tvRating.setText(NumberUtils.getHumanReadableCount(mapObject.getRating()));
        holderMapItem.tvViews.setText(NumberUtils.getHumanReadableCount(mapObject.getViews()));
        holderMapItem.contentHeader.setVisibility(contentHeaderVisibility);
        // Progress is set from the item on every bind, so a recycled row never keeps the bar of
        // the item it showed before.
        holderMapItem.progress.setProgress(mapObject.getProgress());

        // do we have any screenshots? --> then show first one
        if (mapObject.getScreenshots() != null && mapObject.getScreenshots().size() != 0) {
            // set visibility of screenshot in list view item
            holderMapItem.ivScreenshot.setVisibility(View.VISIBLE);

            // load screenie
            Picasso.with(context).load(Helper.getCroppedScreenieUrl(mapObject.getScreenshots().get(0), width / resizeImageBy, 0))
                    .placeholder(R.drawable.utk_img_placeholder_small).resize(width, height).centerCrop().into(holderMapItem.ivScreenshot);
        } else {
            // no screenshot available; cancel a load still pending for the row's previous item
            Picasso.with(context).cancelRequest(holderMapItem.ivScreenshot);
            if (!isListView) {
                // reset bitmap
                holderMapItem.ivScreenshot.setImageResource(0);

                // make sure it is no longer visible
                holderMapItem.ivScreenshot.setVisibility(View.GONE);
            } else holderMapItem.ivScreenshot.setImageResource(0);
        }

        // set text color for item
        if (mapObject.getFeatured() >= 1)
            holderMapItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_maps));
        else holderMapItem.tvName.setTextColor(Color.BLACK);

        // hide button
        holderMapItem.btnOverflow.setVisibility(View.GONE);

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(1));

        // return pimped view
        return convertView;
    }

    /**
     * Displays a Mod content object
     *
     * @param modObject
     *            the Mod object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the mod content object
     */
    private View getModListViewItem(Mod modObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for Mod list item
            convertView = inflater.inflate(R.layout.list_item_mod, parent, false);

            // we need to store references in a viewholder
            holderModItem = new ViewHolderModItemLayout();

            holderModItem.layoutContent = (RelativeLayout) convertView.findViewById(R.id.list_item_content_container);
            holderModItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderModItem.progress = (NumberProgressBar) convertView.findViewById(R.id.list_item_content_progress);
            holderModItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderModItem.tvCreator = (TextView) convertView.findViewById(R.id.list_item_content_creator);
            holderModItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderModItem.tvForVersion = (TextView) convertView.findViewById(R.id.list_item_content_for_version);
            holderModItem.tvDownloads = (TextView) convertView.findViewById(R.id.list_item_content_downloads);
            holderModItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderModItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderModItem.btnOverflow = (ImageButton) convertView.findViewById(R.id.list_item_content_btn_overflow);
            holderModItem.ivScreenshot = (ImageView) convertView.findViewById(R.id.list_item_content_iv_screenshot);

            // update colors for text fields
            holderModItem.tvName.setTextColor(Color.BLACK);
            holderModItem.tvCreator.setTextColor(Color.GRAY);
            holderModItem.tvDate.setTextColor(Color.GRAY);
            // The version label is white, unlike the grey meta fields. Its text is set from
            // getTargetVersion on every bind.
            holderModItem.tvForVersion.setTextColor(Color.WHITE);
            holderModItem.tvDownloads.setTextColor(Color.GRAY);
            holderModItem.tvRating.setTextColor(Color.GRAY);
            holderModItem.tvViews.setTextColor(Color.GRAY);
            holderModItem.btnOverflow.setColorFilter(Color.DKGRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderModItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderModItem = (ViewHolderModItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderModItem.tvName.setText(positionNumber + 1 + ". " + modObject.getName());
        holderModItem.tvCreator.setText(modObject.getCreatorName().toUpperCase());
        holderModItem.tvDate.setText(new TimeAgo().timeAgo(modObject.getTimeCreated()));
        holderModItem.tvForVersion.setText(modObject.getTargetVersion());
        holderModItem.tvDownloads.setText(NumberUtils.getHumanReadableCount(modObject.getDownloads()));
        holderModItem.tvRating.setText(NumberUtils.getHumanReadableCount(modObject.getRating()));
        holderModItem.tvViews.setText(NumberUtils.getHumanReadableCount(modObject.getViews()));
        holderModItem.contentHeader.setVisibility(contentHeaderVisibility);
        holderModItem.progress.setProgress(modObject.getProgress());

        // do we have any screenshots? --> then show first one
        if (modObject.getScreenshots() != null && modObject.getScreenshots().size() != 0) {
            // set visibility of screenshot in list view item
            holderModItem.ivScreenshot.setVisibility(View.VISIBLE);

            // load screenie
            Picasso.with(context).load(Helper.getCroppedScreenieUrl(modObject.getScreenshots().get(0), width / resizeImageBy, 0))
                    .placeholder(R.drawable.utk_img_placeholder_small).resize(width, height).centerCrop().into(holderModItem.ivScreenshot);
        } else {
            // no screenshot available; cancel a load still pending for the row's previous item
            Picasso.with(context).cancelRequest(holderModItem.ivScreenshot);
            if (!isListView) {
                // reset bitmap
                holderModItem.ivScreenshot.setImageResource(0);

                // make sure it is no longer visible
                holderModItem.ivScreenshot.setVisibility(View.GONE);
            } else holderModItem.ivScreenshot.setImageResource(0);
        }

        // set text color for item
        if (modObject.getFeatured() >= 1)
            holderModItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_mods));
        else holderModItem.tvName.setTextColor(Color.BLACK);

        // hide button
        holderModItem.btnOverflow.setVisibility(View.GONE);

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(2));

        // return pimped view
        return convertView;
    }

    /**
     * Displays a Seed content object
     *
     * @param seedObject
     *            the Seed object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the seed content object
     */
    private View getSeedListViewItem(final Seed seedObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for Seed list item
            convertView = inflater.inflate(R.layout.list_item_seed, parent, false);

            // we need to store references in a viewholder
            holderSeedItem = new ViewHolderSeedItemLayout();

            holderSeedItem.layoutContent = (RelativeLayout) convertView.findViewById(R.id.list_item_content_container);
            holderSeedItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderSeedItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderSeedItem.tvCreator = (TextView) convertView.findViewById(R.id.list_item_content_creator);
            holderSeedItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderSeedItem.tvSeed = (TextView) convertView.findViewById(R.id.list_item_content_seed);
            holderSeedItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderSeedItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderSeedItem.btnOverflow = (ImageButton) convertView.findViewById(R.id.list_item_content_btn_overflow);
            holderSeedItem.ivScreenshot = (ImageView) convertView.findViewById(R.id.list_item_content_iv_screenshot);

            // update colors for text fields
            holderSeedItem.tvName.setTextColor(Color.BLACK);
            holderSeedItem.tvCreator.setTextColor(Color.GRAY);
            holderSeedItem.tvDate.setTextColor(Color.GRAY);
            holderSeedItem.tvRating.setTextColor(Color.GRAY);
            holderSeedItem.tvViews.setTextColor(Color.GRAY);
            holderSeedItem.btnOverflow.setColorFilter(Color.DKGRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderSeedItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderSeedItem = (ViewHolderSeedItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderSeedItem.tvName.setText(positionNumber + 1 + ". " + seedObject.getName());
        holderSeedItem.tvCreator.setText(seedObject.getCreatorName().toUpperCase());
        holderSeedItem.tvDate.setText(new TimeAgo().timeAgo((seedObject.getTimeCreated())));
        holderSeedItem.tvSeed.setText(seedObject.getSeed());
        holderSeedItem.tvRating.setText(NumberUtils.getHumanReadableCount(seedObject.getRating()));
        holderSeedItem.tvViews.setText(NumberUtils.getHumanReadableCount(seedObject.getViews()));
        holderSeedItem.contentHeader.setVisibility(contentHeaderVisibility);

        // do we have any screenshots? --> then show first one
        if (seedObject.getScreenshots() != null && seedObject.getScreenshots().size() != 0) {
            // set visibility of screenshot in list view item
            holderSeedItem.ivScreenshot.setVisibility(View.VISIBLE);

            // load screenie
            Picasso.with(context).load(Helper.getCroppedScreenieUrl(seedObject.getScreenshots().get(0), width / resizeImageBy, 0))
                    .placeholder(R.drawable.utk_img_placeholder_small).resize(width, height).centerCrop().into(holderSeedItem.ivScreenshot);
        } else {
            // no screenshot available; cancel a load still pending for the row's previous item
            Picasso.with(context).cancelRequest(holderSeedItem.ivScreenshot);
            if (!isListView) {
                // reset bitmap
                holderSeedItem.ivScreenshot.setImageResource(0);

                // make sure it is no longer visible
                holderSeedItem.ivScreenshot.setVisibility(View.GONE);
            } else holderSeedItem.ivScreenshot.setImageResource(0);
        }

        // set text color for item
        if (seedObject.getFeatured() >= 1)
            holderSeedItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_seeds));
        else holderSeedItem.tvName.setTextColor(Color.BLACK);

        // set button properties
        holderSeedItem.btnOverflow.setTag(R.id.list_content_id, seedObject.getId());
        // The id and name tags on the button are rewritten on every bind, so a recycled button
        // always carries the seed it currently shows.
        holderSeedItem.btnOverflow.setTag(R.id.list_content_name, seedObject.getName());
        // A new listener replaces the old one on every bind. It captures seedObject, which is
        // declared final for this, so a recycled row copies its current seed and not the one it
        // was built for.
        holderSeedItem.btnOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create popup menu
                PopupMenu popupMenu = new PopupMenu(context, v);

                // add actions to menu
                popupMenu.getMenu().add("Copy");

                // set listener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // The menu holds a single "Copy" entry, so any item click copies without
                    // checking which item was picked.
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Passes the seed's name and its seed value to the clipboard helper.
                        Helper.copyToClipboard(context, seedObject.getName(), seedObject.getSeed());
                        // Returning true marks the menu click as handled.
                        return true;
                    }
                });

                // show
                popupMenu.show();
            }
        });

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(3));

        // return pimped view
        return convertView;
    }

    /**
     * Displays a Server content object
     *
     * @param serverObject
     *            the Server object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the server content object
     */
    private View getServerListViewItem(Server serverObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for Server list item
            convertView = inflater.inflate(R.layout.list_item_server, parent, false);

            // we need to store references in a viewholder
            holderServerItem = new ViewHolderServerItemLayout();

            // Server rows have no container, progress bar, creator field or overflow button. This
            // holder keeps only the views the server layout is bound through.
            holderServerItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderServerItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderServerItem.tvOnline = (TextView) convertView.findViewById(R.id.list_item_server_tv_server_status);
            holderServerItem.tvIp = (TextView) convertView.findViewById(R.id.list_item_server_tv_server_ip_port);
            holderServerItem.tvPlayers = (TextView) convertView.findViewById(R.id.list_item_server_tv_server_players);
            holderServerItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderServerItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderServerItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderServerItem.ivBanner = (ImageView) convertView.findViewById(R.id.list_item_server_iv_server_banner);
            holderServerItem.ivFlag = (ImageView) convertView.findViewById(R.id.list_item_server_iv_server_flag);

            // update colors for text fields
            holderServerItem.tvName.setTextColor(Color.BLACK);
            // tvOnline and tvPlayers get no colour at inflation. tvOnline is coloured on every
            // bind by the status check below.
            holderServerItem.tvIp.setTextColor(Color.GRAY);
            holderServerItem.tvDate.setTextColor(Color.GRAY);
            holderServerItem.tvRating.setTextColor(Color.GRAY);
            holderServerItem.tvViews.setTextColor(Color.GRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderServerItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderServerItem = (ViewHolderServerItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderServerItem.tvName.setText(positionNumber + 1 + ". " + serverObject.getNameHtml());
        // The name line above uses getNameHtml rather than getName, with the same rank prefix as
        // the other types.
        holderServerItem.tvIp.setText(serverObject.getIp().toUpperCase());
        // getServerStatus() is used with no null check, here and in the online check below, so
        // every Server bound here must carry a status. Players read as online count, a slash, then
        // maximum, each passed through getHumanReadableCount.
        holderServerItem.tvPlayers.setText(NumberUtils.getHumanReadableCount(serverObject.getServerStatus().getPlayersOnline()) + "/"
                + NumberUtils.getHumanReadableCount(serverObject.getServerStatus().getPlayersMax()));
        holderServerItem.tvDate.setText(new TimeAgo().timeAgo((serverObject.getTimeCreated())));
        holderServerItem.tvRating.setText(NumberUtils.getHumanReadableCount(serverObject.getRating()));
        holderServerItem.tvViews.setText(NumberUtils.getHumanReadableCount(serverObject.getViews()));

        // online
        if (serverObject.getServerStatus().isOnline()) {
            // Text and colour are set together in both branches, so a recycled row never shows one
            // state's word in the other state's colour.
            holderServerItem.tvOnline.setText("ONLINE");
            holderServerItem.tvOnline.setTextColor(context.getResources().getColor(R.color.holo_green_light));
        } else {
            holderServerItem.tvOnline.setText("OFFLINE");
            holderServerItem.tvOnline.setTextColor(context.getResources().getColor(R.color.holo_red_light));
        }

        // set content header
        holderServerItem.contentHeader.setVisibility(contentHeaderVisibility);

        // do we have a banner for the server? --> then show it
        if (serverObject.getBanner() != null) {
            // set visibility of banner in list view item
            holderServerItem.ivBanner.setVisibility(View.VISIBLE);

            // load banner
            if (serverObject.getBanner().toLowerCase().endsWith(".gif"))
                Ion.with(holderServerItem.ivBanner).placeholder(R.drawable.bg_server_banner_placeholder).error(R.drawable.ic_launcher_actionbar)
                        .animateGif(AnimateGifMode.ANIMATE).centerInside().load(serverObject.getBanner());
            else Picasso.with(context).load(Helper.getCroppedScreenieUrl(serverObject.getBanner(), width / resizeImageBy, 0))
                    .placeholder(R.drawable.bg_server_banner_placeholder).resize(width, height).centerCrop().into(holderServerItem.ivBanner);
        } else {
            // no banner available; cancel a load still pending for the row's previous item
            Picasso.with(context).cancelRequest(holderServerItem.ivBanner);
            if (!isListView) {
                // reset bitmap
                holderServerItem.ivBanner.setImageResource(0);

                // make sure it is no longer visible
                holderServerItem.ivBanner.setVisibility(View.GONE);
            } else holderServerItem.ivBanner.setImageResource(0);
        }

        // add flag for country
        if (serverObject.getCountry() != null)
            Picasso.with(context).load(String.format("http://www.iplocation.net/images/flags/%1$s.gif", serverObject.getCountry()))
                    .placeholder(R.drawable.ic_launcher_actionbar).fit().into(holderServerItem.ivFlag);
        else {
            Picasso.with(context).cancelRequest(holderServerItem.ivFlag);
            holderServerItem.ivFlag.setImageResource(0);
        }

        // set text color for item
        if (serverObject.getFeatured() >= 1)
            holderServerItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_servers));
        else holderServerItem.tvName.setTextColor(Color.BLACK);

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(4));

        // return pimped view
        return convertView;
    }

    /**
     * Displays a Skin content object
     *
     * @param skinObject
     *            the Skin object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the skin content object
     */
    private View getSkinListViewItem(Skin skinObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for Skin list item
            convertView = inflater.inflate(R.layout.list_item_skin, parent, false);

            // we need to store references in a viewholder
            holderSkinItem = new ViewHolderSkinItemLayout();

            holderSkinItem.layoutContent = (RelativeLayout) convertView.findViewById(R.id.list_item_content_container);
            holderSkinItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderSkinItem.progress = (NumberProgressBar) convertView.findViewById(R.id.list_item_content_progress);
            holderSkinItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderSkinItem.tvCreator = (TextView) convertView.findViewById(R.id.list_item_content_creator);
            holderSkinItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderSkinItem.tvDownloads = (TextView) convertView.findViewById(R.id.list_item_content_downloads);
            holderSkinItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderSkinItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderSkinItem.btnOverflow = (ImageButton) convertView.findViewById(R.id.list_item_content_btn_overflow);
            // The three preview views are filled from preview URL indexes 0, 1 and 2, in that
            // order.
            holderSkinItem.ivSkinPosition1 = (ImageView) convertView.findViewById(R.id.list_item_skin_preview_1);
            holderSkinItem.ivSkinPosition2 = (ImageView) convertView.findViewById(R.id.list_item_skin_preview_2);
            holderSkinItem.ivSkinPosition3 = (ImageView) convertView.findViewById(R.id.list_item_skin_preview_3);

            // update colors for text fields
            holderSkinItem.tvName.setTextColor(Color.BLACK);
            holderSkinItem.tvCreator.setTextColor(Color.GRAY);
            holderSkinItem.tvDate.setTextColor(Color.GRAY);
            holderSkinItem.tvDownloads.setTextColor(Color.GRAY);
            holderSkinItem.tvRating.setTextColor(Color.GRAY);
            holderSkinItem.tvViews.setTextColor(Color.GRAY);
            holderSkinItem.btnOverflow.setColorFilter(Color.DKGRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderSkinItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderSkinItem = (ViewHolderSkinItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderSkinItem.tvName.setText(positionNumber + 1 + ". " + skinObject.getName());
        holderSkinItem.tvCreator.setText(skinObject.getCreatorName().toUpperCase());
        holderSkinItem.tvDate.setText(new TimeAgo().timeAgo((skinObject.getTimeCreated())));
        holderSkinItem.tvDownloads.setText(NumberUtils.getHumanReadableCount(skinObject.getDownloads()));
        holderSkinItem.tvRating.setText(NumberUtils.getHumanReadableCount(skinObject.getRating()));
        holderSkinItem.tvViews.setText(NumberUtils.getHumanReadableCount(skinObject.getViews()));
        holderSkinItem.contentHeader.setVisibility(contentHeaderVisibility);
        // Skin rows have no single screenshot and ignore resizeImageBy and isListView. Their
        // images are sized only by the screen width and row height.
        holderSkinItem.progress.setProgress(skinObject.getProgress());

        // load images into views
        Picasso.with(context).load(Helper.getCroppedScreenieUrl(skinObject.getPreviewUrls().get(0), width / 3, 0))
                .placeholder(R.drawable.utk_img_placeholder_small).resize(width / 3, height / 2).centerInside().into(holderSkinItem.ivSkinPosition1);
        // Each preview is requested at a third of the screen width and resized to a third of the
        // width by half the row height, centred inside. On a 1080 px screen that gives 360 px.
        // Indexes 0 to 2 are read with no size check, so getPreviewUrls() must hold at least three
        // entries.
        Picasso.with(context).load(Helper.getCroppedScreenieUrl(skinObject.getPreviewUrls().get(1), width / 3, 0))
                .placeholder(R.drawable.utk_img_placeholder_small).resize(width / 3, height / 2).centerInside().into(holderSkinItem.ivSkinPosition2);
        // With fewer than three preview URLs, get(2) throws IndexOutOfBoundsException here, after
        // the earlier previews have already been queued.
        Picasso.with(context).load(Helper.getCroppedScreenieUrl(skinObject.getPreviewUrls().get(2), width / 3, 0))
                .placeholder(R.drawable.utk_img_placeholder_small).resize(width / 3, height / 2).centerInside().into(holderSkinItem.ivSkinPosition3);

        // set text color for item
        if (skinObject.getFeatured() >= 1)
            holderSkinItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_skins));
        else holderSkinItem.tvName.setTextColor(Color.BLACK);

        // hide button
        holderSkinItem.btnOverflow.setVisibility(View.GONE);

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(5));

        // return pimped view
        return convertView;
    }

    /**
     * Displays a TexturePack content object
     *
     * @param texturePackObject
     *            the TexturePack object we wish to display
     * @param positionNumber
     *            the position of this item in the list
     * @param convertView
     *            the view to be optimized
     * @param parent
     *            the parent ViewGroup
     * @return a view representing the texturepack content object
     */
    private View getTexturePackListViewItem(TexturePack texturePackObject, int positionNumber, View convertView, ViewGroup parent, int contentHeaderVisibility) {
        // check for optimization
        if (convertView == null) {
            // inflate layout for TexturePack list item
            convertView = inflater.inflate(R.layout.list_item_texturepack, parent, false);

            // we need to store references in a viewholder
            holderTexturePackItem = new ViewHolderTexturePackItemLayout();

            holderTexturePackItem.layoutContent = (RelativeLayout) convertView.findViewById(R.id.list_item_content_container);
            holderTexturePackItem.contentHeader = (TextView) convertView.findViewById(R.id.list_item_content_header);
            holderTexturePackItem.progress = (NumberProgressBar) convertView.findViewById(R.id.list_item_content_progress);
            holderTexturePackItem.tvName = (TextView) convertView.findViewById(R.id.list_item_content_name);
            holderTexturePackItem.tvCreator = (TextView) convertView.findViewById(R.id.list_item_content_creator);
            holderTexturePackItem.tvDate = (TextView) convertView.findViewById(R.id.list_item_content_date);
            holderTexturePackItem.tvResolution = (TextView) convertView.findViewById(R.id.list_item_content_resolution);
            holderTexturePackItem.tvForVersion = (TextView) convertView.findViewById(R.id.list_item_content_for_version);
            holderTexturePackItem.tvDownloads = (TextView) convertView.findViewById(R.id.list_item_content_downloads);
            holderTexturePackItem.tvRating = (TextView) convertView.findViewById(R.id.list_item_content_likes);
            holderTexturePackItem.tvViews = (TextView) convertView.findViewById(R.id.list_item_content_views);
            holderTexturePackItem.btnOverflow = (ImageButton) convertView.findViewById(R.id.list_item_content_btn_overflow);
            holderTexturePackItem.ivScreenshot = (ImageView) convertView.findViewById(R.id.list_item_content_iv_screenshot);

            // update colors for text fields
            holderTexturePackItem.tvName.setTextColor(Color.BLACK);
            holderTexturePackItem.tvCreator.setTextColor(Color.GRAY);
            holderTexturePackItem.tvDate.setTextColor(Color.GRAY);
            // The resolution and version labels are white, unlike the grey meta fields.
            holderTexturePackItem.tvResolution.setTextColor(Color.WHITE);
            holderTexturePackItem.tvForVersion.setTextColor(Color.WHITE);
            holderTexturePackItem.tvDownloads.setTextColor(Color.GRAY);
            holderTexturePackItem.tvRating.setTextColor(Color.GRAY);
            holderTexturePackItem.tvViews.setTextColor(Color.GRAY);
            holderTexturePackItem.btnOverflow.setColorFilter(Color.DKGRAY);

            // set tag reference to holder
            convertView.setTag(R.id.adapter_content_view, holderTexturePackItem);
        } else {
            // optimize the view
            // get the references from the tag
            holderTexturePackItem = (ViewHolderTexturePackItemLayout) convertView.getTag(R.id.adapter_content_view);
        }

        // display data in views
        holderTexturePackItem.tvName.setText(positionNumber + 1 + ". " + texturePackObject.getName());
        holderTexturePackItem.tvCreator.setText(texturePackObject.getCreatorName().toUpperCase());
        holderTexturePackItem.tvDate.setText(new TimeAgo().timeAgo(texturePackObject.getTimeCreated()));
        // The resolution is shown as a square, e.g. 16 gives "16x16".
        holderTexturePackItem.tvResolution.setText(texturePackObject.getResolution() + "x" + texturePackObject.getResolution());
        holderTexturePackItem.tvForVersion.setText(texturePackObject.getTargetVersion());
        holderTexturePackItem.tvDownloads.setText(NumberUtils.getHumanReadableCount(texturePackObject.getDownloads()));
        holderTexturePackItem.tvRating.setText(NumberUtils.getHumanReadableCount(texturePackObject.getRating()));
        holderTexturePackItem.tvViews.setText(NumberUtils.getHumanReadableCount(texturePackObject.getViews()));
        holderTexturePackItem.contentHeader.setVisibility(contentHeaderVisibility);
        holderTexturePackItem.progress.setProgress(texturePackObject.getProgress());

        // do we have any screenshots? --> then show first one
        if (texturePackObject.getScreenshots() != null && texturePackObject.getScreenshots().size() != 0) {
            // set visibility of screenshot in list view item
            holderTexturePackItem.ivScreenshot.setVisibility(View.VISIBLE);

            // load screenie
            Picasso.with(context).load(Helper.getCroppedScreenieUrl(texturePackObject.getScreenshots().get(0), width / resizeImageBy, 0))
                    .placeholder(R.drawable.utk_img_placeholder_small).resize(width, height).centerCrop().into(holderTexturePackItem.ivScreenshot);
        } else {
            // no screenshot available; cancel a load still pending for the row's previous item
            Picasso.with(context).cancelRequest(holderTexturePackItem.ivScreenshot);
            if (!isListView) {
                // reset bitmap
                holderTexturePackItem.ivScreenshot.setImageResource(0);

                // make sure it is no longer visible
                holderTexturePackItem.ivScreenshot.setVisibility(View.GONE);
            } else holderTexturePackItem.ivScreenshot.setImageResource(0);
        }

        // set text color for item
        if (texturePackObject.getFeatured() >= 1)
            holderTexturePackItem.tvName.setTextColor(context.getResources().getColor(R.color.background_actionbar_texturepacks));
        else holderTexturePackItem.tvName.setTextColor(Color.BLACK);

        // hide button
        holderTexturePackItem.btnOverflow.setVisibility(View.GONE);

        // set content type
        convertView.setTag(R.id.adapter_content_type, Integer.valueOf(6));

        // return pimped view
        return convertView;
    }

    // holder classes
    private static class ViewHolderMapItemLayout {
        // properties used for adapter optimization
        public RelativeLayout layoutContent;
        public TextView contentHeader;
        public NumberProgressBar progress;
        public TextView tvName;
        public TextView tvCreator;
        public TextView tvDate;
        public TextView tvDownloads;
        public TextView tvRating;
        public TextView tvViews;
        public ImageButton btnOverflow;
        public ImageView ivScreenshot;
    }

    /**
     * Stored under R.id.adapter_content_view on Mod rows. It is read back only from rows whose
     * type tag is 2.
     */
    private static class ViewHolderModItemLayout {
        // properties used for adapter optimization
        public RelativeLayout layoutContent;
        public TextView contentHeader;
        public NumberProgressBar progress;
        public TextView tvName;
        public TextView tvCreator;
        public TextView tvDate;
        public TextView tvForVersion;
        public TextView tvDownloads;
        public TextView tvRating;
        public TextView tvViews;
        public ImageButton btnOverflow;
        public ImageView ivScreenshot;
    }

    /**
     * Seed rows have a seed text field and no download count or progress bar.
     */
    private static class ViewHolderSeedItemLayout {
        // properties used for adapter optimization
        public RelativeLayout layoutContent;
        public TextView contentHeader;
        public TextView tvName;
        public TextView tvCreator;
        public TextView tvDate;
        public TextView tvSeed;
        public TextView tvRating;
        public TextView tvViews;
        public ImageButton btnOverflow;
        public ImageView ivScreenshot;
    }

    /**
     * Matches the server layout: status, address and player fields, a banner and a flag instead of
     * a screenshot.
     */
    private static class ViewHolderServerItemLayout {
        // properties used for adapter optimization
        public TextView contentHeader;
        public TextView tvName;
        public TextView tvOnline;
        public TextView tvIp;
        public TextView tvPlayers;
        public TextView tvDate;
        public TextView tvRating;
        public TextView tvViews;
        public ImageView ivBanner;
        public ImageView ivFlag;
    }

    /**
     * Holds three preview slots instead of one screenshot, for preview URL indexes 0 to 2.
     */
    private static class ViewHolderSkinItemLayout {
        // properties used for adapter optimization
        public RelativeLayout layoutContent;
        public TextView contentHeader;
        public NumberProgressBar progress;
        public TextView tvName;
        public TextView tvCreator;
        public TextView tvDate;
        public TextView tvDownloads;
        public TextView tvRating;
        public TextView tvViews;
        public ImageButton btnOverflow;
        public ImageView ivSkinPosition1;
        public ImageView ivSkinPosition2;
        public ImageView ivSkinPosition3;
    }

    /**
     * Adds resolution and version labels to the fields shared with the map holder.
     */
    private static class ViewHolderTexturePackItemLayout {
        // properties used for adapter optimization
        public RelativeLayout layoutContent;
        public TextView contentHeader;
        public NumberProgressBar progress;
        public TextView tvName;
        public TextView tvCreator;
        public TextView tvDate;
        public TextView tvResolution;
        public TextView tvForVersion;
        public TextView tvDownloads;
        public TextView tvRating;
        public TextView tvViews;
        public ImageButton btnOverflow;
        public ImageView ivScreenshot;
    }
}
