/*
 * Shows the parts of one armor in a grid and opens a six-face pixel editor for the part the user
 * taps. The armor is passed in through newInstance, and load() runs on every resume. The first
 * call attaches an adapter and click listener to the grid created in init(). Later calls only ask
 * the attached adapter to refresh. The configuration-change handler reuses the same grid to
 * re-apply the layout.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorPartListAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.ui.fragment.PixelEditorFragment;

public class ArmorFragment extends BaseFragment {

    private Armor armor;

    private GridView gridView;

    public static ArmorFragment newInstance(Armor armor) {
        final ArmorFragment fragment = new ArmorFragment();
        // The armor is kept only in this field and not in a Bundle, so a fragment the system
        // recreates with its no-arg constructor has a null armor. actionBarTitle and load both
        // handle that null.
        fragment.armor = armor;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_TEXTUREPACKS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return armor == null ? "Armor" : armor.getName();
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
        View rootView = inflater.inflate(R.layout.layout_list, container, false);

        gridView = (GridView) rootView.findViewById(R.id.gridView);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContentListFragment.fixLayout(this, gridView);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void load() {
        // With no armor or a fragment that is not living, the grid is left as it is and nothing is
        // loaded.
        if (!isLiving() || armor == null) {
            return;
        }

        ContentListFragment.fixLayout(this, gridView);

        // A new adapter is built on every call, but it is attached only on the first one. On later
        // calls it is discarded and the already attached adapter is notified instead.
        final ArmorPartListAdapter adapter = new ArmorPartListAdapter(
                getActivity(),
                armor.getParts());

        //Apply animations to adapter
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(gridView);

        if (gridView.getAdapter() == null) {
            gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);
            gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
            gridView.setDrawSelectorOnTop(true);
            gridView.setVisibility(View.VISIBLE);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This is the adapter captured on the first load, which is the one the grid
                    // was given.
                    final Armor.Part part = adapter.getItem(position);

                    // The bitmaps and titles are parallel arrays: index 0 pairs the top face with
                    // "Top", index 5 pairs the left face with "Left". Both arrays must keep the
                    // same length and order.
                    final Bitmap[] bitmaps = new Bitmap[] {
                            part.getTop(),
                            part.getBottom(),
                            part.getFront(),
                            part.getBack(),
                            part.getRight(),
                            part.getLeft()
                    };

                    final String[] titles = new String[] {
                            "Top",
                            "Bottom",
                            "Front",
                            "Back",
                            "Right",
                            "Left"
                    };

                    utkActivity.switchFragments(PixelEditorFragment.newInstance(bitmaps, titles));
                }
            });
        } else {
            //Notify adapter
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

}
