/*
 * Shows the welcome screen: a background cycling through three blurred images, two tappable
 * labels, and a swipeable set of intro pages with an underline indicator. Each time the screen
 * resumes, a fresh seven-page adapter of IntroFragment pages is built and attached to the pager.
 * The "go" label asks the hosting activity to add an account. If the host is neither known
 * activity type, it falls through to the guest path. The guest path sends an analytics timing hit
 * measured from initTime, then starts UTKActivity as a guest and finishes the current activity.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.UnderlinePageIndicator;

import io.utk.UTKApplication;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.HelloActivity;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.ViewUtils;
import io.utk.widget.KenBurnsView;

/**
 * Welcome {@link android.support.v4.app.Fragment} shown to the user.
 */
public class HelloFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance. It is set when the view is created and
     * read on the guest click. Example: a view created at 10000 ms and a guest tap at 13500 ms
     * report 3500.
     */
    public static long initTime;
    private TextView tvGo;
    private TextView tvGuest;
    private KenBurnsView kenBurnsBackground;
    private ViewPager viewPager;
    private UnderlinePageIndicator pageIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_hello, container, false);

        kenBurnsBackground = (KenBurnsView) rootView.findViewById(R.id.bg_kenburns);
        tvGo = (TextView) rootView.findViewById(R.id.layout_hello_tv_go);
        tvGuest = (TextView) rootView.findViewById(R.id.layout_hello_tv_guest);
        viewPager = (ViewPager) rootView.findViewById(R.id.layout_hello_viewpager);
        pageIndicator = (UnderlinePageIndicator) rootView.findViewById(R.id.layout_hello_viewpager_indicator);

        // These three drawables are the images the background view rotates through.
        kenBurnsBackground.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_2, R.drawable.bg_blur_3);
        // ripple hands back the view it decorates, so the click listener is attached in the same
        // expression.
        ViewUtils.ripple(tvGo).setOnClickListener(this);
        ViewUtils.ripple(tvGuest).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stamped once the view exists, so the timing hit counts the time since this screen was
        // shown.
        HelloFragment.initTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is made on every resume, so the pages are rebuilt each time the screen
        // comes back.
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getChildFragmentManager());
        // Setting the limit to the page count (seven) keeps every page in memory, so swiping never
        // recreates a page.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new TabletTransformer());
        // The indicator is bound after the adapter is set, so it follows this pager's pages.
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.layout_hello_tv_go:
                // The host is tried as HelloActivity first, then as UTKActivity; both expose
                // addNewAccount.
                if (getActivity() instanceof HelloActivity) {
                    ((HelloActivity) getActivity()).addNewAccount();
                } else {
                    if (getActivity() instanceof UTKActivity) {
                        ((UTKActivity) getActivity()).addNewAccount();
                    } else {
                        // Neither host type matched, so this re-enters onClick with the guest
                        // label. Its id selects the guest branch.
                        onClick(tvGuest);
                    }
                }
                break;
            case R.id.layout_hello_tv_guest:
                // Google Analytics calculate time when clicking on the button
                UTKApplication utkApplication = (UTKApplication) getActivity().getApplication();
                Tracker tracker = utkApplication.getTracker();
                // The hit's value is the elapsed milliseconds since initTime, labelled with this
                // screen's category and the "Use as Guest" variable.
                tracker.send(new HitBuilders.TimingBuilder()
                                .setCategory("HelloFragment")
                                .setValue(System.currentTimeMillis() - HelloFragment.initTime)
                                .setVariable("Use as Guest")
                                .build()
                );

                // continue to the normal flow
                Intent mainActivityIntent = new Intent(getActivity(), UTKActivity.class);
                // The boolean extra isGuest tells the started activity that no account was chosen.
                mainActivityIntent.putExtra("isGuest", true);
                getActivity().startActivity(mainActivityIntent);
                // Finishing here removes the welcome screen from the back stack.
                getActivity().finish();
                break;
        }
    }

    // IntroPagerAdapter class
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Seven pages, matching the seven icons indexed by IntroFragment.
         */
        private static final int ITEM_COUNT = 7;

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() { return ITEM_COUNT; }

        /**
         * POSITION_NONE makes the pager treat every item as changed when the data set changes, so
         * pages are recreated instead of reused.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override
        public Fragment getItem(int position) {
            // The position (0 to 6) is passed straight through as the page index.
            return IntroFragment.newInstance(position);
        }
    }
}
