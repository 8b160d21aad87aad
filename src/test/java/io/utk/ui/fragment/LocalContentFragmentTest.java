/*
 * Tests the local tab of the browse screen, which lists content already on the device: maps found
 * in the map folder, and server entries from the game's server list. It checks each map's menu
 * (play, delete) and the opening of a saved server. The helpers localTab, names, installApp,
 * withText and click open the tab, read the list's names, fake an installed app and press dialog
 * buttons by label. Before each test the app's folders are deleted so files from other tests
 * cannot appear in the lists.
 */
package io.utk.ui.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.model.Server;
import io.utk.content.model.local.LocalContent;
import io.utk.content.model.local.LocalServer;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalContentFragmentTest extends AppTestCase {

    /**
     * The app's folders are fields fixed when their classes load, under the external storage of
     * the test that loads them first (Robolectric keeps it until the run ends), so every test
     * empties them.
     */
    @Before
    public void emptyStorage() {
        Helper.deleteRecursive(ContentUtil.UTK_DIRECTORY);
        Helper.deleteRecursive(MapUtil.MAP_DIRECTORY);
        // The skin, server and options folders are reached through the parents of their file
        // fields.
        Helper.deleteRecursive(LocalSkin.CUSTOM_SKIN_FILE.getParentFile());
        Helper.deleteRecursive(LocalServer.SERVERS_FILE.getParentFile());
        Helper.deleteRecursive(Option.MCPE_OPTIONS.getParentFile());
    }

    /** Opens Browse for the type as Home does and moves to its last tab, the local one. */
    static ListView localTab(UTKActivity activity, int type) {
        activity.switchFragments(BrowseContentFragment.newInstance(type));
        idle();
        ViewPager pager = (ViewPager) top(activity).getView().findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        // Finds the LocalContentFragment among the pager's child fragments; if none is present the
        // test fails with "no local tab".
        for (Fragment f : top(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof LocalContentFragment) return (ListView) f.getView().findViewById(android.R.id.list);
        }
        throw new AssertionError("no local tab");
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((LocalContent) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Puts another app on the device with a launcher activity. */
    static void installApp(String pkg) throws Exception {
        // Registers an activity for the package with MAIN and LAUNCHER filters, so a launch intent
        // for the package resolves to it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static ArrayList<View> withText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // this can return more views than the exact label.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Taps the dialog's button with exactly this text. */
    static void click(Dialog dialog, String text) {
        // Compares the whole text first, because withText also returns views that merely contain
        // it.
        for (View view : withText(dialog, text)) if (((TextView) view).getText().toString().equals(text)) view.performClick();
        idle();
    }

    private static void write(File file, String text) throws Exception {
        // Creates the missing parent folders first, since the test files sit in nested world
        // folders.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void localMapsAreNamedFromTheWorldAndPlayedOrDeletedFromTheirMenu() throws Exception {
        File world = new File(MapUtil.MAP_DIRECTORY, "world1");
        // The name Castle comes from levelname.txt, without its trailing newline.
        write(new File(world, "levelname.txt"), "Castle\n");
        write(new File(world, "db/000001.log"), "0123456789");
        // A _backup folder holding level.dat is not listed, because only Castle appears.
        write(new File(MapUtil.MAP_DIRECTORY, "_backup/level.dat"), "x");
        UTKActivity activity = startMain();
        ListView list = localTab(activity, 1);
        assertEquals(Arrays.asList("Castle"), names(list));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // 17 B is levelname.txt's 7 bytes ("Castle" plus a newline) added to the log file's 10
        // bytes.
        assertEquals(1, withText(menu, "17 B").size()); // titled with the world's size on disk
        assertEquals(3, menu.getListView().getAdapter().getCount()); // Play, Edit, Delete: no View/Share for unlinked maps
        // Item 0 is Play, and without the game installed it only shows a toast.
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Minecraft PE not installed", ShadowToast.getTextOfLatestToast());

        installApp("com.mojang.minecraftpe");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // With the package installed, Play starts that package's activity.
        assertEquals("com.mojang.minecraftpe", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        click(ShadowDialog.getLatestDialog(), "Delete");
        assertFalse(world.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the folder is gone and the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void localServersAreTheGameListEntriesWithASavedServerAndOpenIt() throws Exception {
        UTKActivity activity = startMain();
        Server server = (Server) VersionsListFragmentTest.load(activity, 4, 4);
        // The game's list already has an entry added in game, but only the one saved from a portal
        // server is listed, under its given name Survival.
        write(LocalServer.SERVERS_FILE, "1:Added in game:10.0.0.1:19132\n");
        LocalServer.addServer(new LocalServer(server, 0, "Survival", server.getIp(), server.getPort()));
        ListView list = localTab(activity, 4);
        assertEquals(Arrays.asList("Survival"), names(list));
        // Tapping the saved entry opens its linked server's detail screen.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
    }
}
