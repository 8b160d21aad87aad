package io.utk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.texturepack.R;
import io.utk.ui.adapter.VersionsAdapter;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every uploaded version of one content item, ordered by Version.VersionComparator.
 */
public class VersionsListFragment extends BaseFragment {
    private List<Version> versionList;
    /**
     * Must be non-null for load() and actionBarSubTitle(). Only actionBarColor() checks it for
     * null.
     */
    private Content content;
    private ListView listView;
    private VersionsAdapter adapter;

    /**
     * Creates a new instance of this fragment.
     *
     * @param content The Content object.
     * @return The VersionsListFragment object.
     */
    public static VersionsListFragment newInstance(Content content) {
        VersionsListFragment fragment = new VersionsListFragment();
        fragment.content = content;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        // Without content, the action bar uses the main app color.
        return content == null ? Constants.COLOR_MAIN : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Versions";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content.getName();
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        versionList = new ArrayList<Version>();
        listView = (ListView) rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void load() {
        // Each load fetches the whole version list again.
        showProgress(true);

        // Load the versions of this content asynchronously.
        Ion.with(getActivity()).load(String.format(API.URL_CONTENT_VERSIONS, content.getContentType(), content.getId())).asString().setCallback(new FutureCallback<String>() {
            // This method will be called when the request has completed (or
            // failed!)
            @Override
            public void onCompleted(Exception e, String result) {
                // Drops the response if the fragment is no longer alive.
                if (isLiving()) {
                    // Check for connection errors.
                    if (e == null && !TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                // Cleared so that a repeated load replaces the versions instead of
                                // appending to them.
                                if (versionList != null && versionList.size() > 0) {
                                    versionList.clear();
                                }

                                // Create an array for our JSON object from
                                // result.
                                JSONArray versionsArray = json.getJSONArray("versions");

                                // Loop through the array and store the versions.
                                for (int i = 0; i < versionsArray.length(); i++) {
                                    // Get the JSONObject from our JSONArray.
                                    final JSONObject versionJson = versionsArray.getJSONObject(i);

                                    // A missing field throws JSONException and shows an error,
                                    // while any versions parsed before it remain in versionList.
                                    versionList.add(new Version(content, versionJson.getLong("versionId"), versionJson.getLong("versionCode"), versionJson.getString("versionName"), versionJson.getString("md5"), versionJson.getString("changelog"), versionJson.getInt("size"), NumberUtils.getMillisecondsFromTimestamp(versionJson.getString("uploaded"))));
                                    // Sorted after every add, so versionList is in comparator
                                    // order after each step.
                                    Collections.sort(versionList, new Version.VersionComparator());
                                }

                                // Set up the list.
                                setUpList();
                            } else {
                                // A non-success response shows the empty state, not an error.
                                showEmpty(true);
                            }
                        } catch (JSONException jsonex) {
                            LogUtils.log(VersionsListFragment.class, "Failed to get versions list.", jsonex);
                            showError(true, jsonex.getLocalizedMessage());
                        }
                    } else {
                        // Show an error with information about the error.
                        LogUtils.log(VersionsListFragment.class, "Failed to get versions list.", e);
                        showError(true, e != null ? e.getMessage() : "No Error Message.");
                    }
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every menu item before the base class runs. Only what super adds can remain.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the list of versions.
     */
    private void setUpList() {
        if (isLiving()) {
            if (versionList.size() == 0) {
                showEmpty(true);
            } else {
                showMain(true);

                // A new adapter is built only when none is bound, or when the bound one is neither
                // a VersionsAdapter nor wraps one. Any other bound adapter must be the animation
                // wrapper (a BaseAdapterDecorator), or the cast throws.
                if (listView.getAdapter() == null || adapter == null || !(listView.getAdapter() instanceof VersionsAdapter) && !(((BaseAdapterDecorator) listView.getAdapter()).getDecoratedBaseAdapter() instanceof VersionsAdapter)) {
                    // The adapter holds versionList itself, so load() clearing and refilling that
                    // list changes its data in place.
                    adapter = new VersionsAdapter(getActivity(), content, versionList);

                    SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
                    animatedAdapter.setAbsListView(listView);
                    listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
                } else {
                    // The bound adapter shows versionList, which load() has just refilled.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
