/*
 * Checks that a creator's all-uploads screen shows one grid per content type, each holding only
 * that type's uploads, and that a card's long-press menu leads back to the creator's profile. The
 * test seeds one upload of type 1 and one of type 3, then signs in as a separate viewer and opens
 * the creator's account screen through the UserAccountFragmentTest helpers. grid polls the top
 * fragment's child pages until the page for the requested type has loaded, because tab pages fill
 * in after the pager shows them.
 */
package io.utk.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;

public class UserContentTabsTest extends AppTestCase {

    /** The grid of the tab for that type, once its first page is in. */
    static GridView grid(final UTKActivity activity, final int type) throws Exception {
        // One-slot array, so the anonymous Callable can hand back the grid it finds; a captured
        // local must be final and cannot be reassigned.
        final GridView[] grid = new GridView[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getFragments can give null before any page is attached, so the loop falls back
                // to an empty list.
                List<Fragment> pages = top(activity).getChildFragmentManager().getFragments();
                for (Fragment f : pages != null ? pages : new ArrayList<Fragment>()) {
                    // Only ContentListFragment pages with an inflated view are inspected; any
                    // other page yields null and is skipped.
                    GridView g = f instanceof ContentListFragment && f.getView() != null ? (GridView) f.getView().findViewById(R.id.gridView) : null;
                    // A page's type is read from its first item, so a grid matches only once its
                    // adapter holds at least one item; if several pages match, the last one wins.
                    if (g != null && g.getAdapter() != null && ((Content) g.getAdapter().getItem(0)).getContentType() == type) grid[0] = g;
                }
                return grid[0] != null;
            }
        });
        return grid[0];
    }

    @Test
    public void aCreatorsUploadsShowPerTypeAndLeadBackToTheCreator() throws Exception {
        JSONObject creator = login("uct_creator", "uct-password");
        upload("uct_creator", "uct-password", 1, "Uploads test map", 1);
        upload("uct_creator", "uct-password", 3, "Uploads test seed", 1);
        account("uct_viewer", "uct-password");
        UTKActivity activity = startMain();
        UserAccountFragmentTest.open(activity, creator.getLong("uid"));
        activity.findViewById(R.id.layout_account_btn_all_uploads).performClick();
        idle();

        GridView maps = grid(activity, 1);
        assertEquals(1, maps.getAdapter().getCount());
        assertEquals("Uploads test map", ((Content) maps.getAdapter().getItem(0)).getName());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertEquals("Uploads test seed", ((Content) grid(activity, 3).getAdapter().getItem(0)).getName());
        assertEquals("Seeds", ((UserContentTabs) top(activity)).actionBarSubTitle());

        // The card's long-press menu names the creator, whose profile it opens.
        maps.getOnItemLongClickListener().onItemLongClick(maps, null, 0, 0);
        // The menu entry is chosen by the creator's name; the profile that opens is checked by its
        // display name.
        clickDialogItem("uct_creator");
        UserAccountFragmentTest.shown(activity);
        assertEquals("uct_creator", UserAccountFragmentTest.text(activity, R.id.layout_account_displayName));
    }
}
