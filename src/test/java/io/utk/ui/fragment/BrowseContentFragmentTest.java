/*
 * Robolectric tests that drive the browse screens of UTKActivity, where each home button opens a
 * pager of ContentListFragment children. The helpers find the shown child's grid or the tags list
 * by walking the top fragment's child fragments and polling with waitUntil until the views exist.
 * Tests seed content through upload and signIn from AppTestCase, then check card text, paging on
 * scroll, the long-press menu for each role, and the error and empty layouts. One test stops and
 * restarts the backing server through reflection, and it always restarts it in a finally block so
 * later tests still reach it.
 */
package io.utk.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseContentFragmentTest extends AppTestCase {

    /** The shown tab's list of the screen on top, once its first page is in. */
    static GridView shownGrid(final UTKActivity activity) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back, since a captured
        // local must be final.
        final GridView[] grid = new GridView[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : children(top(activity))) {
                    // getUserVisibleHint picks the current tab from the neighbouring pages the
                    // pager also builds, and a null view means that child is not laid out yet.
                    if (f instanceof ContentListFragment && f.getUserVisibleHint() && f.getView() != null) {
                        grid[0] = (GridView) f.getView().findViewById(R.id.gridView);
                    }
                }
                // Without the adapter check, callers could read counts from a grid whose first
                // load has not finished.
                return grid[0] != null && grid[0].getAdapter() != null;
            }
        });
        return grid[0];
    }

    /** Asks only an added fragment (asking first would leave it a child manager without a host). */
    static List<Fragment> children(Fragment parent) {
        // A null from getFragments is handled like a parent that is not added, so callers can
        // always loop over the result.
        List<Fragment> children = parent.isAdded() ? parent.getChildFragmentManager().getFragments() : null;
        return children != null ? children : new ArrayList<Fragment>();
    }

    static String cardText(GridView grid, int position, int id) {
        // The card is built fresh from the adapter rather than read from an on-screen child, so
        // any position can be read; id picks the TextView inside the card.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    static ListView tags(final UTKActivity activity) throws Exception {
        final ListView[] tags = new ListView[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : children(top(activity))) {
                    // The last TagsFragment with a view wins, and unlike shownGrid there is no
                    // visibility or adapter check, so the list may be returned before its adapter
                    // is set.
                    if (f instanceof TagsFragment && f.getView() != null) tags[0] = (ListView) f.getView().findViewById(android.R.id.list);
                }
                return tags[0] != null;
            }
        });
        return tags[0];
    }

    /** Items in a list of the stand-in, page by page. */
    static int total(String list) throws Exception {
        int total = 0;
        // Each page is fetched twice, once to test success and once to count its maps, and
        // counting stops at the first page whose success is not 1; two pages of 25 followed by a
        // failing third gives 50.
        for (int page = 1; call(list + page).getInt("success") == 1; page++) total += call(list + page).getJSONObject("content").getJSONArray("maps").length();
        return total;
    }

    /** Takes the stand-in away (dropping its connections) or brings it back on its port. */
    static void standIn(boolean up) throws Exception {
        // The server is kept as a plain Object in the system properties, so stop and start are
        // reached by reflection.
        Object standIn = System.getProperties().get("utk.standin");
        // A restart reuses the port from the utk.proxy property by dropping everything up to the
        // last colon, so host:8080 gives 8080.
        if (!up) standIn.getClass().getMethod("stop").invoke(standIn);
        else standIn.getClass().getMethod("start", int.class).invoke(standIn, Integer.parseInt(System.getProperty("utk.proxy").replaceAll(".*:", "")));
    }

    @Test
    public void aCategoryShowsItsCardsAndPagesAsTheGridScrolls() throws Exception {
        for (int i = 1; i <= 26; i++) upload("player", "player-password", 1, "Browse map " + i, 5);
        // maps counts what the portal reports across every featured page, so the final wait does
        // not depend on how many of the uploads end up there.
        final int maps = total("http://api.portal.example/maps/featured/");
        final UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        final GridView grid = shownGrid(activity);
        assertEquals(25, grid.getAdapter().getCount());
        assertEquals("1. Sky Islands", cardText(grid, 0, R.id.list_item_content_name));

        // The second page fails while the portal is out of reach; the next scroll asks for it again.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : children(top(activity))) {
                    // Waits until every child tab, not just the shown one, has an adapter, so no
                    // first-page request is still in flight when the server stops.
                    if (f instanceof ContentListFragment && ((GridView) f.getView().findViewById(R.id.gridView)).getAdapter() == null) return false;
                }
                return true;
            }
        });
        // The finally block restarts the server even if the error never shows, so the retry below
        // and later tests still reach it.
        standIn(false);
        try {
            // Selecting position 24, the last loaded card, makes the grid ask for the next page.
            grid.setSelection(24);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The failed request is seen only through a log under the tag
                    // ContentListFragment whose message starts with Error Code.
                    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContentListFragment")) if (item.msg.startsWith("Error Code")) return true;
                    return false;
                }
            });
        } finally {
            standIn(true);
        }
        // Scrolling to the top and back down makes the grid ask for page two again, and the wait
        // ends only when the count equals every featured item, so all later pages must load as
        // well.
        grid.setSelection(0);
        idle();
        grid.setSelection(24);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == maps;
            }
        });

        // a guest's long-press menu: the creator asks for an account first, no Boost or Edit
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(Arrays.asList("admin", "Download"), dialogItems());
        clickDialogItem("admin");
        assertEquals("You have to Login/Register first.", ShadowToast.getTextOfLatestToast());

        // A card opens its content screen; back on the grid, its first page shows again.
        grid.performItemClick(null, 0, 0);
        idle();
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        activity.onBackPressed();
        idle();
        // The grid is looked up again instead of reusing grid, because coming back may build a new
        // view.
        assertEquals("1. Sky Islands", cardText(shownGrid(activity), 0, R.id.list_item_content_name));

        // The second back leaves the category for the home screen, whose servers button opens the
        // server list.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.layout_home_btn_servers).performClick();
        idle();
        GridView servers = shownGrid(activity);
        assertEquals("1. Stand-in Survival", cardText(servers, 0, R.id.list_item_content_name));
        // Server cards also carry a status text view next to the name.
        assertEquals("ONLINE", cardText(servers, 0, R.id.list_item_server_tv_server_status));
    }

    @Test
    public void theFollowingsTabListsFollowedCreatorsAndFailsUnderHeavyLoad() throws Exception {
        signIn("player", "player-password");
        // Status 1 holds only while the activity starts; the wait confirms the app has taken it up
        // before the finally resets it to 0.
        setApiStatus(1);
        final UTKActivity activity;
        try {
            activity = startMain();
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.utkApplication.API_STATUS == 1;
                }
            });
        } finally {
            setApiStatus(0);
        }
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // For a signed-in account the second tab is FOLLOWINGS, while the next test expects
        // FEATURED there when no token can be had.
        assertEquals("FOLLOWINGS", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        idle();
        GridView feed = shownGrid(activity);
        // Every card in the feed must come from admin or moderator.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            assertTrue(Arrays.asList("admin", "moderator").contains(((Content) feed.getAdapter().getItem(i)).getCreatorName()));
        }

        // API_STATUS is set directly on the application before the category is opened again, so
        // the new tabs load with value 2.
        activity.utkApplication.API_STATUS = 2;
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        // Featured shows first; the Followings page beside it is made too
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : children(top(activity))) {
                    // The first tab whose errorLayout is visible decides the result, and a
                    // different message there returns false, so the wait keeps polling.
                    if (f instanceof ContentListFragment && ((BaseFragment) f).errorLayout.getVisibility() == View.VISIBLE) {
                        return "We're currently under very heavy load, please try again later.".equals(
                                ((TextView) f.getView().findViewById(R.id.layout_error_text)).getText().toString());
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void anAccountWhoseTokenCannotBeHadBrowsesWithoutTheFollowingsTab() throws Exception {
        // The account is registered directly with AccountManager, with only a password and no user
        // data, rather than through signIn.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("player", UTKActivity.ACCOUNT_TYPE), "player-password", null);
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        // Position 1 reads FEATURED here, where a signed-in user gets FOLLOWINGS.
        assertEquals("FEATURED", ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
        assertEquals("1. Sky Islands", cardText(shownGrid(activity), 0, R.id.list_item_content_name));
    }

    @Test
    public void aTagListsItsItemsOrShowsTheEmptyState() throws Exception {
        // A single server upload by moderator, so the tag's grid is expected to hold exactly this
        // one card.
        upload("moderator", "moderator-password", 4, "Tagged server", 9);
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_servers).performClick();
        idle();
        ListView tags = tags(activity);
        assertEquals("Hunger Games", tags.getAdapter().getItem(8));
        // Position 8 of the tags list is Hunger Games, and the click passes the same value as both
        // position and id.
        tags.performItemClick(null, 8, 8);
        idle();
        assertTrue(top(activity) instanceof BrowseContentByTagFragment);
        assertEquals("Hunger Games", ((BaseFragment) top(activity)).actionBarSubTitle());
        GridView grid = shownGrid(activity);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("1. Tagged server", cardText(grid, 0, R.id.list_item_content_name));
        // Inside a tag the second tab is TOP NEW rather than FOLLOWINGS or FEATURED.
        assertEquals("TOP NEW", ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getPageTitle(1));

        activity.onBackPressed();
        idle();
        // The tag at position 7 is expected to have no items, so its shown tab must reach
        // emptyLayout.
        tags(activity).performItemClick(null, 7, 7);
        idle();
        for (final Fragment f : children(top(activity))) {
            // Only the shown tab is waited on, and null entries in the child list are skipped.
            if (f != null && f.getUserVisibleHint()) {
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return ((BaseFragment) f).emptyLayout.getVisibility() == View.VISIBLE;
                    }
                });
            }
        }
    }

    @Test
    public void anAdminBoostsAnItemFromTheLongPressMenu() throws Exception {
        signIn("admin", "admin-password");
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_maps).performClick();
        idle();
        GridView grid = shownGrid(activity);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Signed in as admin, the menu adds Boost and Edit to the guest's two items.
        assertEquals(Arrays.asList("admin", "Download", "Boost", "Edit"), dialogItems());
        // Boost opens a confirmation dialog, and its positive button sends the request; the toast
        // arrives later, so the test waits for it.
        clickDialogItem("Boost");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Boosted".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
