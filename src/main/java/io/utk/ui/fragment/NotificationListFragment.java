/*
 * Lists the notifications stored for the app, newest first, each time the screen resumes. load
 * keeps the right-hand drawer locked shut, fills the list and then loads ads. An empty result
 * shows the empty state, and a JSON parse failure shows an error message. Tapping a notification
 * that carries a bundle starts UTKActivity with that bundle as extras.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.Notification;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.NotificationsAdapter;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class NotificationListFragment extends BaseFragment {
	
	private ListView listView;
	
	private static boolean SHOW_NOTIFICATIONS_DRAWER = true;
	
	@Override
	public void initActionBar() {
	}
	
	@Override
	public int actionBarColor() {
		return Constants.COLOR_MAIN;
	}
	
	@Override
	public CharSequence actionBarTitle() {
		return null;
	}
	
	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}
	
	@Override
	public boolean needsInternet() {
		return false;
	}
	
	@Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		// Only creates the view. The list is filled in load, which onResume calls, so it is
		// rebuilt on every return to this screen.
		View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		load();
	}
	
	@Override
	public void load() {
		
		// Returns early when isLiving() is false, before the activity's drawer or list view are
		// touched.
		if (!isLiving()) return;
		
		if (SHOW_NOTIFICATIONS_DRAWER) {
			
		}

		if (utkActivity.drawerLayout != null) {
			// Locks the drawer on the end (right) edge closed while this screen is shown.
			utkActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		}
		
		loadNotifications();
		
		NetworkUtils.loadAds(this);
	}
	
	private void loadNotifications() {

		try {
			
			ArrayList<Notification> notifications = Notification.getAll(getActivity());

			LogUtils.log(NotificationListFragment.class, "Found " + notifications.size() + " notifications");
			
			if (notifications.isEmpty()) {
				LogUtils.log(NotificationListFragment.class, "No notifications found, showing empty");
				showEmpty(true);
			} else {
				Collections.sort(notifications, new Comparator<Notification>() {
					@Override
					public int compare(Notification n1, Notification n2) {
						// The arguments are passed in reverse order, (n2, n1), so the list ends up
						// in the reverse of Helper.compare's order on dates.
						return Helper.compare(n2.getDate(), n1.getDate());
					}
				});
				
				final NotificationsAdapter adapter = new NotificationsAdapter(getActivity(), notifications);
				SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
				animationAdapter.setAbsListView(listView);
				listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);
				listView.setDrawSelectorOnTop(true);
				// Top padding is set to the status bar height, and clipToPadding(false) lets rows
				// scroll up through that padding instead of being cut off at its edge.
				listView.setPadding(
						listView.getPaddingLeft(),
		    			getResources().getDimensionPixelSize(R.dimen.statusBar_height),
		    			listView.getPaddingRight(),
		    			listView.getPaddingBottom());
			    listView.setClipToPadding(false);
				listView.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Notification notification = adapter.getItem(position);
						// Notifications without a bundle ignore taps. Otherwise the bundle's
						// extras go to a new UTKActivity intent.
						if (notification.getBundle() != null) {
							Intent intent = new Intent(getActivity(), UTKActivity.class);
							intent.putExtras(notification.getBundle());
							getActivity().startActivity(intent);
						}
					}
				});
			}
		} catch (JSONException jsonex) {
			String errorMessage = "Failed to load notifications, " + jsonex.getLocalizedMessage();
			LogUtils.log(NotificationListFragment.class, errorMessage, jsonex);
			showError(true, errorMessage);
		}
	}
}
