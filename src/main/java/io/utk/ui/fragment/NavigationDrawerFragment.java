/*
 * Builds the side drawer: a header with the signed-in user's avatar, banner, rank badge and
 * account buttons, above a list of navigation entries read from a string array. Tapping an entry
 * asks getNewFragment for the matching screen, swaps it into the host activity and closes the
 * drawer. Entry 7 instead opens UserVoice feedback. initUser fills the header from the activity's
 * account fields on every resume and can also be called from outside, so it checks first that the
 * view still exists.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.uservoice.uservoicesdk.UserVoice;

import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.NavigationDrawerAdapter;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.fragment.messaging.ConversationListFragment;
import io.utk.ui.fragment.rewards.RewardsListFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

public class NavigationDrawerFragment extends Fragment {
	
	/**
	 * Static, so it is shared by every instance of this fragment; it is set again in each
	 * onCreateView.
	 */
	private static UTKActivity utkActivity;
	
	private ListView lvNavigation;

    private ImageView ivAvatar, ivBanner, ivRankBadge, ivAddUser, ivMultipleUsers;
    private TextView tvName;
    private ViewGroup btnContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setRetainInstance(false);
		
		View rootView = inflater.inflate(R.layout.layout_navigation_drawer, container, false);

		utkActivity = (UTKActivity) getActivity();
		
		btnContainer = (ViewGroup) rootView.findViewById(R.id.drawer_layout_header_buttons_container);
		
		ivAvatar = (ImageView) rootView.findViewById(R.id.drawer_layout_user_avatar);
		ivBanner = (ImageView) rootView.findViewById(R.id.drawer_layout_user_banner);
		ivRankBadge = (ImageView) rootView.findViewById(R.id.drawer_layout_user_rank_badge);
		ivAddUser = (ImageView) rootView.findViewById(R.id.drawer_layout_header_buttons_add);
		ivMultipleUsers = (ImageView) rootView.findViewById(R.id.drawer_layout_header_buttons_multiple_users);
		tvName = (TextView) rootView.findViewById(R.id.drawer_layout_user_name);
		
		lvNavigation = (ListView) rootView.findViewById(android.R.id.list);
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getActivity(), getResources().getStringArray(R.array.navigation_drawer_items_array));
		lvNavigation.setAdapter(adapter);
		lvNavigation.setDrawSelectorOnTop(true);
		lvNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Position 7 leaves the drawer open and launches the UserVoice screen instead of
				// switching fragments.
				if (position == 7) {
					AboutFragment.initUserVoice(utkActivity);
			        UserVoice.launchUserVoice(getActivity());
				} else {
					utkActivity.switchFragments(getNewFragment(position), true);
					utkActivity.drawerLayout.closeDrawers();
				}
			}
		});
		// Called after the adapter is set, so the list's height can be computed from its rows.
		ViewUtils.setListViewHeightBasedOnChildren(lvNavigation);

		rootView.setVisibility(View.GONE);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		initUser();
	}

	/**
	 * Maps a row index in the navigation list to a new fragment instance. Any index not listed
	 * falls back to HomeFragment, so a changed item array still yields a screen.
	 */
	private Fragment getNewFragment(int position) {

		Fragment fragment;

		switch (position) {
			case 0:
				fragment = new HomeFragment();
				break;
			case 1:
				fragment = new UpdatesFragment();
				break;
			case 2:
				fragment = new AddContentTabs();
				break;
			case 3:
				fragment = new ConversationListFragment();
				break;
			case 4:
				fragment = RewardsListFragment.newInstance();
				break;
			case 5:
				fragment = null;
				break;
			case 6:
				fragment = new SettingsFragment();
				break;
			case 7:
				fragment = new AboutFragment();
				break;
			case 8:
				fragment = new AboutFragment();
				break;
			default:
				fragment = new HomeFragment();
				break;
		}
		
		return fragment;
	}

	public void initUser() {

        // Needed because the method is public and touches getView() and getActivity(); it returns
        // without doing anything when the fragment is detached, leaving, or has no view yet.
        if (!isAdded() || isDetached() || isRemoving() || getView() == null) return;
		
		// Counts as logged out when there are no accounts or none is selected: default images, a
		// "Login here" label, and a header tap that adds an account.
		if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUser == null) {

			Picasso.with(getActivity())
			.load(R.drawable.ic_launcher_actionbar)
			.centerInside()
			.fit()
			.into(ivAvatar);

			Picasso.with(getActivity())
			.load(R.drawable.bg_blur_1)
			.centerCrop()
			.fit()
			.into(ivBanner);

			tvName.setText("Login here");

			ViewUtils.ripple(getView().findViewById(R.id.drawer_layout_clickable_field)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					utkActivity.addNewAccount();
				}
			});
		} else {
			
			tvName.setText(utkActivity.currentUser.getName());

			ViewUtils.ripple(ivRankBadge).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RanksAdapter.showRanksDialog(getActivity(), utkActivity.currentUser.getRank());
				}
			});

			ViewUtils.ripple(ivAddUser).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					utkActivity.addNewAccount();
				}
			});

			ViewUtils.ripple(ivMultipleUsers).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					utkActivity.showAccountPickerDialog();
				}
			});
			
			// Screen width sizes the requested images. For example, a 1080-pixel-wide screen with
			// imageQuality 2 asks for images 540 pixels wide.
			DisplayMetrics displayMetrics = new DisplayMetrics();
	        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	        wm.getDefaultDisplay().getMetrics(displayMetrics);
			
			// The URLs are filled in from the user's uid, or from the rank for the badge.
			final String avatarUrl = String.format(API.URL_USER_AVATAR, utkActivity.currentUser.getUid());
			final String bannerUrl = String.format(API.URL_USER_BANNER, utkActivity.currentUser.getUid());
			final String badgeRankUrl = String.format(API.URL_USER_RANK_BADGE, utkActivity.currentUser.getRank());

			// Remote images are only requested when the API status is 0; otherwise the header
			// keeps whatever images it showed before.
			if (utkActivity.utkApplication.API_STATUS == 0) {
				
				Picasso.with(getActivity())
				.load(Helper.getCroppedScreenieUrl(avatarUrl, (displayMetrics.widthPixels / utkActivity.imageQuality), 0))
				.placeholder(R.drawable.ic_launcher_actionbar)
				.centerInside()
				.fit()
				.into(ivAvatar);
				
				Picasso.with(getActivity())
				.load(Helper.getCroppedScreenieUrl(bannerUrl, (displayMetrics.widthPixels / utkActivity.imageQuality), 0))
				.placeholder(R.drawable.bg_blur_1_small)
				.centerCrop()
				.fit()
				.into(ivBanner);
				
				Picasso.with(getActivity())
				.load(badgeRankUrl)
				.placeholder(R.drawable.ic_launcher_actionbar)
				.centerInside()
				.fit()
				.into(ivRankBadge);
			}

			ViewUtils.ripple(getView().findViewById(R.id.drawer_layout_clickable_field)).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					utkActivity.addNewAccount();
					return true;
				}
			});

			ViewUtils.ripple(getView().findViewById(R.id.drawer_layout_clickable_field)).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});

			// Tapping the header opens the current user's profile, with the uid as a string passed
			// in the switchFragments call.
			ViewUtils.ripple(getView().findViewById(R.id.drawer_layout_clickable_field)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					utkActivity.switchFragments(UserAccountFragment.newInstance(utkActivity.currentUser.getUid()), Long.toString(utkActivity.currentUser.getUid()), true);
				}
			});
		}
	}
}
