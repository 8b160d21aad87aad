/*
 * Shows an upload screen with one swipeable tab per content type, or an error panel when no user
 * is signed in or the API status is 3 or higher. Content types are numbered from 1, so the page at
 * index i shows type i + 1. init builds the views and the child-fragment adapter, then load wires
 * the tab strip to the pager and jumps to the stored type. Swiping blends the tab and action bar
 * colour between neighbouring types, and the selected type is saved in the instance state so it
 * survives recreation.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.creator.texturepack.R;
import io.utk.util.Helper;

import java.io.File;
import java.util.List;

public class AddContentTabs extends BaseFragment
{
	/**
	 * Index i holds the title for content type i + 1; the adapter's page count and the pager's
	 * off-screen limit both come from this array's length.
	 */
	public static final String[] CONTENT_TITLES =
			{
					"Map", // 0 + 1
					"Mod", // 1 + 1
					"Seed", // 2 + 1
					"Server", // 3 + 1
					"Skin", // 4 + 1
					"Texture Pack", // 5 + 1
			};
	private AddContentPagerAdapter adapter;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;

	/**
	 * currentColor stays 0 until init or a scroll sets it; actionBarColor treats 0 as not yet set
	 * and falls back to the type's colour.
	 */
	private int currentContentType, currentColor;

	private Pair<Integer, File> initialFile;

	/**
	 * a new instance of AddContentTabs
	 *
	 * @param contentType the content type to show initially
	 * @return the new fragment
	 */
	public static AddContentTabs newInstance(int contentType)
	{
		AddContentTabs fragment = new AddContentTabs();

		// Set on the field rather than through arguments; onCreate replaces it with the saved
		// value when one exists.
		fragment.currentContentType = contentType;

		return fragment;
	}

	@Override
	public int actionBarColor()
	{
		return (currentColor == 0) ? getColor(currentContentType) : currentColor;
	}

	@Override
	public CharSequence actionBarTitle()
	{
		return "Upload";
	}

	@Override
	public CharSequence actionBarSubTitle()
	{
		// Before the pager exists the subtitle comes from the stored type; type 0 is mapped to
		// index 0 instead of -1, so types 0 and 1 both show "Map".
		if (pager != null)
		{
			return CONTENT_TITLES[pager.getCurrentItem()];
		}
		else
			return CONTENT_TITLES[currentContentType == 0 ? currentContentType : currentContentType - 1];
	}

	@Override
	public MaterialMenuDrawable.IconState iconState()
	{
		return MaterialMenuDrawable.IconState.X;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			if (savedInstanceState.containsKey("AddContentTabs:ContentType"))
				currentContentType = savedInstanceState.getInt("AddContentTabs:ContentType");
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView;

		// Any missing account data, or an API status of 3 or more, shows the failure layout
		// instead; tabs and pager then stay null, which makes load return early.
		if (utkActivity.utkAccounts == null
				|| utkActivity.utkAccounts.length == 0
				|| utkActivity.currentUserAccount == null
				|| utkActivity.currentUser == null
				|| utkActivity.utkApplication.API_STATUS >= 3)
		{
			rootView = inflater.inflate(R.layout.include_failure, container, false);
			rootView.findViewById(R.id.layout_error_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layout_error_layout).bringToFront();

			if (utkActivity.utkApplication.API_STATUS >= 3)
			{
				((TextView) rootView.findViewById(R.id.layout_error_text)).setText("We're currently under very heavy load, please try again later.");
			}
			else
				((TextView) rootView.findViewById(R.id.layout_error_text)).setText("Login/Register to add your Content.");

			return rootView;
		}
		else
		{
			rootView = inflater.inflate(R.layout.layout_tabs, container, false);

			adapter = new AddContentPagerAdapter(getChildFragmentManager());

			tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
			pager = (ViewPager) rootView.findViewById(R.id.pager);

			// Seeds the colour with the starting type's colour so the action bar matches before
			// any scroll happens.
			currentColor = getColor(currentContentType);

			return rootView;
		}
	}

	@Override
	public void load()
	{
		if (tabs == null || pager == null)
			return;

		tabs.setTextColor(Color.WHITE);
		tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_text_size));
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setIndicatorColor(Color.WHITE);
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
		tabs.setUnderlineColor(Color.TRANSPARENT);
		tabs.setBackgroundColor(getColor(currentContentType));
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// position is the left page while scrolling; for example, halfway from Map (index
				// 0, type 1) to Mod (type 2), positionOffset is 0.5 and the colour mixes types 1
				// and 2, weighted by that offset.
				int startColor = getColor(position + 1);
				int endColor = getColor(position + 2);

				currentColor = Helper.blendColors(endColor, startColor, positionOffset);

				tabs.setBackgroundColor(currentColor);
				initActionBar();
			}

			@Override
			public void onPageSelected(int position)
			{
				// Kept as the type to show when the screen is made again.
				currentContentType = position + 1;
				initActionBar();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		pager.setAdapter(adapter);
		// The limit equals the page count, so each tab's fragment is kept once created and its
		// state isn't lost when swiping away.
		pager.setOffscreenPageLimit(CONTENT_TITLES.length);
		tabs.setViewPager(pager);

		// Posted so the page change runs after the tab strip and pager are attached; type 3 (Seed)
		// selects page 2.
		tabs.post(new Runnable()
		{
			@Override
			public void run()
			{
				pager.setCurrentItem(currentContentType - 1);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) // propagate the event to childFragments
	{
		super.onActivityResult(requestCode, resultCode, data);

		FragmentManager manager = getChildFragmentManager();

		if (manager != null)
		{
			List<Fragment> fragments = manager.getFragments();

			if (fragments != null && fragments.size() != 0)
			{
				for (Fragment fragment : fragments)
				{
					// Null entries and fragments that are detached or being removed are skipped,
					// so only live children receive the result.
					if (fragment != null && !fragment.isDetached() && !fragment.isRemoving())
					{
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
	}

	@Override
	public void addMenuItems(Menu menu)
	{
		super.addMenuItems(menu);

		if (menu == null || itemSearch == null || itemAddContent == null)
			return;

		// Search and add-content are hidden and disabled on this screen; the null check above
		// returns early when the base class has not created them.
		itemSearch.setVisible(false);
		itemSearch.setEnabled(false);

		itemAddContent.setEnabled(false);
		itemAddContent.setVisible(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads back to restore the selected type.
		outState.putInt("AddContentTabs:ContentType", currentContentType);
	}

	private class AddContentPagerAdapter extends FragmentStatePagerAdapter
	{
		public AddContentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return CONTENT_TITLES[position].toUpperCase();
		}

		@Override
		public int getCount()
		{
			return CONTENT_TITLES.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Converts the page index back to a 1-based content type; every page gets the same
			// initialFile.
			return AddContentFragment.newInstance(position + 1, initialFile);
		}
	}
}
