/*
 * Shows the pixel editor's preference screen from an XML resource and styles the host UTKActivity
 * while it is visible. On resume it sets the list background, the action bar title, arrow icon and
 * colour, and the status bar tint. onCreateAnimation attaches a listener that runs onResume again
 * when the fragment's transition ends. On every pause, control goes to the activity's
 * initPreferences(false).
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.TintedStatusBarApi;
import io.utk.util.ViewUtils;

public class PixelEditorSettingsFragment extends PreferenceFragment {

	UTKActivity utkActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The host activity must be a UTKActivity; any other activity makes this cast throw.
		utkActivity = (UTKActivity) getActivity();
		addPreferencesFromResource(R.xml.pixel_editor_preferences);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bails out when the fragment is detached or being removed, which also covers the extra
		// call from the animation listener.
		if (!isAdded() || isDetached() || isRemoving())
			return;

		// --- set list background
		getListView().setCacheColorHint(0);
		getListView().setBackgroundColor(getResources().getColor(R.color.layout_background));
		// ---

		utkActivity.setActionBarTitle("Pixel Editor Settings", null);
		utkActivity.setActionBarIcon(MaterialMenuDrawable.IconState.ARROW);
		utkActivity.getDummyActionBar().setBackgroundColor(Constants.COLOR_MAIN);
		ViewUtils.expand(utkActivity.getDummyActionBar());
		TintedStatusBarApi.setColor(Constants.COLOR_MAIN, utkActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause.
		utkActivity.initPreferences(false);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		// super can return null. Loading nextAnim here ensures there is an Animation to attach the
		// listener to.
		if (animation == null && nextAnim != 0)
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		if (animation != null)
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Re-applies the resume styling after the transition finishes, over anything
					// set while the animation ran.
					onResume();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		return animation;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is emptied before super, so no items from the host activity or other fragments
		// show on this screen.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}
}
