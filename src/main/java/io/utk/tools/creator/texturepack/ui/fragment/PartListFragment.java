/*
 * Lists one category of a texture pack in a grid and opens the matching editor screen for the
 * entry the user taps. The category is chosen by listType, which also indexes LIST_TYPES_NAMES for
 * the title. On each resume, load() either refreshes the attached adapter or starts a background
 * task that reads the category from the pack behind a non-cancelable progress dialog. Each task's
 * onPostExecute passes a new adapter to loadListView. loadListView attaches the adapter and
 * installs a click listener that casts it back according to the same listType. Types 3, 5 and 6
 * start no task, so their grid gets no adapter.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Painting;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ArtListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.BlockListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ItemListAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.ui.fragment.PixelEditorFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PartListFragment extends BaseFragment {

    /**
     * listType indexes this array, so its order must match the switch cases in load and
     * loadListView: 0 Blocks, 1 Items, 2 Armor, 4 Art.
     */
    private static final String[] LIST_TYPES_NAMES = new String[] {
            "Blocks",
            "Items",
            "Armor",
            "Mobs",
            "Art",
            "GUI",
            "Various"
    };

    /**
     * A value outside 0 to 6 makes actionBarTitle throw ArrayIndexOutOfBoundsException.
     */
    private int listType;

    private GridView gridView;

    private CreateTexturePack texturePack;
    private ProgressDialog progressDialog;

    public static PartListFragment newInstance(CreateTexturePack texturePack, int listType) {
        final PartListFragment fragment = new PartListFragment();
        // Both values live only in fields, so a fragment the system recreates with its no-arg
        // constructor has a null pack and listType 0. In that case load() returns early.
        fragment.texturePack = texturePack;
        fragment.listType = listType;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_TEXTUREPACKS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return LIST_TYPES_NAMES[listType];
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return texturePack == null ? null : texturePack.getName();
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_list, container, false);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        // Every loader task shows this dialog in onPreExecute, so init() must have run before
        // load() starts a task.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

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
        // Until the pack reports it is loaded, this returns without showing anything. A later
        // resume calls load() again.
        if (!isLiving() || texturePack == null || !texturePack.isLoaded()) {
            return;
        }

        // Once an adapter is attached, later resumes only refresh it and never read the pack
        // again.
        if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
            //Notify adapter
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        } else {
            // For example, listType 2 starts LoadArmor. On success it hands an ArmorListAdapter to
            // loadListView. Types without a case fall to default and load nothing.
            switch (listType) {
                case 0:
                    new LoadBlocks().execute();
                    break;
                case 1:
                    new LoadItems().execute();
                    break;
                case 2:
                    new LoadArmor().execute();
                    break;
                case 4:
                    new LoadArt().execute();
                    break;
                default:
                    break;
            }
        }
    }

    private void loadListView(final BaseAdapter adapter) {
        // A task can finish after the fragment has been detached. In that case the result is
        // dropped instead of being bound to the grid.
        if (isAdded()) {
            ContentListFragment.fixLayout(this, gridView);

            //Apply animations to adapter
            final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
            animationAdapter.setAbsListView(gridView);

            // With animations enabled, the grid holds the wrapping adapter. The click listener
            // below still reads items from the raw adapter passed in.
            gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);
            gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
            gridView.setDrawSelectorOnTop(true);
            gridView.setFastScrollEnabled(true);
            gridView.setVisibility(View.VISIBLE);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each cast relies on listType matching the adapter that the corresponding
                    // task built. For example, listType 1 only ever receives an ItemListAdapter
                    // from LoadItems.
                    switch (listType) {
                        case 0:
                            final BlockListAdapter blockAdapter = (BlockListAdapter) adapter;
                            final Block block = blockAdapter.getItem(position);

                            // A block with several tiles (or none) opens a tile list, and a
                            // single tile opens directly in the editor.
                            if (block.getTiles().size() != 1) {
                                utkActivity.switchFragments(TileListFragment.newInstance(block));
                            } else {
                                utkActivity.switchFragments(PixelEditorFragment.newInstance(
                                        block.getTiles().get(0).getTexture(true)
                                ));
                            }
                            break;

                        case 1:
                            final ItemListAdapter itemAdapter = (ItemListAdapter) adapter;
                            final Item item = itemAdapter.getItem(position);

                            // Items follow the same rule as blocks. Zero tiles or two or more open
                            // the tile list, and exactly one opens its texture directly.
                            if (item.getTiles().size() != 1) {
                                utkActivity.switchFragments(TileListFragment.newInstance(item));
                            } else {
                                utkActivity.switchFragments(PixelEditorFragment.newInstance(
                                        item.getTiles().get(0).getTexture(true)
                                ));
                            }
                            break;

                        case 2:
                            final ArmorListAdapter armorAdapter = (ArmorListAdapter) adapter;
                            final Armor armor = armorAdapter.getItem(position);

                            // An armor has several parts, so it opens ArmorFragment to pick a part
                            // rather than opening the editor.
                            utkActivity.switchFragments(ArmorFragment.newInstance(armor));
                            break;

                        case 4:
                            final ArtListAdapter artAdapter = (ArtListAdapter) adapter;
                            final Painting art = artAdapter.getItem(position);

                            // A painting has a single texture, so it goes straight to the pixel
                            // editor.
                            utkActivity.switchFragments(PixelEditorFragment.newInstance(
                                    art.getTexture(true)
                            ));
                            break;
                    }
                }
            });
        }
    }

    /**
     * Every loader follows one pattern. It shows the dialog, reads the list off the UI thread, and
     * stores any IOException in a field. onPostExecute then closes the dialog and either builds
     * the adapter or shows an error alert.
     */
    private class LoadBlocks extends AsyncTask<String, String, List<Block>> {

        /**
         * Carries a failure from doInBackground to onPostExecute, which runs on the UI thread and
         * can show the alert.
         */
        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Blocks...");
            progressDialog.show();
        }

        @Override
        protected List<Block> doInBackground(String... params) {
            ArrayList<Block> blocks = null;
            try {
                blocks = texturePack.getBlocks(false);
            } catch (IOException ioex) {
                LogUtils.log(LoadBlocks.class, "Failed to load Blocks", ioex);
                exception = ioex;
            }
            return blocks;
        }

        @Override
        protected void onPostExecute(List<Block> blocks) {
            // The dialog is closed before either outcome, so a failed load does not leave it on
            // screen.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

            // A null list with no recorded exception also counts as a failure. The alert is then
            // shown with a null exception.
            if (exception == null && blocks != null) {
                loadListView(new BlockListAdapter(getActivity(), blocks));
            } else {
                Helper.showErrorAlert(getActivity(), "Failed to load Blocks.", exception, true);
            }
        }

    }

    /**
     * Loads items the same way LoadBlocks loads blocks. On success it builds an ItemListAdapter.
     */
    private class LoadItems extends AsyncTask<String, String, List<Item>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Items...");
            progressDialog.show();
        }

        @Override
        protected List<Item> doInBackground(String... params) {
            ArrayList<Item> items = null;
            try {
                items = texturePack.getItems(false);
            } catch (IOException ioex) {
                LogUtils.log(LoadItems.class, "Failed to load Items", ioex);
                exception = ioex;
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

            if (exception == null && items != null) {
                loadListView(new ItemListAdapter(getActivity(), items));
            } else {
                Helper.showErrorAlert(getActivity(), "Failed to load Items.", exception, true);
            }
        }

    }

    /**
     * Loads armors the same way. On success it builds an ArmorListAdapter, whose entries open
     * ArmorFragment.
     */
    private class LoadArmor extends AsyncTask<String, String, List<Armor>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Armors...");
            progressDialog.show();
        }

        @Override
        protected List<Armor> doInBackground(String... params) {
            ArrayList<Armor> armors = null;
            try {
                armors = texturePack.getArmors(false);
            } catch (IOException ioex) {
                LogUtils.log(LoadArmor.class, "Failed to load Armors", ioex);
                exception = ioex;
            }
            return armors;
        }

        @Override
        protected void onPostExecute(List<Armor> armors) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

            if (exception == null && armors != null) {
                loadListView(new ArmorListAdapter(getActivity(), armors));
            } else {
                Helper.showErrorAlert(getActivity(), "Failed to load Armors.", exception, true);
            }
        }

    }

    /**
     * Loads paintings the same way. On success it builds an ArtListAdapter for listType 4.
     */
    private class LoadArt extends AsyncTask<String, String, List<Painting>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Paintings...");
            progressDialog.show();
        }

        @Override
        protected List<Painting> doInBackground(String... params) {
            ArrayList<Painting> art = null;
            try {
                art = texturePack.getPaintings(false);
            } catch (IOException ioex) {
                LogUtils.log(LoadArt.class, "Failed to load Paintings", ioex);
                exception = ioex;
            }
            return art;
        }

        @Override
        protected void onPostExecute(List<Painting> art) {
            // This matches the other loaders: the dialog is dismissed first, then the result or
            // error is handled.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

            if (exception == null && art != null) {
                loadListView(new ArtListAdapter(getActivity(), art));
            } else {
                Helper.showErrorAlert(getActivity(), "Failed to load Paintings.", exception, true);
            }
        }

    }


}
