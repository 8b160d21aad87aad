/*
 * Exercises the follower and following lists reached from a user's account screen. The first test
 * gives one account 22 followers through the portal's follow call, and has that account follow one
 * user back. It then checks that the list loads 20 rows and grows to 22 when scrolled to its last
 * row. It also checks that a tap opens a profile, that coming back restarts at one page, and that
 * a long press opens the followings list. The second test checks that an account with no followers
 * shows the portal's empty message, and that Retry keeps the same screen and message.
 */
package io.utk.ui.fragment;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserListFragmentTest extends AppTestCase {

    @Test
    public void followersArePagedAndFollowingsOpenOnALongPress() throws Exception {
        JSONObject star = login("ulf_star", "ulf-password");
        // Each fan follows the star, so the star ends with 22 followers, two more than one page of
        // 20.
        for (int i = 0; i < 22; i++) {
            JSONObject fan = login("ulf_fan" + i, "ulf-password");
            call("http://api.portal.example/user/" + star.getLong("uid") + "/follow", "me", fan.getLong("uid"), "token", fan.getString("token"));
        }
        JSONObject fan0 = login("ulf_fan0", "ulf-password");
        // The star follows ulf_fan0, leaving exactly one following for the long-press check below.
        call("http://api.portal.example/user/" + fan0.getLong("uid") + "/follow", "me", star.getLong("uid"), "token", star.getString("token"));
        account("ulf_viewer", "ulf-password");
        UTKActivity activity = startMain();
        UserAccountFragmentTest.open(activity, star.getLong("uid"));

        activity.findViewById(R.id.layout_account_followers_container).performClick();
        idle();
        assertEquals("Followers", ((UserListFragment) top(activity)).actionBarTitle());
        // 20 a page: the second page comes as the end of the list shows.
        rows(activity, 20).setSelection(19);
        ListView followers = rows(activity, 22);
        // Row 0 of the full list is the newest follower, ulf_fan21, as the profile check below
        // confirms.
        followers.performItemClick(null, 0, 0);
        UserAccountFragmentTest.shown(activity);
        assertEquals("ulf_fan21", UserAccountFragmentTest.text(activity, R.id.layout_account_displayName));

        // Back on the list, it starts again from the first page.
        activity.onBackPressed();
        // Scrolling to row 19 again must bring in the second page again, which only happens if the
        // list restarted at 20 rows.
        rows(activity, 20).setSelection(19);
        rows(activity, 22);
        activity.onBackPressed();
        idle();
        // A long press on the same followers container opens the followings list instead of the
        // followers.
        activity.findViewById(R.id.layout_account_followers_container).performLongClick();
        idle();
        assertEquals("Followings", ((UserListFragment) top(activity)).actionBarTitle());
        ListView followings = rows(activity, 1);
        // The name is read from a row view built through the adapter for position 0.
        assertEquals("ulf_fan0", ((TextView) followings.getAdapter().getView(0, null, followings).findViewById(R.id.list_item_user_tv_name)).getText());
    }

    @Test
    public void aUserWithoutFollowersGetsThePortalsMessage() throws Exception {
        JSONObject loner = login("ulf_loner", "ulf-password");
        account("ulf_visitor", "ulf-password");
        UTKActivity activity = startMain();
        UserAccountFragmentTest.open(activity, loner.getLong("uid"));
        activity.findViewById(R.id.layout_account_followers_container).performClick();
        idle();
        assertEquals("No users found", error(activity));
        // Retry asks for the first page again.
        top(activity).getView().findViewById(R.id.layout_btn_error).performClick();
        assertEquals("No users found", error(activity));
        // After the retry the list screen must still be on top, not replaced by another screen.
        assertTrue(top(activity) instanceof UserListFragment);
    }
}
