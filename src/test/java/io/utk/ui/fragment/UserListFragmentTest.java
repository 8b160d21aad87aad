package io.utk.ui.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import io.utk.ScreenTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserListFragmentTest extends ScreenTestCase {

    /** The user list on top, once it holds that many rows. */
    static ListView rows(final UTKActivity activity, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View view = top(activity).getView();
                ListView list = view == null ? null : (ListView) view.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return (ListView) top(activity).getView().findViewById(android.R.id.list);
    }

    @Test
    public void followersArePagedAndFollowingsOpenOnALongPress() throws Exception {
        JSONObject star = login("ulf_star", "ulf-password");
        for (int i = 0; i < 22; i++) {
            JSONObject fan = login("ulf_fan" + i, "ulf-password");
            call("http://api.portal.example/user/" + star.getLong("uid") + "/follow", "me", fan.getLong("uid"), "token", fan.getString("token"));
        }
        JSONObject fan0 = login("ulf_fan0", "ulf-password");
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
        followers.performItemClick(null, 0, 0);
        UserAccountFragmentTest.shown(activity);
        assertEquals("ulf_fan21", UserAccountFragmentTest.text(activity, R.id.layout_account_displayName));

        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.layout_account_followers_container).performLongClick();
        idle();
        assertEquals("Followings", ((UserListFragment) top(activity)).actionBarTitle());
        ListView followings = rows(activity, 1);
        assertEquals("ulf_fan0", ((TextView) followings.getAdapter().getView(0, null, followings).findViewById(R.id.list_item_user_tv_name)).getText());
    }

    @Test
    public void aUserWithoutFollowersGetsThePortalsMessage() throws Exception {
        JSONObject loner = login("ulf_loner", "ulf-password");
        account("ulf_visitor", "ulf-password");
        final UTKActivity activity = startMain();
        UserAccountFragmentTest.open(activity, loner.getLong("uid"));
        activity.findViewById(R.id.layout_account_followers_container).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View error = ((BaseFragment) top(activity)).errorLayout;
                return error != null && error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("No users found", ((TextView) top(activity).getView().findViewById(R.id.layout_error_text)).getText());
        assertTrue(top(activity) instanceof UserListFragment);
    }
}
