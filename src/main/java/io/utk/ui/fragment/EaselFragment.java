/*
 * Puts an EaselView showing a given bitmap inside a fragment and forwards drawing-tool settings
 * and the back and forward calls to it. Each forwarder acts only when the fragment is added and
 * its view has been created. Otherwise the setters do nothing and the canGoBack and canGoForward
 * queries return false, so settings made before onCreateView are lost and must be applied again.
 */
package io.utk.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.widget.EaselView;

public class EaselFragment extends Fragment {

    /**
     * Set only through newInstance, held in a field rather than in arguments.
     */
    private Bitmap bitmap;
    private EaselView easelView;

    public static EaselFragment newInstance(Bitmap bitmap) {
        final EaselFragment fragment = new EaselFragment();
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A new view is built on each call with the stored bitmap; the listener and tool settings
        // from an earlier view are not carried over.
        easelView = new EaselView(getActivity(), null);
        easelView.setBitmap(bitmap);
        return easelView;
    }

    public void setListener(final EaselView.Listener listener){
        if (isAdded() && easelView != null) {
            easelView.setListener(listener);
        }
    }

    public void setErasing(final boolean erase) {
        if (isAdded() && easelView != null) {
            easelView.setErasing(erase);
        }
    }

    public void setColor(final int color) {
        if (isAdded() && easelView != null) {
            easelView.setColor(color);
        }
    }

    public void setDrawGrid(final boolean drawGrid) {
        if (isAdded() && easelView != null) {
            easelView.setDrawGrid(drawGrid);
        }
    }

    public void setDrawSinglePixel(final boolean singlePixel) {
        if (isAdded() && easelView != null) {
            easelView.setDrawSinglePixel(singlePixel);
        }
    }

    public void enableFillBucket(final boolean enable) {
        if (isAdded() && easelView != null) {
            easelView.enableFillBucket(enable);
        }
    }

    public void enableColorPicker(final boolean enable) {
        if (isAdded() && easelView != null) {
            easelView.enableColorPicker(enable);
        }
    }

    public boolean canGoBack() {
        if (isAdded() && easelView != null) {
            return easelView.canGoBack();
        } else {
            return false;
        }
    }

    public void goBack() {
        if (isAdded() && easelView != null) {
            easelView.goBack();
        }
    }

    public boolean canGoForward() {
        if (isAdded() && easelView != null) {
            return easelView.canGoForward();
        } else {
            return false;
        }
    }

    public void goForward() {
        if (isAdded() && easelView != null) {
            easelView.goForward();
        }
    }
}
