/*
 * Shows a tabbed browser for one content type: newInstance records the type and builds the tab
 * titles, onCreateView inflates the tab layout, and load attaches a pager adapter whose pages are
 * tag, feed, ranked-list and local-content fragments. The title list and the hasFeed flag are
 * shared state; initTabTitles sets both, and the adapter reads them so that positions in getItem
 * line up with the titles. The content type is saved in the instance state and restored in
 * onCreate, and the adapter rebuilds the titles on demand when they are missing.
 */
package io.utk.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import io.utk.creator.texturepack.R;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowseContentFragment extends BaseFragment {
    /**
     * Sets the field directly rather than through arguments, so after the system recreates the
     * fragment only the saved-state restore in onCreate brings contentType back. initTabTitles
     * runs here and dereferences utkActivity, so that must already be set.
     */
    public static BrowseContentFragment newInstance(final int contentType) {
        final BrowseContentFragment fragment = new BrowseContentFragment();
        fragment.contentType = contentType;
        fragment.initTabTitles();
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarTitle() {
        // Any type not listed, including 0, gives a null title.
        switch (contentType) {
            case 2:
                return "Mods";
            case 1:
                return "Maps";
            case 6:
                return "Texture Packs";
            case 3:
                return "Seeds";
            case 5:
                return "Skins";
            case 4:
                return "Servers";
        }
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Numeric content type: 1 maps, 2 mods, 3 seeds, 4 servers, 5 skins, 6 texture packs, as in
     * actionBarTitle.
     */
    private int contentType;

    private ArrayList<String> tabTitles;

    private BrowseContentPagerAdapter adapter;

    private PagerSlidingTabStrip tabs;

    private ViewPager pager;

    /**
     * True when the titles include Followings; this shifts every later position in getItem up by
     * one.
     */
    private boolean hasFeed;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the saved key, the value set by newInstance is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("BrowseContentFragment:ContentType")) {
            contentType = savedInstanceState.getInt("BrowseContentFragment:ContentType");
        }
    }

    @Override
    public View init(final LayoutInflater inflater, final ViewGroup container,
                     final Bundle savedInstanceState) {
        // Returns the view inflated in onCreateView; the tabs and pager are wired up later, in
        // load.
        return topLayout;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        topLayout = inflater.inflate(R.layout.layout_tabs, container, false);
        return topLayout;
    }

    @Override
    public void load() {
        // The child fragment manager makes the page fragments belong to this fragment.
        adapter = new BrowseContentPagerAdapter(getChildFragmentManager());
        tabs = (PagerSlidingTabStrip) topLayout.findViewById(R.id.tabs);
        pager = (ViewPager) topLayout.findViewById(R.id.pager);

        tabs.setTextColor(Color.WHITE);
        tabs.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.tab_text_size));
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setIndicatorColor(Color.WHITE);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(
                R.dimen.tab_indicator_height));
        tabs.setUnderlineColor(Color.TRANSPARENT);
        // Uses the same color as actionBarColor, so the strip matches the action bar.
        tabs.setBackgroundColor(getColor(contentType));

        pager.setAdapter(adapter);
        // Index 2 with the feed and index 1 without it both point at Featured.
        pager.setCurrentItem(hasFeed ? 2 : 1);
        pager.setOffscreenPageLimit(0);
        tabs.setViewPager(pager);

        // Select the initial tab again once the tab strip has been laid out
        tabs.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(hasFeed ? 2 : 1);
            }
        });
    }

    @Override
    public void onAddContentClick(final MenuItem item) {
        utkActivity.switchFragments(AddContentTabs.newInstance(contentType));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BrowseContentFragment:ContentType", contentType);
    }

    /**
     * Whether "Followings" is shown depends on the signed-in user (whose uid its page needs) at the
     * time this runs, and the local tab is added only for content types 1, 2, 4, 5 and 6.
     */
    private void initTabTitles() {
        tabTitles = new ArrayList<>();
        String[] defaultTitles;
        // The feed tab needs both the user and its account to be present.
        if (utkActivity.currentUser != null && utkActivity.currentUserAccount != null) {
            hasFeed = true;
            defaultTitles = new String[]{"Tags", "Followings", "Featured", "Top New", "Top", "Trending"};
        } else {
            hasFeed = false;
            defaultTitles = new String[]{"Tags", "Featured", "Top New", "Top", "Trending"};
        }
        tabTitles.addAll(Arrays.asList(defaultTitles));
        // Type 3 (seeds) gets no local tab, so its list has 6 or 5 entries.
        switch (contentType) {
            case 1:
                tabTitles.add("Local Maps");
                break;
            case 2:
                tabTitles.add("Local Mods");
                break;
            case 4:
                tabTitles.add("Local Servers");
                break;
            case 5:
                tabTitles.add("Local Skins");
                break;
            case 6:
                tabTitles.add("Local Texture Packs");
                break;
        }
    }

    private class BrowseContentPagerAdapter extends FragmentStatePagerAdapter {

        public BrowseContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles are null after the fragment is recreated, because newInstance is not called
            // then. Building them here also resets hasFeed before getItem reads it.
            if (tabTitles == null) {
                initTabTitles();
            }
            return tabTitles.get(position).toUpperCase();
        }

        @Override
        public int getCount() {
            if (tabTitles == null) {
                initTabTitles();
            }
            return tabTitles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the adapter
            // reports a change.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;
            // Featured always gets list code 1001. With the feed it is position 2, giving 2 + 999;
            // without the feed it is position 1, giving 1 + 1000. Top New, Top and Trending follow
            // as 1002 to 1004.
            if (hasFeed) {
                switch (position) {
                    case 0: {
                        fragment = TagsFragment.newInstance(contentType);
                        break;
                    }
                    case 1: {
                        // Followings passes the signed-in user's uid with code 1000.
                        fragment = ContentListFragment.newInstance(utkActivity.currentUser.getUid(), contentType, 1000);
                        break;
                    }
                    // Position 6 exists only when a local tab was added after the six default
                    // titles.
                    case 6: {
                        fragment = LocalContentFragment.newInstance(contentType);
                        break;
                    }
                    default: {
                        fragment = ContentListFragment.newInstance(contentType, -1, position + 999);
                    }
                }
            } else {
                switch (position) {
                    case 0: {
                        fragment = TagsFragment.newInstance(contentType);
                        break;
                    }
                    // Position 5 exists only when a local tab follows the five default titles.
                    case 5: {
                        fragment = LocalContentFragment.newInstance(contentType);
                        break;
                    }
                    default: {
                        fragment = ContentListFragment.newInstance(contentType, -1, position + 1000);
                    }
                }
            }

            return fragment;
        }
    }
}
