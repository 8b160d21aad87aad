/*
 * Lets the user pick one saved skin image from the skin directory and hands it back to the caller
 * as a content URI. onCreate only inflates the grid; onStart does the real work each time the
 * activity becomes visible, listing the files newest first and then either refreshing the existing
 * adapter or building a new one with its click handler. Picking a file sets RESULT_OK with the URI
 * as the intent data and finishes. A missing or empty directory, or a file that yields no URI,
 * sets RESULT_CANCELED and finishes instead.
 */
package io.utk.tools.creator.skin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class SkinPickerActivity extends Activity {

    /**
     * The grid keeps its adapter across onStart calls, so returning to the activity refreshes the
     * list instead of rebuilding it.
     */
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);
        gridView = (GridView) findViewById(R.id.gridView);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // listFiles() can return null for an unreadable directory, so the null check has to come
        // before the length check; any failing condition cancels and closes the picker.
        if (ContentUtil.SKIN_DIRECTORY.exists() && ContentUtil.SKIN_DIRECTORY.isDirectory() && ContentUtil.SKIN_DIRECTORY.listFiles() != null && ContentUtil.SKIN_DIRECTORY.listFiles().length > 0) {
            final File[] skins;

            skins = ContentUtil.SKIN_DIRECTORY.listFiles();
            // The arguments are swapped (f2 before f1), so the most recently modified file sorts
            // first; for example, times 100 and 200 put the 200 file at index 0.
            Arrays.sort(skins, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Helper.compare(f2.lastModified(), f1.lastModified());
                }
            });

            ContentListFragment.fixLayout(this, gridView);

            // On a later onStart the grid already has an adapter, possibly wrapped in the
            // animation decorator, so the inner SkinCreatorAdapter is unwrapped and given the
            // fresh list; any other adapter type leaves the grid untouched.
            if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
                SkinCreatorAdapter adapter;

                if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                    adapter = (SkinCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
                } else if (gridView.getAdapter() instanceof SkinCreatorAdapter) {
                    adapter = (SkinCreatorAdapter) gridView.getAdapter();
                } else {
                    return;
                }

                adapter.update(Arrays.asList(skins));
            } else {
                final SkinCreatorAdapter adapter = new SkinCreatorAdapter(this, Arrays.asList(skins));
                SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
                animatedAdapter.setAbsListView(gridView);
                // The decorator is always built but is only installed when animations are enabled;
                // the click listener captures the plain adapter either way, so getItem resolves
                // positions the same in both cases.
                gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
                gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
                gridView.setDrawSelectorOnTop(true);
                gridView.setFastScrollEnabled(true);
                gridView.setVisibility(View.VISIBLE);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        File skinFile = adapter.getItem(position);
                        Uri skinUri = Helper.getImageContentUri(SkinPickerActivity.this, skinFile);
                        // A null URI means the file could not be resolved to a content URI, so the
                        // caller gets RESULT_CANCELED rather than a result without data.
                        if (skinUri == null) {
                            LogUtils.log(SkinPickerActivity.class, "Skin file does not exist, how does this happen?! (path: " + skinFile.getAbsolutePath() + ")");
                            Toast.makeText(SkinPickerActivity.this, "Selected Skin (" + skinFile.getAbsolutePath() + ") doesn't exist.", Toast.LENGTH_LONG).show();
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            LogUtils.log(SkinPickerActivity.class, "Picked skin: " + skinFile.getAbsolutePath() + ", uri: " + skinUri.toString());
                            Intent result = new Intent().setData(skinUri);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(this, "No Skins downloaded/created.", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself, so the grid's column
        // layout has to be refit here after a rotation or resize.
        ContentListFragment.fixLayout(this, gridView);
    }
}
