/*
 * Tests the user profile fragment against the API, and offers static helpers that other tests
 * reuse. open and shown wait until the profile shows a display name, text and view read from the
 * top fragment, send drives the diamond dialog, and diamonds reads a balance through the API. The
 * tests cover the own profile from the drawer header, the guest message, following, diamond
 * transfer checks, and moderator actions. account sets up an account the app uses, while login
 * only returns the uid and token.
 */
package io.utk.ui.fragment;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserAccountFragmentTest extends AppTestCase {

    /**
     * Base of the user API paths; a uid and an action are appended to it.
     */
    static final String USER = "http://api.portal.example/user/";

    /** Opens a profile and waits until it shows the user. */
    static UserAccountFragment open(UTKActivity activity, long uid) throws Exception {
        activity.switchFragments(UserAccountFragment.newInstance(uid));
        return shown(activity);
    }

    static UserAccountFragment shown(final UTKActivity activity) throws Exception {
        // The profile loads asynchronously and counts as ready only when its view exists and the
        // display name is non-empty.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity).getView() != null && text(activity, R.id.layout_account_displayName).length() > 0;
            }
        });
        return (UserAccountFragment) top(activity);
    }

    static String text(UTKActivity activity, int id) {
        return ((TextView) top(activity).getView().findViewById(id)).getText().toString();
    }

    static View view(UTKActivity activity, int id) {
        return top(activity).getView().findViewById(id);
    }

    static void waitForText(final UTKActivity activity, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return text.equals(text(activity, id)); }
        });
    }

    @Test
    public void theDrawerHeaderOpensTheOwnProfileWithItsRanksAndEditing() throws Exception {
        account("uaf_me", "uaf-password");
        UTKActivity activity = startMain();
        activity.drawerLayout.openDrawer(Gravity.START);
        idle();
        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        shown(activity);
        assertEquals("uaf_me", text(activity, R.id.layout_account_displayName));
        // A new account starts at this rank. On the user's own profile, edit is shown and follow
        // is hidden.
        assertEquals("Newcomer", text(activity, R.id.layout_account_rank_name));
        assertEquals(View.VISIBLE, view(activity, R.id.layout_account_btn_edit).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.layout_account_btn_follow).getVisibility());

        view(activity, R.id.layout_account_rank_container).performClick();
        idle();
        // The rank dialog lists nine rows.
        ListView ranks = find(window(), ListView.class);
        assertEquals(9, ranks.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        view(activity, R.id.layout_account_btn_edit).performClick();
        idle();
        assertTrue(top(activity) instanceof EditAccountFragment);
    }

    @Test
    public void anotherUserIsFollowedAndUnfollowed() throws Exception {
        long star = login("uaf_star", "uaf-password").getLong("uid");
        // A guest is asked to sign in first.
        UTKActivity activity = startMain();
        activity.switchFragments(UserAccountFragment.newInstance(star));
        idle();
        // For a guest, contentLayout carries the error message instead of the profile.
        View message = ((BaseFragment) top(activity)).contentLayout;
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Login/Register to view other users.", ((TextView) message.findViewById(R.id.layout_error_text)).getText().toString());

        // A new activity is started so it picks up the account just added.
        account("uaf_fan", "uaf-password");
        activity = startMain();
        open(activity, star);
        assertEquals(View.GONE, view(activity, R.id.layout_account_user_moderator_actions).getVisibility());
        assertEquals("0", text(activity, R.id.layout_account_followers));
        view(activity, R.id.layout_account_btn_follow).performClick();
        waitForText(activity, R.id.layout_account_btn_follow, "Unfollow");
        assertEquals("1", text(activity, R.id.layout_account_followers));
        // Page 1 of the followers API lists the fan, so the follow is stored on the server, not
        // just shown on screen.
        assertEquals("uaf_fan", call(USER + star + "/followers/1").getJSONArray("users").getJSONObject(0).getString("name"));
        view(activity, R.id.layout_account_btn_follow).performClick();
        waitForText(activity, R.id.layout_account_btn_follow, "Follow");
        assertEquals("0", text(activity, R.id.layout_account_followers));
    }

    @Test
    public void diamondsAreSentAfterTheAmountIsCheckedAndConfirmed() throws Exception {
        account("uaf_giver", "uaf-password");
        // A friend who names the giver as referrer earns the giver 50 diamonds.
        call("http://api.portal.example/nocache/user/register", "name", "uaf_invited", "email", "uaf_invited@mail.example",
                "password", "uaf-password", "referer", "uaf_giver", "accountSource", "-2");
        JSONObject taker = login("uaf_taker", "uaf-password");
        int diamonds = diamonds(taker);
        UTKActivity activity = startMain();
        open(activity, taker.getLong("uid"));

        // Amounts are checked in this order: below 10 gives the minimum toast, empty gives the
        // invalid toast, and 10 reaches the confirmation.
        send(activity, "5");
        assertEquals("Minimum amount of 10 diamonds required.", ShadowToast.getTextOfLatestToast());
        send(activity, "");
        assertEquals("Invalid amount entered.", ShadowToast.getTextOfLatestToast());
        send(activity, "10");
        press("No, cancel");
        assertEquals("Cancelled, no diamonds transferred.", ShadowToast.getTextOfLatestToast());
        // 99999 passes the local checks, but the server refuses it with code 402 because the giver
        // holds far less.
        send(activity, "99999");
        press("Yes, let's go!");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return alert().contains("Code: 402"); }
        });
        send(activity, "10");
        press("Yes, let's go!");
        waitForToast("Diamonds sent!");
        // The balance is read again through the API and must have risen by exactly the 10 sent.
        assertEquals(diamonds + 10, diamonds(taker));
    }

    static int diamonds(JSONObject login) throws Exception {
        // The info request sends the uid as "me" together with the token, and the balance is read
        // at user[0].diamonds.
        return call(USER + login.getLong("uid") + "/info", "me", login.getLong("uid"), "token", login.getString("token"))
                .getJSONArray("user").getJSONObject(0).getInt("diamonds");
    }

    static void send(UTKActivity activity, String amount) {
        // Opens the amount dialog, types the amount and presses Send. The caller checks the
        // result, which is either a toast or a confirmation.
        view(activity, R.id.layout_account_send_diamonds_container).performClick();
        idle();
        type(amount);
        press("Send");
    }

    @Test
    public void anAdminAccountOnTheDeviceChangesTheRankAndSuspends() throws Exception {
        JSONObject target = login("uaf_rulebreaker", "uaf-password");
        account("uaf_plain", "uaf-password");
        account("admin", "admin-password");
        // The plain account is the current one: the admin actions pick the admin account.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "current_account", "uaf_plain");
        UTKActivity activity = startMain();
        assertEquals("uaf_plain", activity.currentUser.getName());
        open(activity, target.getLong("uid"));
        assertEquals(View.VISIBLE, view(activity, R.id.layout_account_user_moderator_actions).getVisibility());

        view(activity, R.id.layout_account_btn_change_rank).performClick();
        idle();
        // Index 7 holds rank 8 in the rank list.
        assertEquals("Moderator (8)", dialogItems().get(7));
        clickDialogItem("Moderator (8)");
        waitForToast("Rank changed");
        // The new rank is confirmed on the server, not only by the toast.
        assertEquals(8, call(USER + target.getLong("uid") + "/rank/get").getInt("rank"));

        view(activity, R.id.layout_account_btn_suspend).performClick();
        idle();
        type("spamming");
        // The reason is typed first, then the duration button both chooses the length and submits.
        press("7 days");
        waitForToast("User suspended!");
        JSONObject login = call("http://api.portal.example/nocache/user/login", "name", "uaf_rulebreaker", "password", "uaf-password");
        // The suspension is proven by a fresh login returning 403, with a message that ends in the
        // reason given.
        assertEquals(403, login.getInt("code"));
        assertTrue(login.getString("message").endsWith(": spamming"));
    }
}
