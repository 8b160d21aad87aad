/*
 * Shows the locally stored content of one kind (maps, mods, servers, skins or texture packs) as a
 * list and acts on taps. The kind is a number given to newInstance, kept in the saved state, and
 * read by refreshList to pick which ContentUtil getter fills contentList. refreshList runs when
 * the view is created and again on every resume, so the list reflects files added or removed while
 * the fragment was hidden. Taps go to a per-kind handler that opens the item. Only maps have a
 * long-press menu, whose delete action calls refreshList again.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.content.model.local.LocalContent;
import io.utk.content.model.local.LocalMap;
import io.utk.content.model.local.LocalMod;
import io.utk.content.model.local.LocalServer;
import io.utk.content.model.local.LocalSkin;
import io.utk.content.model.local.LocalTexturePack;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class LocalContentFragment extends Fragment {

    /**
     * The activity this instance was created in (set in onCreate).
     */
    private UTKActivity utkActivity;

    /**
     * Kind of content to list: 1 maps, 2 mods, 4 servers, 5 skins, 6 texture packs; any other
     * value leaves the list empty.
     */
    private int contentType;
    private ListView listView;

    /**
     * Shared by refreshList, both click listeners and the adapter, so a list position maps
     * straight to the item shown in that row.
     */
    private ArrayList<? extends LocalContent> contentList;

    /**
     * The type is set on the field rather than in arguments, so onCreate must restore it from the
     * saved state after the system recreates the fragment.
     */
    public static LocalContentFragment newInstance(int contentType) {

        LocalContentFragment fragment = new LocalContentFragment();
        fragment.contentType = contentType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for the open() calls and fragment switches in the click handlers, which need the
        // app's own activity type.
        utkActivity = (UTKActivity) getActivity();

        // A fragment recreated by the system is built through its no-argument constructor, which
        // leaves contentType at 0, so the value saved in onSaveInstanceState is read back here;
        // the key must match the one written there.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("AddContentTabs:ContentType"))
                contentType = savedInstanceState.getInt("AddContentTabs:ContentType");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Builds the list once the view exists; onResume will call refreshList again right after,
        // so on first display the list is built twice.
        refreshList();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads, so a recreated fragment keeps showing the same kind.
        outState.putInt("AddContentTabs:ContentType", contentType);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Reloads contentList for the current kind and installs a fresh adapter and fresh click
     * listeners on each call. Clearing in place also empties the list the current adapter still
     * holds, because LocalContentAdapter keeps a reference to it rather than a copy.
     */
    private void refreshList() {

        if (contentList != null && !contentList.isEmpty()) {
            contentList.clear();
        } else {
            contentList = new ArrayList<>();
        }

        try {
            // Each getter returns an array, which is wrapped in a new ArrayList so the list can be
            // cleared on the next refresh; for an unknown kind the empty list from above is kept.
            switch (contentType) {
                case 1:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMaps()));
                    break;
                case 2:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMods()));
                    break;
                case 4:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getServers()));
                    break;
                case 5:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getSkins()));
                    break;
                case 6:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getTexturePacks()));
                    break;
                default:
                    break;
            }
        } catch (NullPointerException npe) {
            // Returning here leaves the previous adapter on the list view, told that the list it
            // shows was cleared.
            if (listView.getAdapter() != null) ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            return;
        }

        // The new adapter gets the newly built list. With Constants.ENABLE_ANIMATIONS the
        // animation wrapper is installed instead, and it has to be linked to the list view first.
        LocalContentAdapter adapter = new LocalContentAdapter(getActivity(), contentList);
        SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
        animatedAdapter.setAbsListView(listView);
        listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
        listView.setDrawSelectorOnTop(true);
        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Branches on the item's own content type, not the fragment's, and casts to the
                // matching local model class.
                LocalContent content = contentList.get(position);

                switch (content.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) content, false);
                        break;
                    case 2:
                        handleModClick((LocalMod) content, false);
                        break;
                    case 4:
                        handleServerClick((LocalServer) content, false);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) content, false);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) content, false);
                        break;
                    default:
                        break;
                }

            }
        });

        // Returns true below so the long press is consumed and the plain item click does not fire
        // as well.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                LocalContent content = contentList.get(position);

                switch (content.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) content, true);
                        break;
                    case 2:
                        handleModClick((LocalMod) content, true);
                        break;
                    case 4:
                        handleServerClick((LocalServer) content, true);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) content, true);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) content, true);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

    }

    /**
     * A plain click opens the map. A long press shows a menu whose title is the map folder's total
     * size on disk, with Play, Edit and Delete always present and View and Share only when
     * getMap() is non-null.
     */
    private void handleMapClick(final LocalMap map, boolean longClick) {
        if (longClick) {
            ArrayList<String> items = new ArrayList<>();
            items.add("Play");
            items.add("Edit");
            items.add("Delete from Device");

            if (map.getMap() != null) {
                items.add("View");
                items.add("Share");
            }

            // The size is summed over the whole folder on each long press, so very large maps take
            // longer before the menu appears.
            long directorySize = Helper.getDirectorySizeRecursive(map.getFile());
            String niceDirectorySize = NumberUtils.getHumanReadableByteCount(directorySize, true);

            new AlertDialog.Builder(getActivity())
                    .setTitle(niceDirectorySize)
                    .setCancelable(true)
                    .setAdapter(new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_list_item_1, items),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index in items: 0 Play, 1 Edit, 2 Delete, 3
                                    // View, 4 Share. Indices 3 and 4 exist only when getMap() is
                                    // non-null.
                                    switch (which) {
                                        case 0:
                                            if (AppUtils.isMinecraftInstalled(getActivity()))
                                                AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                                            else Toast.makeText(getActivity(), "Minecraft PE not installed",
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                        case 2:
                                            String mapName;
                                            // Uses the name from the wrapped map when there is
                                            // one, otherwise the local entry's name.
                                            if (map.getMap() == null) {
                                                mapName = map.getName();
                                            } else {
                                                mapName = map.getMap().getName();
                                            }
                                            // Copied into a final local so the anonymous listener
                                            // below can read it.
                                            final String name = mapName;
                                            new CustomDialog.Builder(getActivity())
                                                    .setTitle("Delete Map")
                                                    .setContent("Are you sure to delete " + mapName + "?")
                                                    .setPositiveText("Delete")
                                                    .setPositiveColor(getResources().getColor(R.color.holo_red_light))
                                                    .setNegativeText("Cancel")
                                                    .setClickListener(new CustomDialog.ClickListener() {
                                                        @Override
                                                        public void onConfirmClick(CustomDialog dialog) {
                                                            // Deletes the map folder with everything in it and
                                                            // reports success or failure. refreshList runs in
                                                            // both cases so the list matches what is left on
                                                            // disk.
                                                            if (Helper.deleteRecursive(map.getFile())) {
                                                                Toast.makeText(getActivity(), "Deleted", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(getActivity(), "Failed to delete " + name, Toast.LENGTH_LONG).show();
                                                            }
                                                            refreshList();
                                                        }

                                                        @Override
                                                        public void onCancelClick(CustomDialog dialog) {

                                                        }
                                                    })
                                                    .build()
                                                    .show();
                                            break;
                                        case 3:
                                            map.open(utkActivity);
                                            break;
                                        case 4:
                                            // Repeats the null check even though Share is only
                                            // listed when getMap() is non-null.
                                            if (map.getMap() != null) {
                                                utkActivity.switchFragments(ShareContentFragment.newInstance(map.getMap()));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                    )
                    .show()
                    .setCanceledOnTouchOutside(true);
        } else {
            map.open(utkActivity);
        }
    }

    /**
     * The other kinds have no long-press menu, so a long press on them does nothing except consume
     * the event.
     */
    private void handleModClick(LocalMod mod, boolean longClick) {
        if (!longClick) {
            mod.open(utkActivity);
        }
    }

    private void handleServerClick(LocalServer server, boolean longClick) {
        if (!longClick) {
            server.open(utkActivity);
        }
    }

    private void handleSkinClick(LocalSkin skin, boolean longClick) {
        if (!longClick) {
            skin.open(utkActivity);
        }
    }

    private void handleTexturePackClick(LocalTexturePack texturePack, boolean longClick) {
        if (!longClick) {
            texturePack.open(utkActivity);
        }
    }

    /**
     * Adapter that draws each item as a single text row showing its name.
     */
    private class LocalContentAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<? extends LocalContent> contentList;
        private LayoutInflater inflater = null;

        public LocalContentAdapter(Context context, ArrayList<? extends LocalContent> contentList) {
            this.context = context;
            this.contentList = contentList;

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public LocalContent getItem(int position) {
            return contentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since the items have no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final LocalContent content = contentList.get(position);

            // Inflates a new row only when ListView has no recycled one to hand in. Text size and
            // name are set on every call, because a recycled row still holds the previous item's
            // values.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView tvName = (TextView) convertView.findViewById(android.R.id.text1);
            tvName.setTextSize(18);
            tvName.setText(content.getName());

            return convertView;
        }
    }

}
