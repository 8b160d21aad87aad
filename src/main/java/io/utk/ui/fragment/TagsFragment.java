/*
 * Shows the fixed list of tags for one content type and opens the browse screen for a tapped tag.
 * The type number picks both the string array of tag names in onCreateView and the text color of
 * each row in TagsAdapter. Types 1 to 6 have their own arrays and colors; any other number shows
 * the map tags and sets no row color. The type is kept only in a field set by newInstance, so
 * onSaveInstanceState writes it to the bundle and onCreate reads it back when the fragment is
 * recreated.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class TagsFragment extends Fragment {
    private int contentType;
    /**
     * Bundle key for contentType; onSaveInstanceState and onCreate must use the same key.
     */
    private String KEY_CONTENT_TYPE = "TagsFragment:ContentType";

    /**
     * Creates a new instance of this fragment.
     *
     * @param contentType The type of content that we're browsing.
     * @return the new TagsFragment instance.
     */
    public static TagsFragment newInstance(int contentType) {
        TagsFragment fragment = new TagsFragment();
        // Stored in a field, not in fragment arguments, so it survives recreation only through the
        // saved-state bundle.
        fragment.contentType = contentType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null and the value from newInstance is kept; the key
        // check stops a bundle without the key from resetting the type to 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT_TYPE))
            contentType = savedInstanceState.getInt(KEY_CONTENT_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_basic_list, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        String[] availableTags;
        // Types 1 through 6 map to maps, mods, seeds, servers, skins and texture packs; 0 or any
        // other value falls back to the map tags.
        switch (contentType) {
            case 1:
                availableTags = getResources().getStringArray(R.array.map_tags);
                break;
            case 2:
                availableTags = getResources().getStringArray(R.array.mod_tags);
                break;
            case 3:
                availableTags = getResources().getStringArray(R.array.seed_tags);
                break;
            case 4:
                availableTags = getResources().getStringArray(R.array.server_tags);
                break;
            case 5:
                availableTags = getResources().getStringArray(R.array.skin_tags);
                break;
            case 6:
                availableTags = getResources().getStringArray(R.array.texturepack_tags);
                break;
            default:
                availableTags = getResources().getStringArray(R.array.map_tags);
                break;
        }
        // Copied into an ArrayList because the adapter takes that type; row order, and so each
        // row's position, follows the string array.
        final ArrayList<String> tags = new ArrayList<>(Arrays.asList(availableTags));
        final TagsAdapter adapter = new TagsAdapter(getActivity(), tags);

        // The animation wrapper is built and attached to the list even when animations are off;
        // only the choice below decides which adapter the list shows.
        SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
        animatedAdapter.setAbsListView(listView);
        listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                UTKActivity activity = (UTKActivity) getActivity();
                // The tapped row's zero-based position becomes a one-based tag number, so the
                // first row opens tag 1 of this content type.
                activity.switchFragments(BrowseContentByTagFragment.newInstance(contentType, position + 1),
                        "BrowseContentByTagFragment|" + contentType + "|" + (position + 2), true);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT_TYPE, contentType);
    }

    /**
     * Our own custom BaseAdapter class that will handle the tag list.
     */
    private class TagsAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> tags;
        private LayoutInflater inflater = null;

        /**
         * Our BaseAdapter that will handle the tag list.
         *
         * @param context The current context this fragment is using.
         * @param tags    An ArrayList of the tags for the current content type.
         */
        public TagsAdapter(Context context, ArrayList<String> tags) {
            this.context = context;
            this.tags = tags;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A fragment's getResources() needs it attached to an activity, so rows are filled
            // only while it is added and not detaching or being removed; otherwise the given view
            // is returned unchanged.
            if (isAdded() && !isDetached() && !isRemoving()) {
                // Recycled rows are reused, and only a missing one is inflated from the platform's
                // one-line item layout.
                if (view == null) {
                    view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
                }
                TextView tvTag = (TextView) view.findViewById(android.R.id.text1);
                // There is no default branch: for a type outside 1 to 6, a recycled row keeps
                // whatever color it had before.
                switch (contentType) {
                    case 1:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_maps));
                        break;
                    case 2:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_mods));
                        break;
                    case 3:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_seeds));
                        break;
                    case 4:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_servers));
                        break;
                    case 5:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_skins));
                        break;
                    case 6:
                        tvTag.setTextColor(getResources().getColor(R.color.background_actionbar_texturepacks));
                        break;
                }
                // Size and text are set on every bind, so a recycled row never keeps another row's
                // values.
                tvTag.setTextSize(24);
                tvTag.setText(tags.get(position));
            }
            return view;
        }
    }
}
