/*
 * Shows one user's content as swipeable tabs, one page per content type, each page a
 * ContentListFragment for that user and type. init builds the adapter and finds the tab strip and
 * pager; load needs those views, styles the strip, binds it to the pager and jumps to the current
 * type. While the user swipes, the page change listener blends the tab color between neighbouring
 * types and re-applies the action bar. The action bar's color, title and subtitle come from
 * currentColor, user and currentContentType. Page position p shows content type p + 1.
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
import io.utk.model.User;
import io.utk.util.Helper;

public class UserContentTabs extends BaseFragment {
    private User user;
    /**
     * Zero until the first scroll callback; after that it holds the last blended color, which
     * actionBarColor() uses instead of the type's color.
     */
    private int currentColor;
    /**
     * One-based type of the selected page, set in onPageSelected; it picks the subtitle and the
     * strip's starting color.
     */
    private int currentContentType;

    private UserContentPagerAdapter adapter;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    /**
     * Creates a new instance of this fragment.
     *
     * @param user The User object that we should load content for.
     * @return The UserContentTabs object.
     */
    public static UserContentTabs newInstance(User user) {
        UserContentTabs fragment = new UserContentTabs();
        fragment.user = user;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return currentColor == 0 ? getColor(currentContentType) : currentColor;
    }

    @Override
    public CharSequence actionBarTitle() {
        // A fixed placeholder stands in when no user was given.
        return user == null ? "Username" : user.getDisplayName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        String title;
        // Types 1 to 6 map to the tab names; 0, the value before any page is selected, falls back
        // to Maps.
        switch (currentContentType) {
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
            default:
                title = "Maps";
                break;
        }
        return title;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tabs, container, false);
        // The pages are nested fragments, so they go through this fragment's child fragment
        // manager.
        adapter = new UserContentPagerAdapter(getChildFragmentManager());
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        return rootView;
    }

    @Override
    public void load() {
        // Nothing happens unless init has already found both views.
        if (tabs != null && pager != null) {
            tabs.setTextColor(Color.WHITE);
            tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
            tabs.setDividerColor(0);
            tabs.setIndicatorColor(Color.WHITE);
            tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
            tabs.setUnderlineColor(0);
            // The starting background comes from the current type, before any scroll blends it.
            tabs.setBackgroundColor(getColor(currentContentType));

            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Blend the colors of the current and the next content type while scrolling.
                    int pageColor = BaseFragment.getColor(position + 1);
                    // Page position shows type position + 1. Scrolling from tab 0 toward tab 1
                    // blends the colors of types 1 and 2, weighted by positionOffset (0.0 to 1.0).
                    int nextPageColor = BaseFragment.getColor(position + 2);
                    // Stored so that actionBarColor() returns the blended color, not the type's
                    // color, from this point on.
                    currentColor = Helper.blendColors(nextPageColor, pageColor, positionOffset);
                    tabs.setBackgroundColor(currentColor);
                    // Called on every scroll frame so the action bar follows the strip's changing
                    // color.
                    initActionBar();
                }

                @Override
                public void onPageSelected(int position) {
                    // Example: selecting tab 2 sets type 3, so the subtitle becomes Seeds.
                    currentContentType = position + 1;
                    initActionBar();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            pager.setAdapter(adapter);
            pager.setOffscreenPageLimit(1);
            // The strip builds its tabs from the pager's adapter, so the adapter must be set on
            // the pager first.
            tabs.setViewPager(pager);
            // Posting runs the jump after the current UI-thread work, once strip and pager are set
            // up; page index is type minus 1.
            tabs.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(currentContentType - 1);
                }
            });
        }
    }

    /**
     * Our custom PagerAdapter that will handle the pages for this fragment.
     */
    private class UserContentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Our custom PagerAdapter that will handle the pages for this fragment.
         *
         * @param fm The FragmentManager instance that this adapter will use.
         */
        public UserContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and page count both come from AddContentTabs.CONTENT_TITLES, so the number of
            // tabs always matches the number of pages.
            return AddContentTabs.CONTENT_TITLES[position];
        }

        @Override
        public int getCount() {
            return AddContentTabs.CONTENT_TITLES.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged() drop and recreate all
            // pages.
            return POSITION_NONE;
        }

        /**
         * user must be set here, since its uid is read directly, unlike in actionBarTitle(), which
         * allows null.
         */
        @Override
        public Fragment getItem(int position) {
            // Add one since our content type numbers start counting at 1.
            return ContentListFragment.newInstance(user.getUid(), position + 1, 999);
        }
    }
}
