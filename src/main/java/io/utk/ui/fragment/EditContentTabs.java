/*
 * Hosts the edit screen for one Content as a tabbed pager. There is always an Edit tab, and
 * content types 1, 2, 5 and 6 also get a New Version tab. newInstance sets the content, the user
 * and the tab titles. init checks edit rights and inflates either the tab layout or a failure
 * layout, and load styles the strip and attaches the pager only when init set them up. Activity
 * results are passed on to the child fragments, because EditContentFragment starts its pickers
 * through this parent.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.Constants;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;

import java.util.List;

/**
 * This Fragment is used for showing Tabbed view
 */
public class EditContentTabs extends BaseFragment {

    private LoggedInUser user;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private Content content;
    private EditContentPagerAdapter adapter;
    /**
     * Set only in newInstance. Its length gives the pager's page count and offscreen limit.
     */
    private String[] tabTitles;

    /**
     * content must be non-null here because its type is read at once. Types 3 and 4, and any
     * unlisted type, get only the Edit tab.
     */
    public static EditContentTabs newInstance(Content content, LoggedInUser user) {
        EditContentTabs fragment = new EditContentTabs();
        fragment.content = content;
        fragment.user = user;
        switch (content.getContentType()) {
            case 1:
            case 2:
            case 5:
            case 6:
                fragment.tabTitles = new String[]{"Edit", "New Version"};
                break;
            case 3:
            case 4:
            default:
                fragment.tabTitles = new String[]{"Edit"};
                break;
        }
        return fragment;
    }

    @Override
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.X;
    }

    @Override
    public int actionBarColor() {
        // Falls back to the main color when content is null, for example on an instance not made
        // by newInstance.
        return content == null ? Constants.COLOR_MAIN : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Edit";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content == null ? null : content.getName();
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Blocks a user who is neither the creator nor of rank 9 or higher. For example, a
        // non-creator with rank 9 may edit. If content or user is null, the check is skipped and
        // the tabs are built.
        if (content != null && user != null && content.getCreatorUid() != user.getUid() && user.getRank() < 9) {
            Toast.makeText(getActivity(), "You don't have the privileges to edit this Content.", Toast.LENGTH_LONG).show();
            utkActivity.onBackPressed();
            // A failure layout is still returned so the fragment has a view while it goes back.
            // tabs and pager stay null, so load does nothing.
            rootView = inflater.inflate(R.layout.include_failure, container, false);
        } else {
            rootView = inflater.inflate(R.layout.layout_tabs, container, false);
            adapter = new EditContentPagerAdapter(getChildFragmentManager());
            tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
            pager = (ViewPager) rootView.findViewById(R.id.pager);
        }
        return rootView;
    }

    @Override
    public void load() {
        if (tabs != null && pager != null) {
            // Text and indicator are opaque white, while the divider and underline are fully
            // transparent. The strip's background uses the content type's color.
            tabs.setTextColor(0xFFFFFFFF);
            tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
            tabs.setDividerColor(0x00000000);
            tabs.setIndicatorColor(0xFFFFFFFF);
            tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
            tabs.setUnderlineColor(0x00000000);
            tabs.setBackgroundColor(getColor(content.getContentType()));

            pager.setAdapter(adapter);
            // The offscreen limit equals the tab count, so with two tabs neither page is destroyed
            // when the user switches.
            pager.setOffscreenPageLimit(tabTitles.length);
            tabs.setViewPager(pager);
            // With only the Edit tab, the strip is hidden and the pager shows that single page.
            if (tabTitles.length == 1) {
                tabs.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EditContentFragment calls getParentFragment().startActivityForResult, so its picker
        // results arrive here first. Each live child receives every result and filters it by
        // request code.
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager != null) {
            List<Fragment> nestedFragments = childFragmentManager.getFragments();
            if (nestedFragments != null && nestedFragments.size() != 0) {
                for (Fragment childFragment : nestedFragments) {
                    if (childFragment != null && !childFragment.isDetached() && !childFragment.isRemoving()) {
                        childFragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        if (menu != null) {
            // Search and add-content are hidden and disabled on the edit screen.
            itemSearch.setVisible(false);
            itemSearch.setEnabled(false);
            itemAddContent.setEnabled(false);
            itemAddContent.setVisible(false);
        }
    }

    /**
     * Extend {@link FragmentStatePagerAdapter} specifically to add Tabs in ViewPager
     */
    private class EditContentPagerAdapter extends FragmentStatePagerAdapter {

        public EditContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are shown in upper case, for example "NEW VERSION".
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 build a fragment. getCount is at most 2 because tabTitles
            // always has one or two entries.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = EditContentFragment.newInstance(content, user);
                    break;
                case 1:
                    fragment = UpdateContentFragment.newInstance(content, user);
                    break;
            }
            return fragment;
        }
    }
}
