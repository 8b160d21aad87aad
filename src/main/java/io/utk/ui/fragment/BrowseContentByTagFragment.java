/*
 * Browses one content type filtered by one tag as three tabs, each a ContentListFragment built for
 * that type, tag and the 1-based tab position. The type and tag come from newInstance or, after
 * recreation, from the saved-state bundle. They set the action bar color, title and subtitle and
 * the tab strip color. This class replaces the base onCreateView with a plain tab layout, and the
 * base onViewCreated then calls load to attach the pager.
 */
package io.utk.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import io.utk.creator.texturepack.R;

public class BrowseContentByTagFragment extends BaseFragment {

    /**
     * Tab order fixes the value passed to each page: Top is 1, Top New is 2 and Trending is 3.
     */
    public static final String[] TAB_TITLES = new String[] { "Top", "Top New", "Trending" };

    private BrowseContentPagerAdapter adapter;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private int contentType;
    private int contentTag;

    /**
     * The values are stored in fields, not in an arguments bundle, so after recreation they come
     * back only through onSaveInstanceState and onCreate.
     */
    public static BrowseContentByTagFragment newInstance(int contentType, int contentTag) {
        BrowseContentByTagFragment browseContentByTagFragment = new BrowseContentByTagFragment();
        browseContentByTagFragment.contentType = contentType;
        browseContentByTagFragment.contentTag = contentTag;
        return browseContentByTagFragment;
    }

    @Override public int actionBarColor() {
        return getColor(contentType);
    }

    /**
     * Content types outside 1 to 6 give a null title.
     */
    @Override public CharSequence actionBarTitle() {
        String title = null;
        switch (contentType) {
            case 1:
                title = "Maps";
                break;
            case 2:
                title = "Mods";
                break;
            case 3:
                title = "Seeds";
                break;
            case 4:
                title = "Servers";
                break;
            case 5:
                title = "Skins";
                break;
            case 6:
                title = "Texture Packs";
                break;
        }
        return title;
    }

    /**
     * contentTag is 1-based: tag 1 reads index 0 of the type's string array. A tag of 0, or one
     * larger than the array length, throws ArrayIndexOutOfBoundsException.
     */
    @Override public CharSequence actionBarSubTitle() {
        String subTitle = null;
        switch (contentType) {
            case 1:
                subTitle = getResources().getStringArray(R.array.map_tags)[contentTag - 1];
                break;
            case 2:
                subTitle = getResources().getStringArray(R.array.mod_tags)[contentTag - 1];
                break;
            case 3:
                subTitle = getResources().getStringArray(R.array.seed_tags)[contentTag - 1];
                break;
            case 4:
                subTitle = getResources().getStringArray(R.array.server_tags)[contentTag - 1];
                break;
            case 5:
                subTitle = getResources().getStringArray(R.array.skin_tags)[contentTag - 1];
                break;
            case 6:
                subTitle = getResources().getStringArray(R.array.texturepack_tags)[contentTag - 1];
                break;
        }
        return subTitle;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys must be present; otherwise the values set by newInstance are kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("BrowseContentByTagFragment:ContentType") && savedInstanceState.containsKey("BrowseContentByTagFragment:Tag")) {
            contentType = savedInstanceState.getInt("BrowseContentByTagFragment:ContentType");
            contentTag = savedInstanceState.getInt("BrowseContentByTagFragment:Tag");
        }
    }

    // The tab layout is inflated directly in onCreateView.
    @Override public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return topLayout;
    }

    /**
     * Not calling super skips init and getViews, so none of the base class's status panes exist
     * and topLayout is the tab layout.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        topLayout = inflater.inflate(R.layout.layout_tabs, container, false);
        return topLayout;
    }

    /**
     * The child fragment manager makes the tab pages children of this fragment, so they are saved
     * and destroyed with it.
     */
    @Override public void load() {
        adapter = new BrowseContentPagerAdapter(getChildFragmentManager());

        tabs = (PagerSlidingTabStrip) topLayout.findViewById(R.id.tabs);
        pager = (ViewPager) topLayout.findViewById(R.id.pager);

        tabs.setTextColor(Color.WHITE);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setIndicatorColor(Color.WHITE);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setBackgroundColor(getColor(contentType));

        pager.setAdapter(adapter);
        // A limit of 3 is at least the page count minus one, so all three pages stay alive once
        // created.
        pager.setOffscreenPageLimit(TAB_TITLES.length);
        tabs.setViewPager(pager);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BrowseContentByTagFragment:ContentType", contentType);
        outState.putInt("BrowseContentByTagFragment:Tag", contentTag);
    }

    private class BrowseContentPagerAdapter extends FragmentStatePagerAdapter {

        public BrowseContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position].toUpperCase();
        }

        @Override public int getCount() {
            return TAB_TITLES.length;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
         * change.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Position 0 to 2 becomes 1 to 3 in the call, matching the tab order in TAB_TITLES.
         */
        @Override public Fragment getItem(int position) {
            return ContentListFragment.newInstance(contentType, position + 1, contentTag);
        }
    }
}
