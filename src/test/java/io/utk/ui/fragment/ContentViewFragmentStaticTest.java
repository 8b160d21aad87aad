/*
 * Tests the content detail screen inside the running main activity, checking what it shows and
 * what its buttons and More menu do. It covers a map opened from the browse grid, a server and a
 * skin loaded by id, a server's plugin list, and the actions of a signed-in user. Every test uses
 * the static helpers: shown waits until the top fragment is a ContentViewFragmentStatic with a
 * view and a non-empty name, and text and alertText read a TextView from that view or from the
 * latest dialog. Starting the activity, uploading, signing in and API calls come from AppTestCase.
 */
package io.utk.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.model.local.LocalServer;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.ShareUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentViewFragmentStaticTest extends AppTestCase {

    /** The content screen on top once its item is shown. */
    static View shown(final UTKActivity activity) throws Exception {
        // The name is filled only after the item has loaded, so a non-empty name means the screen
        // holds real content and is more than merely attached.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top(activity) instanceof ContentViewFragmentStatic && top(activity).getView() != null
                        && text(top(activity).getView(), R.id.layout_content_view_name).length() > 0;
            }
        });
        // The top fragment is looked up again after the wait, so after navigating back the caller
        // gets the view that is showing now.
        return top(activity).getView();
    }

    /**
     * The cast is unchecked, so an id naming a non-TextView throws ClassCastException and an id
     * that is not in the view throws NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the most recent dialog Robolectric recorded, so call it after the expected dialog
     * appears and before another one opens.
     */
    static String alertText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void openedFromTheGridItShowsTheItemAndJoinsItsParts() throws Exception {
        final UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        GridView grid = BrowseContentFragmentTest.shownGrid(activity);
        // Position 0 is the first grid item, and the checks below expect it to be the map named
        // Sky Islands.
        grid.performItemClick(null, 0, 0);
        View root = shown(activity);
        assertEquals("Sky Islands", text(root, R.id.layout_content_view_name));
        // The creator is shown with its role in brackets, and tags are joined with a comma and a
        // space.
        assertEquals("admin (Admin)", text(root, R.id.layout_content_view_creator));
        assertEquals("Adventure, Survival", text(root, R.id.layout_content_view_tags));
        assertTrue(text(root, R.id.layout_content_view_description).startsWith("Floating islands high above the clouds.\nSurvive"));
        assertEquals("Like (2)", text(root, R.id.layout_content_view_btn_like));
        // Comments are not part of this view but a child fragment in the comments container.
        assertTrue(top(activity).getChildFragmentManager().findFragmentById(R.id.layout_content_view_comments) instanceof CommentListFragment);

        ViewPager screenshots = (ViewPager) root.findViewById(R.id.layout_content_view_screenshots);
        assertEquals(2, screenshots.getAdapter().getCount());
        // Lets the pager lay out its pages so a page child exists to long-press.
        idle();
        ((ViewGroup) screenshots.getChildAt(0)).getChildAt(0).performLongClick();
        // Long-pressing a screenshot starts an ACTION_VIEW intent for the image; only the start of
        // its address is fixed.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://s.cdn.example/content/1/"));

        // No user is signed in here, so liking only shows a toast and sends nothing.
        root.findViewById(R.id.layout_content_view_btn_like).performClick();
        assertEquals("You have to Login/Register first.", ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.layout_content_view_btn_versions).performClick();
        idle();
        assertTrue(top(activity) instanceof VersionsListFragment);
        activity.onBackPressed();
        // The view is fetched again because going back recreates the fragment's view, and the old
        // reference may be stale.
        root = shown(activity);

        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        // For a map seen by a signed-out user the menu holds only Likers and Report.
        assertEquals(Arrays.asList("Likers", "Report"), dialogItems());
        clickDialogItem("Likers");
        assertEquals("Likers", ((BaseFragment) top(activity)).actionBarTitle());
        final ListView likers = (ListView) top(activity).getView().findViewById(android.R.id.list);
        // The likers list fills in asynchronously; two entries match the Like (2) count checked
        // above.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likers.getAdapter() != null && likers.getAdapter().getCount() == 2;
            }
        });
    }

    @Test
    public void loadedByIdItShowsAServerOrSkinAndAddsServersToTheGame() throws Exception {
        // Uploads a type 4 item and a type 5 item, then opens each by id through newInstance(null,
        // type, id).
        long server = upload("moderator", "moderator-password", 4, "View server", 1);
        long skin = upload("player", "player-password", 5, "View skin", 1);
        UTKActivity activity = startMain();
        activity.switchFragments(ContentViewFragmentStatic.newInstance(null, 4, server));
        View root = shown(activity);
        // A server's info starts with its address, then its status and player count.
        assertTrue(text(root, R.id.layout_content_view_info).startsWith("127.0.0.1:19132\nONLINE, 0/20 players\n"));
        // Servers have no versions, so that button is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.layout_content_view_btn_versions).getVisibility());

        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        // For a server the More menu adds Add to Minecraft PE and RCon.
        assertEquals(Arrays.asList("Likers", "Report", "Add to Minecraft PE", "RCon"), dialogItems());
        clickDialogItem("Add to Minecraft PE");
        assertEquals("Added to your Minecraft PE server list", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(LocalServer.SERVERS_FILE.toPath()), "UTF-8").contains(":View server:127.0.0.1:19132"));
        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        // Adding the same server a second time shows an alert saying it already exists.
        clickDialogItem("Add to Minecraft PE");
        assertTrue(alertText(android.R.id.message).contains("already exists"));
        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        clickDialogItem("RCon");
        assertTrue(top(activity) instanceof RConFragment);

        activity.switchFragments(ContentViewFragmentStatic.newInstance(null, 5, skin));
        root = shown(activity);
        // The skin's pager has three pages.
        assertEquals(3, ((ViewPager) root.findViewById(R.id.layout_content_view_screenshots)).getAdapter().getCount());

        // Id 999999 is expected not to exist, so the fragment ends up showing its empty layout.
        final ContentViewFragmentStatic missing = ContentViewFragmentStatic.newInstance(null, 1, 999999);
        activity.switchFragments(missing);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return missing.emptyLayout != null && missing.emptyLayout.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aServerShowsEachPluginOfItsStatusWithOrWithoutAVersion() throws Exception {
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_servers).performClick();
        idle();
        // The first server in the grid ends its info with a Plugins line that joins the plugin
        // names with a comma and a space.
        BrowseContentFragmentTest.shownGrid(activity).performItemClick(null, 0, 0);
        assertTrue(text(shown(activity), R.id.layout_content_view_info).endsWith("\nPlugins: EssentialsPE, SimpleAuth, WorldEdit"));
    }

    @Test
    public void aSignedInUserLikesReportsAndHidesOrDeletesOwnItems() throws Exception {
        signIn("player", "player-password");
        // Signs in as player and uploads one map of its own and one by admin, so the owner-only
        // menu entries can be compared.
        long own = upload("player", "player-password", 1, "Own liked map", 2);
        long other = upload("admin", "admin-password", 1, "Someone else's map", 2);
        final UTKActivity activity = startMain();
        // Installs a package with this name and, through reflection, rewrites the private static
        // last_shown; with both in place the test expects the like below to be followed by the
        // share prompt.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        Field lastShown = ShareUtils.class.getDeclaredField("last_shown");
        lastShown.setAccessible(true);
        lastShown.setLong(null, -3600000L);

        activity.switchFragments(ContentViewFragmentStatic.newInstance(null, 1, own));
        final View root = shown(activity);
        // Liking runs asynchronously and changes the label from Like to Liked with the new count,
        // here 1.
        root.findViewById(R.id.layout_content_view_btn_like).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(root, R.id.layout_content_view_btn_like).equals("Liked (1)");
            }
        });
        assertEquals("Show your followers on Twitter what you just liked!", alertText(android.support.v7.appcompat.R.id.alertTitle));
        ShadowDialog.getLatestDialog().dismiss();

        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        // The creator also gets Edit, Hide and Delete.
        assertEquals(Arrays.asList("Likers", "Report", "Edit", "Hide", "Delete"), dialogItems());
        clickDialogItem("Report");
        // Report opens a second list built from the report_types array, and Spam is picked from
        // it.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.report_types)), dialogItems());
        clickDialogItem("Spam");
        waitForToast("Reported");
        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        clickDialogItem("Hide");
        waitForToast("Hidden");
        // Once hidden, the API answers 404 for the item.
        assertEquals(404, call("http://api.portal.example/maps/" + own).getInt("code"));
        root.findViewById(R.id.layout_content_view_btn_more).performClick();
        // Delete asks for confirmation, and the positive button confirms it.
        clickDialogItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Deleted");
        // After deletion the detail screen is no longer on top.
        assertFalse(top(activity) instanceof ContentViewFragmentStatic);

        activity.switchFragments(ContentViewFragmentStatic.newInstance(null, 1, other));
        final View otherRoot = shown(activity);
        otherRoot.findViewById(R.id.layout_content_view_btn_more).performClick();
        // On another user's map the menu shows only Likers and Report.
        assertEquals(Arrays.asList("Likers", "Report"), dialogItems());
        ShadowDialog.getLatestDialog().dismiss();
        // Keeps the same uid but swaps in a token the server rejects, so the like fails with an
        // alert made of the message and "Error Code: 401".
        activity.currentUser = new LoggedInUser(activity.currentUser.getUid(), "player", "expired-token", "", 1);
        otherRoot.findViewById(R.id.layout_content_view_btn_like).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                        && alertText(android.R.id.message).equals("Invalid Token\n\nError Code: 401");
            }
        });
    }
}
