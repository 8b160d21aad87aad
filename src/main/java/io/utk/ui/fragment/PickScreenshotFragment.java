/*
 * Shows one screenshot file, scaled and cropped to the full screen width and a fixed 220dp height,
 * centred inside a plain LinearLayout that is built in code. The file path is set by newInstance.
 * onSaveInstanceState writes the path to the saved-state Bundle, and onCreate reads it back, so a
 * recreated fragment knows which file to load before onCreateView runs.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import io.utk.creator.texturepack.R;
import io.utk.util.Helper;

import java.io.File;

public class PickScreenshotFragment extends Fragment {

	private String KEY_SCREENSHOT = "PickScreenshotFragment:ScreenshotPath";
	private String screenshotPath = "nothing...";

	/**
	 * Stores the path in a field, not in fragment arguments, so in this class only the saved-state
	 * Bundle carries it across recreation.
	 */
	public static PickScreenshotFragment newInstance(String screenshotPath) {
		PickScreenshotFragment instance = new PickScreenshotFragment();
		instance.screenshotPath = screenshotPath;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null Bundle or one without the key leaves the path as newInstance or the field
		// initializer set it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_SCREENSHOT))
				screenshotPath = savedInstanceState.getString(KEY_SCREENSHOT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// --- determine screen width
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// The full display width in pixels becomes the Picasso target width, so the decoded image
		// is never wider than the screen.
		int widthPixels = displaymetrics.widthPixels;
		// ---

		ImageView iv = new ImageView(getActivity());
		iv.setId(View.NO_ID);
		iv.setPadding(40, 0, 40, 0);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The third argument is the layout weight.
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17));
		iv.setContentDescription("Screenshot");
		// Picasso decodes the file off the main thread and shows the placeholder meanwhile. The
		// target box is widthPixels by 220dp converted to pixels and rounded, and centerCrop fills
		// that box by cutting the overflowing edges rather than stretching.
		Picasso.with(getActivity()).load(new File(screenshotPath)).placeholder(R.drawable.utk_img_placeholder_small).resize(widthPixels, Math.round(Helper.dpToPx(getActivity(), 220))).centerCrop().into(iv);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER);
		layout.addView(iv);
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SCREENSHOT, screenshotPath);
	}
}
