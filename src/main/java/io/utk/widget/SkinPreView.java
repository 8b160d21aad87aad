/*
 * Shows a skin as four swipeable pages (back, left, front, right) over an animated background,
 * with a checkbox that chooses whether the bitmaps include the overlay. setSkin must be called
 * first: it stores the skin and builds the adapter, whose getItem reads the skin and checkbox each
 * time a page is made. Toggling the checkbox calls refresh, which rebuilds every page. Each page
 * scales its bitmap to fit once its view has a size.
 */
package io.utk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.UnderlinePageIndicator;

import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;

public class SkinPreView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
	private KenBurnsView kenBurnsBackground;
	
	private CheckBox cbOverlay;
	private ViewPager viewPager;
	private UnderlinePageIndicator indicator;
	
	private SkinPreviewPagerAdapter adapter;
	private CreateSkin skin;

	public SkinPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(false);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_skin_preview, this, true);
		
		kenBurnsBackground = (KenBurnsView) findViewById(R.id.bg_kenburns);
		
		cbOverlay = (CheckBox) findViewById(R.id.layout_skin_preview_checkbox_overlay);
		viewPager = (ViewPager) findViewById(R.id.layout_skin_preview_viewpager);
		indicator = (UnderlinePageIndicator) findViewById(R.id.layout_skin_preview_indicator);

		cbOverlay.setOnCheckedChangeListener(this);
		
		// isInEditMode is true in the layout editor, where the background drawables are not set.
		if(!isInEditMode()) kenBurnsBackground.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_3);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		refresh();
	}
	
	public void setSkin(FragmentManager fm, CreateSkin skin) {
        this.skin = skin;
		adapter = new SkinPreviewPagerAdapter(fm);
		viewPager.setAdapter(adapter);
		// A limit equal to the page count (4) keeps every page alive, so bitmaps are fetched only
		// on setSkin or refresh, not while swiping.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		// The second argument is the starting page; 2 is the front view in getItem.
		indicator.setViewPager(viewPager, 2);
	}
	
	/**
	 * Does nothing before setSkin. Setting the same adapter again, with getItemPosition returning
	 * POSITION_NONE, drops all fragments and calls getItem anew; setAdapter resets the page, so
	 * the saved position is restored without animation.
	 */
	public void refresh() {
		if(adapter != null){
			int currentPosition = viewPager.getCurrentItem();
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(currentPosition, false);
		}
	}
	
	private class SkinPreviewPagerAdapter extends FragmentStatePagerAdapter {

		public SkinPreviewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}
		
		@Override 
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Bitmap bitmap;
			// Positions 0 to 3 give back, left, front and right; any other falls back to front.
			// The checkbox is read here, so the overlay choice is fixed when the fragment is made.
			switch(position) {
			case 0:
				bitmap = skin.getFullBack(cbOverlay.isChecked());
				break;
			case 1:
				bitmap = skin.getFullLeft(cbOverlay.isChecked());
				break;
			case 2:
				bitmap = skin.getFullFront(cbOverlay.isChecked());
				break;
			case 3:
				bitmap = skin.getFullRight(cbOverlay.isChecked());
				break;
			default:
				bitmap = skin.getFullFront(cbOverlay.isChecked());
				break;
			}
			SkinPreviewFragment fragment = new SkinPreviewFragment();
			fragment.bitmap = bitmap;
			return fragment;
		}
	}
	
	public static class SkinPreviewFragment extends Fragment {
		private Bitmap bitmap;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 17.0f));
			ViewTreeObserver vto = iv.getViewTreeObserver();
			// The ImageView has no size until laid out, so scaling waits for the first global
			// layout and then removes the listener so it runs once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Scale the bitmap to fit once the view has its size
					iv.post(new Runnable() {
						@Override
						public void run() {
							int maxWidth = iv.getWidth();
							int maxHeight = iv.getHeight();
							// Zero sizes would divide by zero or make an empty bitmap. Example: a
							// 400x300 view and a 64x128 bitmap give ratio min(6.25, 2.34375) =
							// 2.34375, so the result is 150x300.
							if(bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && maxWidth > 0 && maxHeight > 0) {
								float ratio = Math.min((float)maxWidth / bitmap.getWidth(), (float)maxHeight / bitmap.getHeight());
								if(ratio < 0) return;
								// With filtering off, enlargement samples nearest pixels and keeps
								// edges sharp.
								Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), false);
								iv.setImageBitmap(scaledBmp);
							}
						}
					});
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else
					{
						iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER);
            layout.addView(iv);
			
			return layout;
		}
	}
}
