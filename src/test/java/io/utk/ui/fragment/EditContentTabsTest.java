/*
 * Tests the edit screens for a user's own content, all reached by long-pressing an item in the
 * browse grid and choosing Edit. One test renames a server and replaces its banner and
 * screenshots, then checks that a different user is refused. The other uploads a new 1.1.0 version
 * for each file-based type and checks local and server validation along the way. The view-tree
 * searches grid and withText, the child-page lookup page, and item, which reads from the API, do
 * the finding and checking. Form helpers shared with AddContentTabsTest do the uploads and answer
 * the pickers.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;

import static io.utk.ui.fragment.AddContentTabsTest.TYPES;
import static io.utk.ui.fragment.AddContentTabsTest.answer;
import static io.utk.ui.fragment.AddContentTabsTest.choose;
import static io.utk.ui.fragment.AddContentTabsTest.dialogText;
import static io.utk.ui.fragment.AddContentTabsTest.find;
import static io.utk.ui.fragment.AddContentTabsTest.png;
import static io.utk.ui.fragment.AddContentTabsTest.storage;
import static io.utk.ui.fragment.AddContentTabsTest.text;
import static io.utk.ui.fragment.AddContentTabsTest.uploadFromForm;
import static io.utk.ui.fragment.AddContentTabsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditContentTabsTest extends AppTestCase {

    /**
     * Depth-first search for a GridView whose adapter holds an item with exactly this name; a grid
     * without an adapter is passed over, and null means none is found yet.
     */
    static GridView grid(View view, String name) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null) {
            for (int i = 0; i < ((GridView) view).getAdapter().getCount(); i++) {
                if (((Content) ((GridView) view).getAdapter().getItem(i)).getName().equals(name)) return (GridView) view;
            }
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Long-presses the item in its type's Top New grid, chooses Edit and returns the item. */
    static Content editFromGrid(final UTKActivity activity, int type, final String name) throws Exception {
        // Opens browse for the type and moves the pager to page index 3, where a fresh upload is
        // listed.
        activity.switchFragments(BrowseContentFragment.newInstance(type));
        idle();
        ((ViewPager) top(activity).getView().findViewById(R.id.pager)).setCurrentItem(3);
        // Grids load asynchronously, so this waits until some grid holds the named item.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid(top(activity).getView(), name) != null;
            }
        });
        GridView grid = grid(top(activity).getView(), name);
        // The position is found by scanning the adapter; the wait above ensures the name is
        // present, so the loop stops before running past the end.
        int position = 0;
        while (!((Content) grid.getAdapter().getItem(position)).getName().equals(name)) position++;
        // Calls the long-click listener directly with a null view and the position as both
        // position and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        idle();
        choose("Edit");
        assertTrue(top(activity) instanceof EditContentTabs);
        // Returns the adapter item so tests can reopen EditContentTabs for it with newInstance.
        return (Content) grid.getAdapter().getItem(position);
    }

    /**
     * Returns the view of the first child fragment of the top fragment that is an instance of
     * type; getFragments can be null before any child is added, which is why it waits first.
     */
    static View page(final UTKActivity activity, Class<? extends Fragment> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity).getChildFragmentManager().getFragments() != null;
            }
        });
        for (Fragment f : top(activity).getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Keeps checking the latest toast instead of asserting once, because saves finish
     * asynchronously.
     */
    static void toast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Depth-first search for a TextView whose whole text equals text, used to find dialog buttons
     * by their label.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static JSONObject item(int type, long id) throws Exception {
        // Reads the item from the nocache path, using TYPES to map the type number to its path
        // segment and response key.
        return call("http://api.portal.example/nocache/" + TYPES[type] + "/" + id).getJSONArray(TYPES[type]).getJSONObject(0);
    }

    @Test
    public void theCreatorEditsNameBannerAndScreenshotsOthersAreRefused() throws Exception {
        register("edit_user", "edit-password");
        signIn("edit_user", "edit-password");
        final UTKActivity activity = startMain();
        // Uploads a server through the add form, then opens its edit screen from the grid.
        long id = uploadFromForm(activity, 4, "edit_test server");
        Content server = editFromGrid(activity, 4, "edit_test server");

        page(activity, EditContentFragment.class).findViewById(R.id.layout_edit_content_name).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, FloatLabeledEditText.class).setText("edit_test renamed");
        withText(dialog, "Save").performClick();
        toast("Updated name");
        assertEquals("edit_test renamed", item(4, id).getString("name"));
        // A successful rename leaves the edit screen for the browse list.
        assertTrue(top(activity) instanceof BrowseContentFragment);

        // Writes a 500 by 250 PNG for the banner picker to return.
        png(storage("new_banner.png"), 500, 250);
        // Each save leaves the edit screen, so it is reopened for every change.
        activity.switchFragments(EditContentTabs.newInstance(server, activity.currentUser));
        idle();
        page(activity, EditContentFragment.class).findViewById(R.id.layout_edit_content_choose_server_banner).performClick();
        answer(activity, "luminous.ACTION_PICK", new Intent().putExtra("single_path", storage("new_banner.png").getPath()));
        toast("Updated banner");

        activity.switchFragments(EditContentTabs.newInstance(server, activity.currentUser));
        idle();
        page(activity, EditContentFragment.class).findViewById(R.id.layout_edit_content_screenshot).performClick();
        // The multiple picker returns three paths in all_path, and the item then reports exactly
        // three screenshots.
        answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path", new String[]{
                png(storage("new1.png"), 400, 200), png(storage("new2.png"), 400, 200), png(storage("new3.png"), 400, 200)}));
        toast("Updated Screenshots");
        assertEquals(3, item(4, id).getJSONArray("screenshots").length());

        // A user whose uid differs from the creator's by one gets a toast and is sent back to the
        // browse list.
        activity.switchFragments(EditContentTabs.newInstance(server, new LoggedInUser(server.getCreatorUid() + 1, "someone", "token", null, 1)));
        idle();
        assertEquals("You don't have the privileges to edit this Content.", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof BrowseContentFragment);
    }

    static void backToTheList(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity) instanceof BrowseContentFragment;
            }
        });
    }

    /**
     * For types 1, 2, 5 and 6 this uploads an item, opens its update page and submits version
     * 1.1.0 with a new file, expecting two versions afterwards.
     */
    @Test
    public void eachFileTypeGetsANewVersion() throws Exception {
        register("version_user", "version-password");
        signIn("version_user", "version-password");
        final UTKActivity activity = startMain();
        for (int type : new int[]{1, 2, 5, 6}) {
            String name = "version_test " + TYPES[type];
            long id = uploadFromForm(activity, type, name);
            editFromGrid(activity, type, name);
            final View view = page(activity, UpdateContentFragment.class);
            ((EditText) view.findViewById(R.id.layout_update_content_version_1)).setText("1");
            ((EditText) view.findViewById(R.id.layout_update_content_version_2)).setText("1");
            ((EditText) view.findViewById(R.id.layout_update_content_version_3)).setText("0");
            FloatLabeledEditText changelog = (FloatLabeledEditText) view.findViewById(R.id.layout_update_content_changelog);
            changelog.setText("Better in every way.");
            // Each type needs a file of its own kind in place before the chooser opens: a zip
            // holding main.js in a mod folder, a 64 by 64 skin, or a zip holding a terrain atlas.
            if (type == 2) zip(new File(ContentUtil.MOD_DIRECTORY, "version_test folder/mod.zip"), "main.js");
            if (type == 5) png(storage("version_skin.png"), 64, 64);
            if (type == 6) zip(storage("version_pack.zip"), "images/terrain-atlas.tga");
            view.findViewById(R.id.layout_update_content_file_choose_btn).performClick();
            idle();
            // The chooser entry differs by type: the map's world, the mod folder, or Pick from
            // sdcard followed by the file's name.
            choose(type == 1 ? name + " World" : type == 2 ? "version_test folder" : "Pick from sdcard");
            if (type == 5) choose("version_skin.png");
            if (type == 6) choose("version_pack.zip");
            // Once a file is chosen, the path text holds an absolute path beginning with /.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return text(view.findViewById(R.id.layout_update_content_file_path)).startsWith("/");
                }
            });
            // Only for maps, two refused submits come first: "Better." has 7 characters and fails
            // the 10 to 255 check in the form, and version 1.0.0 reaches the server, which answers
            // 409 because it is not higher than the current 1.0.0.
            if (type == 1) {
                changelog.setText("Better.");
                view.findViewById(R.id.layout_update_content_submit_btn).performClick();
                assertEquals("You should use between 10 and 255 characters", changelog.getEditText().getError().toString());
                changelog.setText("Better in every way.");
                ((EditText) view.findViewById(R.id.layout_update_content_version_2)).setText("0");
                view.findViewById(R.id.layout_update_content_submit_btn).performClick();
                waitUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return dialogText().contains("The version must be higher than 1.0.0\n\nError Code: 409");
                    }
                });
                ((EditText) view.findViewById(R.id.layout_update_content_version_2)).setText("1");
            }
            // Submits 1.1.0; the app returns to the list and toasts Updated!
            view.findViewById(R.id.layout_update_content_submit_btn).performClick();
            backToTheList(activity);
            assertEquals("Updated!", ShadowToast.getTextOfLatestToast());
            // This path uses the type number, not TYPES; the new version comes first, so index 0
            // is 1.1.0 and the count is 2.
            JSONObject versions = call("http://api.portal.example/" + type + "/" + id + "/versions");
            assertEquals(2, versions.getJSONArray("versions").length());
            assertEquals("1.1.0", versions.getJSONArray("versions").getJSONObject(0).getString("versionName"));
        }
    }
}
