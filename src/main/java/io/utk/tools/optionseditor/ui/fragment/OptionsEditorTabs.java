/*
 * Hosts the options editor as two pager tabs and owns the option list that both tabs read. On
 * every resume, load() rereads the options file into the public options field and reports a failed
 * read. It then calls load() on each tab fragment the pager has instantiated. The inner pager
 * adapter records its live fragments so the host can reach them. Each tab calls the host's load()
 * after writing, which refreshes both tabs from the file.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;

import java.io.IOException;
import java.util.ArrayList;

public class OptionsEditorTabs extends BaseFragment {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private OptionsEditorTabsAdapter adapter;

    /**
     * Order matters: getItem makes index 0 the tuner and index 1 the manual editor, and the array
     * length sets the page count.
     */
    private String[] tabTitles = {"Tuner", "Manual"};

    /**
     * Both tabs read this list directly. It stays null until the first successful read and keeps
     * its previous contents when a read fails.
     */
    public ArrayList<Option> options;

    @Override
    public int actionBarColor () {
        return Constants.COLOR_MODS;
    }

    @Override
    public CharSequence actionBarTitle () {
        return "Options Editor";
    }

    @Override
    public CharSequence actionBarSubTitle () {
        return null;
    }

    @Override
    public boolean needsInternet () {
        return false;
    }

    @Override
    public View init (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tabs, container, false);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        adapter = new OptionsEditorTabsAdapter(getChildFragmentManager());
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        return rootView;
    }

    @Override
    public void onStart () {
        super.onStart();
        // Colours are ARGB: 0xFFFFFFFF is opaque white, and 0 is fully transparent, which hides
        // the divider and the underline.
        tabs.setTextColor(0xFFFFFFFF);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        tabs.setDividerColor(0);
        tabs.setIndicatorColor(0xFFFFFFFF);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
        tabs.setUnderlineColor(0);
        tabs.setBackgroundColor(Constants.COLOR_MODS);
        pager.setAdapter(adapter);
        // A limit equal to the tab count (2) keeps both pages instantiated, so getFragment can
        // reach either tab when load() refreshes them.
        pager.setOffscreenPageLimit(tabTitles.length);
        tabs.setViewPager(pager);
    }

    @Override
    public void onResume () {
        super.onResume();
        load();
    }

    @Override
    public void load () {
        // Only init sets tabs and pager, so this check skips calls made before the view exists.
        if (isLiving() && tabs != null && pager != null) {
            try {
                options = OptionUtils.getOptions();
            } catch (IOException ioex) {
                // The message depends on whether the file is missing, as before Minecraft PE has
                // run once, or present but unreadable. In both cases an alert with the exception
                // follows.
                if (!Option.MCPE_OPTIONS.exists()) {
                    showError(true, "Options file doesn't exist, please start Minecraft PE at least once.");
                } else {
                    showError(true, "Failed to read Minecraft PE options from " + Option.MCPE_OPTIONS.getAbsolutePath());
                }
                Helper.showErrorAlert(getActivity(), "Failed to open and read options file (" + Option.MCPE_OPTIONS.getAbsolutePath() + ")", ioex, true);
            }
            // Children are refreshed even after a failed read; their own checks skip work while
            // options is null or empty.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getFragment(i) != null) {
                    Fragment fragment = adapter.getFragment(i);
                    if (fragment instanceof TunerFragment) ((TunerFragment) fragment).load();
                    else if (fragment instanceof ManualEditorFragment) ((ManualEditorFragment) fragment).load();
                }
            }
        }
    }
    
    /**
     * FragmentStatePagerAdapter offers no lookup by position, so this adapter keeps its own map,
     * updated in instantiateItem and destroyItem.
     */
    private class OptionsEditorTabsAdapter extends FragmentStatePagerAdapter {

        public OptionsEditorTabsAdapter (FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle (int position) {
            // For example, "Tuner" is shown as "TUNER".
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount () {
            return tabTitles.length;
        }

        /**
         * Holds only the pages that are currently instantiated.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        @Override
        public android.support.v4.app.Fragment getItem (int index) {
            // The pager calls this only when it has no fragment for the index. Both children
            // receive this host so they can read options and trigger reloads.
            Fragment fragment;
            switch (index) {
                case 0:
                    fragment = TunerFragment.newInstance(utkActivity, OptionsEditorTabs.this);
                    break;
                case 1:
                    fragment = ManualEditorFragment.newInstance(utkActivity, OptionsEditorTabs.this);
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem (ViewGroup container, int position) {
            // Records the fragment whether super created a new one or reused an existing one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment (int position) {
            return fragments.get(position);
        }
    }
}
