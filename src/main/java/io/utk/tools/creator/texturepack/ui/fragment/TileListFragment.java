/*
 * Shows the tiles of one Block or one Item in a grid and opens the pixel editor on the texture of
 * a tapped tile. Each factory sets only one of the two models. load runs on every resume: the
 * first call installs an adapter built from getTiles along with the click listener, and later
 * calls only tell the existing adapter to redraw.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.res.Configuration;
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
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.tools.creator.texturepack.ui.adapter.TileListAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.ui.fragment.PixelEditorFragment;

import java.util.ArrayList;

public class TileListFragment extends BaseFragment {

	/**
	 * If neither model is set, load does nothing and the title falls back to "Tiles".
	 */
	private Block block;
	private Item item;
	private GridView gridView;

	public static TileListFragment newInstance(Block block) {
		TileListFragment fragment = new TileListFragment();
		fragment.block = block;
		return fragment;
	}

	public static TileListFragment newInstance(Item item) {
		TileListFragment fragment = new TileListFragment();
		fragment.item = item;
		return fragment;
	}

	@Override
	public int actionBarColor() {
		return Constants.COLOR_TEXTUREPACKS;
	}

	@Override
	public CharSequence actionBarTitle() {
		// The block's name takes precedence over the item's, matching the order load uses to
		// choose tiles.
		return block != null ? block.getName() : (item != null ? item.getName() : "Tiles");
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
		if (!isLiving()) return;
		// Without a model there is nothing to list, so the grid keeps its current state.
		if (block == null && item == null) return;
		ContentListFragment.fixLayout(this, gridView);

		ArrayList<Tile> tiles;
		// When both are set, the block's tiles are shown.
		if (block != null) {
			tiles = block.getTiles();
		} else if (item != null) {
			tiles = item.getTiles();
		} else {
			return;
		}

		// A new adapter and wrapper are built on every load, but they are used only when the grid
		// has no adapter yet.
		final TileListAdapter adapter = new TileListAdapter(getActivity(), tiles);

		SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
		animatedAdapter.setAbsListView(gridView);

		// Only the first load installs the adapter, selector and click listener. Later loads
		// discard the new adapter and call notifyDataSetChanged on the installed one, which still
		// holds the tile list from the first load.
		if (gridView.getAdapter() == null) {
			gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
			gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
			gridView.setDrawSelectorOnTop(true);
			gridView.setVisibility(View.VISIBLE);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The listener uses the adapter from the first load, which is the one actually
					// installed in the grid.
					final Tile tile = adapter.getItem(position);
					utkActivity.switchFragments(
							PixelEditorFragment.newInstance(tile.getTexture(true))
					);
				}
			});
		} else {
			((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}
}
