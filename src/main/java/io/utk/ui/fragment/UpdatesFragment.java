/*
 * Gives BaseFragment a view inflated from the navigation drawer layout, with action bar color 0
 * and no title or subtitle.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.texturepack.R;

public class UpdatesFragment extends BaseFragment {
    @Override
    public int actionBarColor() {
        return 0;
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
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned as inflated, with nothing bound to it.
        return inflater.inflate(R.layout.layout_navigation_drawer, container, false);
    }
}
