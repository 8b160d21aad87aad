/*
 * Inflates the fragment_slide_up layout as this fragment's whole view, with no state or logic of
 * its own.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.texturepack.R;

public class SlideUpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slide_up, container, false);
    }

}
