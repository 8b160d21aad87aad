/*
 * Shows a feedback dialog with a snapshot of the current screen above a message box. The snapshot
 * is copied from the activity's root view drawing cache each time the view is created, and the
 * copy is recycled on detach. The submit button dismisses the dialog.
 */
package io.utk.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import io.utk.creator.texturepack.R;

/**
 * This Fragment is used to show a DialogFragment to get feedback from the user
 */
public class FeedBackDialogFragment extends DialogFragment {

    /**
     * Kept as a field so onDetach can recycle the copied snapshot.
     */
    private Bitmap bitmapScreenshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Send Feedback");
        final View rootView = inflater.inflate(R.layout.layout_feedback, container, false);
        ImageView ivScreenshot = (ImageView) rootView.findViewById(R.id.layout_feedback_screenshot);
        EditText editTextMessage = (EditText) rootView.findViewById(R.id.layout_feedback_message);
        Button btnSubmit = (Button) rootView.findViewById(R.id.layout_feedback_submit);

        // Turns the drawing cache on, copies it into a mutable ARGB_8888 bitmap, then turns it off
        // and destroys it. The copy is needed because destroying the cache releases the cache's
        // own bitmap.
        View lastScreen = getActivity().getWindow().getDecorView().getRootView();
        lastScreen.setDrawingCacheEnabled(true);
        lastScreen.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        bitmapScreenshot = lastScreen.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        lastScreen.setDrawingCacheEnabled(false);
        lastScreen.destroyDrawingCache();

        ivScreenshot.setImageBitmap(bitmapScreenshot);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackDialogFragment.this.dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        // Frees the snapshot's pixel memory when the dialog fragment leaves its activity.
        bitmapScreenshot.recycle();
        super.onDetach();
    }
}
