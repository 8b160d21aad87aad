/*
 * Hosts the pixel editor in one of two modes, chosen by the test "bitmaps is null or empty" that
 * every tool method repeats. In single mode, one EaselView edits originalBitmap. In paged mode, a
 * non-swipeable ViewPager shows one EaselFragment per bitmap, and each tool change, colour, undo
 * and redo is sent to every live page. Five recent-colour buttons keep their colours as Integer
 * view tags, and viewCurrentColor's tag holds the drawing colour. These tags are persisted in
 * preferences. init must fill the tags through loadSavedColors before onResume or any click
 * unboxes them.
 */
package io.utk.ui.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.viewpagerindicator.TitlePageIndicator;

import de.devmil.common.ui.color.ColorSelectorDialog;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.EaselView;
import io.utk.widget.SwipeControlViewPager;

/**
 * Acts as click handler for every toolbar button and as the EaselView listener, so a colour taken
 * with the pipette returns through onColorPicked and becomes the current colour.
 */
public class PixelEditorFragment extends BaseFragment implements View.OnClickListener, EaselView.Listener {
	/** Holds the bitmap that will be edited */
	private Bitmap originalBitmap;

	/** Holds the bitmaps and their page titles when several bitmaps are edited at once */
	private Bitmap[] bitmaps;
	/**
	 * Read in parallel with bitmaps: the adapter takes its page count from titles and each page's
	 * bitmap from the same index, so both arrays must be the same length.
	 */
	private String[] titles;

	/**
	 * Used for drawing only in single mode, but onClick returns early when it is null, and zoom
	 * acts on it in both modes.
	 */
	private EaselView easelView;
	private TitlePageIndicator indicator;
	private ViewGroup viewPagerContainer;
	private SwipeControlViewPager viewPager;
	/**
	 * Created in onResume only in paged mode; it stays null in single mode, which is why every
	 * paged branch checks it.
	 */
	private EaselPagerAdapter adapter;

	private ImageButton btnBrush, btnBucket, btnEraser, btnPipette, btnPalette, btnUndo, btnRedo, btnSettings;
	private Button btnZoomIn, btnZoomOut, btnRecentColor1, btnRecentColor2, btnRecentColor3, btnRecentColor4, btnRecentColor5;
	/**
	 * Its Integer tag is the current drawing colour, read by onResume and used as the colour
	 * picker's starting value.
	 */
	private View viewCurrentColor;

	/**
	 * Creates a new instance of this fragment
	 * 
	 * @param bitmap
	 */
	public static PixelEditorFragment newInstance(Bitmap bitmap) {
		PixelEditorFragment instance = new PixelEditorFragment();
		// Kept only in the field; nothing in this class writes the bitmap to a Bundle.
		instance.originalBitmap = bitmap;
		return instance;
	}

	/**
	 * Creates a new instance of this fragment
	 * 
	 * @param bitmaps
	 * @param titles
	 */
	public static PixelEditorFragment newInstance(Bitmap[] bitmaps, String[] titles) {
		PixelEditorFragment instance = new PixelEditorFragment();
		instance.bitmaps = bitmaps;
		instance.titles = titles;
		return instance;
	}

	@Override
	public int actionBarColor() {
		return Constants.COLOR_MAIN;
	}

	@Override
	public CharSequence actionBarTitle() {
		return "Pixel Editor";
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
		View rootView = inflater.inflate(R.layout.layout_pixel_editor, container, false);

		easelView = (EaselView) rootView.findViewById(R.id.layout_pixel_editor_easel_single);
		viewPagerContainer = (ViewGroup) rootView.findViewById(R.id.layout_pixel_editor_viewpager_container);
		indicator = (TitlePageIndicator) rootView.findViewById(R.id.layout_pixel_editor_indicator);
		viewPager = (SwipeControlViewPager) rootView.findViewById(R.id.layout_pixel_editor_viewpager);

		btnBrush = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_brush);
		btnBucket = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_bucket);
		btnEraser = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_eraser);
		btnPipette = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_pipette);
		btnPalette = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_palette);
		btnSettings = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_btn_settings);
		btnUndo = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_undo);
		btnRedo = (ImageButton) rootView.findViewById(R.id.layout_pixel_editor_redo);

		btnRecentColor1 = (Button) rootView.findViewById(R.id.layout_pixel_editor_recent_color_1);
		btnRecentColor2 = (Button) rootView.findViewById(R.id.layout_pixel_editor_recent_color_2);
		btnRecentColor3 = (Button) rootView.findViewById(R.id.layout_pixel_editor_recent_color_3);
		btnRecentColor4 = (Button) rootView.findViewById(R.id.layout_pixel_editor_recent_color_4);
		btnRecentColor5 = (Button) rootView.findViewById(R.id.layout_pixel_editor_recent_color_5);

		btnZoomIn = (Button) rootView.findViewById(R.id.layout_pixel_editor_zoom_in);
		btnZoomOut = (Button) rootView.findViewById(R.id.layout_pixel_editor_zoom_out);

		viewCurrentColor = rootView.findViewById(R.id.layout_pixel_editor_current_color);

		// Must run after the buttons are found, because it writes the tags that setColor and
		// onResume later unbox.
		loadSavedColors();

		// --- set ripple listeners
		ViewUtils.ripple(btnBrush).setOnClickListener(this);
		ViewUtils.ripple(btnBucket).setOnClickListener(this);
		ViewUtils.ripple(btnEraser).setOnClickListener(this);
		ViewUtils.ripple(btnPipette).setOnClickListener(this);
		ViewUtils.ripple(btnPalette).setOnClickListener(this);
		ViewUtils.ripple(btnSettings).setOnClickListener(this);
		ViewUtils.ripple(btnUndo).setOnClickListener(this);
		ViewUtils.ripple(btnRedo).setOnClickListener(this);

		ViewUtils.ripple(btnRecentColor1).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor2).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor3).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor4).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor5).setOnClickListener(this);

		ViewUtils.ripple(btnZoomIn).setOnClickListener(this);
		ViewUtils.ripple(btnZoomOut).setOnClickListener(this);
		// ---

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips all setup when the base class reports that the fragment is not alive.
		if (!isLiving())
			return;

		// --- set layout background to main color
		getView().findViewById(R.id.layout_pixel_editor_root).setBackgroundColor(actionBarColor());
		// ---

		if (bitmaps == null || bitmaps.length == 0) {
			easelView.setListener(this);
			// Grid and single-pixel options are re-read from preferences on every resume. Grid
			// defaults to on and single-pixel to off.
			easelView.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
			easelView.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
			easelView.setBitmap(originalBitmap);
		} else {
			easelView.setVisibility(View.GONE);
			viewPagerContainer.setVisibility(View.VISIBLE);

			// A fresh adapter is built on each resume in paged mode.
			adapter = new EaselPagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(adapter);
			viewPager.setCanSwipe(false);
			// Setting the limit to the page count keeps every page instantiated once laid out, so
			// all pages stay in the adapter's map and receive tool changes.
			viewPager.setOffscreenPageLimit(adapter.getCount());
			indicator.setViewPager(viewPager);
			// Jumps to index 2 without animation. ViewPager clamps the index to the last page when
			// there are fewer than three.
			viewPager.setCurrentItem(2, false);

			for (int i = 0; i < adapter.getCount(); i++) {
				// Right after setAdapter, pages may not exist yet, so getFragment can return null;
				// those pages are skipped here.
				if (adapter.getFragment(i) != null) {
					EaselFragment easelFragment = adapter.getFragment(i);
					easelFragment.setListener(this);
					easelFragment.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
					easelFragment.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
				}
			}
		}
		// Pushes the current colour, kept in the tag, into the easel or the pages now that they
		// are configured.
		setColor((Integer) viewCurrentColor.getTag());
	}

	@Override
	public void onBitmapChange(Bitmap newBitmap) {
	}

	@Override
	public void onColorPicked(int pickedColor) {
		setColor(pickedColor);
	}

	@Override
	public void onClick(View clickedView) {
		super.onClick(clickedView);
		if (!isLiving())
			return;
		// Returns before the switch when the easel is missing, so no button does anything in that
		// state.
		if (easelView == null)
			return;
		switch (clickedView.getId()) {
			// The four tool buttons all go through setDrawMode with their own id, which picks the
			// mode and the highlight.
			case R.id.layout_pixel_editor_btn_brush:
				setDrawMode(clickedView.getId());
				break;

			case R.id.layout_pixel_editor_btn_bucket:
				setDrawMode(clickedView.getId());
				break;

			case R.id.layout_pixel_editor_btn_eraser:
				setDrawMode(clickedView.getId());
				break;

			case R.id.layout_pixel_editor_btn_pipette:
				setDrawMode(clickedView.getId());
				break;

			case R.id.layout_pixel_editor_btn_palette:
				showColorPickerDialog();
				break;

			case R.id.layout_pixel_editor_btn_settings:
				// Opens the settings screen through the host activity.
				utkActivity.switchFragments(new PixelEditorSettingsFragment());
				break;

			case R.id.layout_pixel_editor_undo:
				undo();
				break;

			case R.id.layout_pixel_editor_redo:
				redo();
				break;

			case R.id.layout_pixel_editor_recent_color_1:
				// Each recent-colour button's tag holds its colour int; choosing one leaves the
				// recent list order unchanged because that colour is already present.
				setColor((Integer) btnRecentColor1.getTag());
				break;

			case R.id.layout_pixel_editor_recent_color_2:
				setColor((Integer) btnRecentColor2.getTag());
				break;

			case R.id.layout_pixel_editor_recent_color_3:
				setColor((Integer) btnRecentColor3.getTag());
				break;

			case R.id.layout_pixel_editor_recent_color_4:
				setColor((Integer) btnRecentColor4.getTag());
				break;

			case R.id.layout_pixel_editor_recent_color_5:
				setColor((Integer) btnRecentColor5.getTag());
				break;

			case R.id.layout_pixel_editor_zoom_in:
				// Zoom acts on easelView even in paged mode.
				easelView.zoomIn();
				break;

			case R.id.layout_pixel_editor_zoom_out:
				easelView.zoomOut();
				break;

			default:
				break;
		}
	}

	/**
	 * Loads and restores the color -- from last time the editor was used
	 */
	private void loadSavedColors() {
		Resources res = getResources();
		int color1 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_1", res.getColor(R.color.holo_blue_light));
		int color2 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_2", res.getColor(R.color.holo_green_light));
		int color3 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_3", res.getColor(R.color.holo_red_light));
		int color4 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_4", res.getColor(R.color.holo_purple));
		int color5 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_5", res.getColor(R.color.holo_orange_dark));

		btnRecentColor1.setTag(color1);
		btnRecentColor2.setTag(color2);
		btnRecentColor3.setTag(color3);
		btnRecentColor4.setTag(color4);
		btnRecentColor5.setTag(color5);
		viewCurrentColor.setTag(color5);

		btnRecentColor1.setBackgroundColor(color1);
		btnRecentColor2.setBackgroundColor(color2);
		btnRecentColor3.setBackgroundColor(color3);
		btnRecentColor4.setBackgroundColor(color4);
		btnRecentColor5.setBackgroundColor(color5);
		viewCurrentColor.setBackgroundColor(color5);

		// color5 is already in slot 5, so setColor shifts and saves nothing here. The view does not
		// exist yet, so onResume pushes the color to the easel or the pages.
		setColor(color5);
	}

	/**
	 * Changes the draw-mode
	 * 
	 * @param id
	 *        The ID of the button that was pressed (determines the mode)
	 */
	private void setDrawMode(int id) {
		// --- reset settings to default
		setErasing(false);
		enableFillBucket(false);
		enableColorPicker(false);
		// ---

		btnBrush.setBackgroundColor(Color.TRANSPARENT);
		btnBucket.setBackgroundColor(Color.TRANSPARENT);
		btnEraser.setBackgroundColor(Color.TRANSPARENT);
		btnPipette.setBackgroundColor(Color.TRANSPARENT);

		switch (id) {
			case R.id.layout_pixel_editor_btn_brush:
				btnBrush.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;

			case R.id.layout_pixel_editor_btn_bucket:
				enableFillBucket(true);
				btnBucket.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;

			case R.id.layout_pixel_editor_btn_eraser:
				setErasing(true);
				btnEraser.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;

			case R.id.layout_pixel_editor_btn_pipette:
				enableColorPicker(true);
				btnPipette.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;

			default:
				break;
		}

		if (Constants.ENABLE_ANIMATIONS)
			YoYo.with(Techniques.Pulse).playOn(getView().findViewById(id));
	}

	/**
	 * Shows the ColorPicker dialog
	 */
	private void showColorPickerDialog() {
		// The dialog starts from the current colour. Every colorChanged callback goes through
		// setColor, so picked colours also enter the recent list.
		ColorSelectorDialog dialog = new ColorSelectorDialog(getActivity(), new ColorSelectorDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				setColor(color);
			}
		}, (Integer) viewCurrentColor.getTag());
		dialog.setTitle("Color Picker");
		dialog.show();
	}

	/**
	 * Sets erasing mode
	 * 
	 * @param erasing whether to erase or not
	 */
	private void setErasing(boolean erasing) {
		// In paged mode, the mode is applied to every page, so all pages share the same tool.
		if (!isLiving())
			return;

		// Single mode is the case where bitmaps is null or empty.
		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null)
				easelView.setErasing(erasing);
		} else {
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getFragment(i).setErasing(erasing);
		}
	}

	/**
	 * Sets fill-bucket mode
	 * 
	 * @param enabled whether to enable fill-bucket or not
	 */
	private void enableFillBucket(boolean enabled) {
		if (!isLiving())
			return;

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null)
				easelView.enableFillBucket(enabled);
		} else {
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getFragment(i).enableFillBucket(enabled);
		}
	}

	/**
	 * Enables or disables color picking (pipette)
	 * 
	 * @param enabled whether to enable or disable color picking
	 */
	private void enableColorPicker(boolean enabled) {
		if (!isLiving())
			return;

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null)
				easelView.enableColorPicker(enabled);
		} else {
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getFragment(i).enableColorPicker(enabled);
		}
	}

	/**
	 * Sets the draw color
	 * 
	 * @param colorNew
	 */
	private void setColor(int colorNew) {
		// Skips everything when the fragment is not alive, including the shift and the save.
		if (!isLiving())
			return;

		// --- shift recent colors
		int color1 = (Integer) btnRecentColor1.getTag();
		int color2 = (Integer) btnRecentColor2.getTag();
		int color3 = (Integer) btnRecentColor3.getTag();
		int color4 = (Integer) btnRecentColor4.getTag();
		int color5 = (Integer) btnRecentColor5.getTag();

		// A colour is shifted in only when it matches none of the five slots. Example: slots
		// A,B,C,D,E and new colour F become B,C,D,E,F, and A is dropped. Picking C leaves the
		// slots as they are and saves nothing.
		if (colorNew != color1 && colorNew != color2 && colorNew != color3 && colorNew != color4 && colorNew != color5) {
			btnRecentColor1.setTag(color2);
			btnRecentColor1.setBackgroundColor(color2);

			btnRecentColor2.setTag(color3);
			btnRecentColor2.setBackgroundColor(color3);

			btnRecentColor3.setTag(color4);
			btnRecentColor3.setBackgroundColor(color4);

			btnRecentColor4.setTag(color5);
			btnRecentColor4.setBackgroundColor(color5);

			btnRecentColor5.setTag(colorNew);
			btnRecentColor5.setBackgroundColor(colorNew);

			// --- save colors
			PreferenceUtils.save(getActivity(), "pixel_editor_color_1", color2);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_2", color3);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_3", color4);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_4", color5);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_5", colorNew);
			// ---
		}
		// ---

		viewCurrentColor.setTag(colorNew);
		viewCurrentColor.setBackgroundColor(colorNew);

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null)
				easelView.setColor(colorNew);
		} else {
			// In paged mode every page gets the colour, so switching pages keeps the colour.
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getFragment(i).setColor(colorNew);
		}
	}

	/**
	 * Undo changes
	 */
	private void undo() {
		if (!isLiving())
			return;

		if (bitmaps == null || bitmaps.length == 0) {
			// Steps back only when the easel has history, so an extra tap does nothing.
			if (easelView != null && easelView.canGoBack())
				easelView.goBack();
		} else {
			// Each page steps back on its own, so one tap can undo a step on several pages at
			// once.
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					if (adapter.getFragment(i).canGoBack())
						adapter.getFragment(i).goBack();
		}
	}

	/**
	 * Reverts undo changes
	 */
	private void redo() {
		if (!isLiving())
			return;

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null && easelView.canGoForward())
				easelView.goForward();
		} else {
			// Like undo, each page that has forward history steps forward independently.
			if (adapter != null && adapter.getCount() > 0)
				for (int i = 0; i < adapter.getCount(); i++)
					if (adapter.getFragment(i).canGoForward())
						adapter.getFragment(i).goForward();
		}
	}

	/**
	 * Pages are built by FragmentStatePagerAdapter. Because that base class does not expose its
	 * live fragments, this adapter keeps its own map so the editor can reach them.
	 */
	private class EaselPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps page position to the live EaselFragment. It is filled in instantiateItem and
		 * emptied in destroyItem.
		 */
		private SparseArray<EaselFragment> fragments = new SparseArray<EaselFragment>();

		public EaselPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public EaselFragment getItem(int position) {
			// FragmentStatePagerAdapter calls this only when it has no existing or restored
			// fragment for the position.
			return EaselFragment.newInstance(bitmaps[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either a new fragment from getItem or one restored by the
			// FragmentManager; recording here covers both cases.
			EaselFragment fragment = (EaselFragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removed before super so the map never holds a destroyed page.
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		/**
		 * Returns the fragment at a particular position
		 * 
		 * @param position
		 * @return the fragment, or null if it is not instantiated
		 */
		public EaselFragment getFragment(int position) {
			// Returns null for a position with no live page.
			return fragments.get(position);
		}
	}
}
