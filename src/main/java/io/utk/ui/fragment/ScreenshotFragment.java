/*
 * Shows one screenshot across the whole screen inside a centered LinearLayout and loads it with
 * Picasso once the ImageView has been laid out. newInstance sets the URL and scale type directly
 * on the fields. onSaveInstanceState writes them to the bundle and onCreate reads them back, so a
 * recreated fragment shows the same image. The image size comes from the screen width and the
 * view's measured height. A long press hands the URL to any app that handles ACTION_VIEW.
 */
package io.utk.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;

public final class ScreenshotFragment extends Fragment {

    /* Data */
    private String screenshotUrl;           // URL of screenshot
    private int scaleType;                  // Type of screenshot scaling (1 = center-crop, 2 = center-inside)

    public static ScreenshotFragment newInstance(String url, int scaleType) {
        ScreenshotFragment sf = new ScreenshotFragment();
        sf.screenshotUrl = url;
        sf.scaleType = scaleType;
        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Both keys must be present. If either is missing, the fields keep whatever values
            // they already hold.
            if (savedInstanceState.containsKey("ScreenshotFragment:ScreenshotUrl")
                    && savedInstanceState.containsKey("ScreenshotFragment:ScaleType")) {
                screenshotUrl = savedInstanceState.getString("ScreenshotFragment:ScreenshotUrl");
                scaleType = savedInstanceState.getInt("ScreenshotFragment:ScaleType");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen size in pixels is read up front so the layout listener below can size the
        // request from it and fall back to it.
        final DisplayMetrics displayMetrics = new DisplayMetrics();                                 // DisplayMetrics
        final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); // WindowManager
        wm.getDefaultDisplay().getMetrics(displayMetrics);                                          // Get display metrics from the default display
        final int screenHeight = displayMetrics.heightPixels;                                       // Screen height in pixels
        final int screenWidth = displayMetrics.widthPixels;                                         // Screen width in pixels

        final ImageView iv = new ImageView(getActivity());
        iv.setId(View.NO_ID);
        // Any scaleType other than 1, including 0, shows CENTER_INSIDE here. The Picasso request
        // below applies a crop mode only for 1 or 2.
        iv.setScaleType(scaleType == 1 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17));
        iv.setContentDescription("Content Screenshot");
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(screenshotUrl));
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No browser found to open screenshot", Toast.LENGTH_LONG).show();
                }

                // Returning true consumes the long press, even when no app could open the URL.
                return true;
            }
        });

        // Observe layout events
        ViewTreeObserver obs = iv.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The view has been laid out, load the image into it
                if (getActivity() != null && isAdded() && !isRemoving() && !isDetached()) {
                    // Scaling height. Use iv's height if it is > 0, else
                    // screenHeight
                    final int scalingHeight = iv.getHeight() <= 0 ? screenHeight : iv.getHeight();
                    // The requested width is screenWidth divided by the host's imageQuality, using
                    // integer division, so 1080 pixels with a quality of 2 asks for a 540-pixel
                    // image. The decode is still resized to the full screen width and the measured
                    // height, or to the screen height while the view has no height yet. The cast
                    // requires the host activity to be a UTKActivity.
                    RequestCreator builder = Picasso.with(getActivity())
                            .load(Helper.getCroppedScreenieUrl(screenshotUrl, (screenWidth / ((UTKActivity) getActivity()).imageQuality), 0))
                            .placeholder(R.drawable.utk_img_placeholder_small)
                            .resize(screenWidth, scalingHeight);

                    if (scaleType == 1)
                        builder.centerCrop();
                    else if (scaleType == 2)
                        builder.centerInside();

                    builder.into(iv);
                    // Removing the listener after the first load stops later layout passes from
                    // starting the request again.
                    iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(iv);

        return layout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys onCreate looks for, so renaming one here breaks restoring.
        outState.putString("ScreenshotFragment:ScreenshotUrl", screenshotUrl);
        outState.putInt("ScreenshotFragment:ScaleType", scaleType);
    }
}
