/*
 * Tests the diamonds screens. The checks cover the history's paging and balance line, and the earn
 * tasks list with a completed daily task struck through and sorted last. They also cover the
 * balance after a pull made once the last page was loaded, and the portal's error text when the
 * stored token has expired. cell and balance read text from a fresh adapter row view and from the
 * top fragment's balance view.
 */
package io.utk.ui.fragment.rewards;

import android.accounts.AccountManager;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.messaging.MessageListFragmentTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RewardsListFragmentTest extends AppTestCase {

    /**
     * Inflates the row through the adapter without a recycled view, so any position can be read,
     * including positions that are off screen.
     */
    static String cell(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theDiamondsHistoryIsPagedAndLeadsToTheTasks() throws Exception {
        register("rewards_user", "rewards-password");
        JSONObject me = login("rewards_user", "rewards-password"); // daily sign-in: +10
        JSONObject admin = login("admin", "admin-password");
        // 11 times 10 diamonds from admin and back: 23 entries, more than a page of 20.
        for (int i = 0; i < 11; i++) {
            // Admin sends 10, then the user sends 10 back. The balance ends at the 10 from the
            // daily sign-in, and the newest entry is the user's send, which is why row 0 shows "−
            // 10" and "Sent to admin".
            call(String.format("http://api.portal.example/user/%d/diamonds/send", me.getLong("uid")), "amount", "10",
                    "me", Long.toString(admin.getLong("uid")), "token", admin.getString("token"));
            call(String.format("http://api.portal.example/user/%d/diamonds/send", admin.getLong("uid")), "amount", "10",
                    "me", Long.toString(me.getLong("uid")), "token", me.getString("token"));
        }
        signIn("rewards_user", "rewards-password");
        UTKActivity activity = startMain();
        openDrawerItem(activity, 4);
        assertTrue(top(activity) instanceof RewardsListFragment);
        ListView history = rows(activity, 20);
        assertEquals(20, history.getCount());
        View screen = top(activity).getView();
        assertEquals("I have 10 Diamonds!", ((TextView) screen.findViewById(R.id.layout_rewards_tv_balance)).getText().toString());
        // The amount starts with U+2212, the minus sign, not an ASCII hyphen.
        assertEquals("\u2212 10", cell(history, 0, R.id.list_item_reward_tv_amount));
        assertEquals("Sent to admin", cell(history, 0, R.id.list_item_reward_tv_action));

        // Scrolling near the end loads the next page.
        history.setSelection(19);
        // The second page holds the remaining 3 entries: 20 + 3 = 23.
        history = rows(activity, 23);
        assertEquals(23, history.getCount());
        // The oldest entry sits at the last index, 22, and it is the first-login daily credit.
        assertEquals("+ 10", cell(history, 22, R.id.list_item_reward_tv_amount));
        assertEquals("Daily sign-in", cell(history, 22, R.id.list_item_reward_tv_action));

        // Earn: the portal's tasks with the local titles; the ad stand-in has no video to show.
        screen.findViewById(R.id.layout_rewards_btn_earn).performClick();
        idle();
        assertTrue(top(activity) instanceof EarnRewardsFragment);
        ListView tasks = rows(activity, 11);
        // Both start at -1 and take the index of the task whose action is 3 (video) or 2 (daily).
        // The loop scans every row, so it does not depend on the tasks' order.
        int video = -1, daily = -1;
        for (int i = 0; i < tasks.getCount(); i++) {
            EarnRewardsFragment.RewardTask task = (EarnRewardsFragment.RewardTask) tasks.getItemAtPosition(i);
            if (task.getAction() == 3) video = i;
            if (task.getAction() == 2) daily = i;
        }
        assertEquals("Watch a video", cell(tasks, video, R.id.list_item_reward_earn_tv_title));
        // Signed in today: the daily task is done, struck through and sorted last.
        assertEquals(tasks.getCount() - 1, daily);
        // The title is read from a fresh row view, and its paint flags must include
        // strike-through.
        TextView dailyTitle = (TextView) tasks.getAdapter().getView(daily, null, tasks).findViewById(R.id.list_item_reward_earn_tv_title);
        assertTrue((dailyTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        tasks.performItemClick(tasks, video, video);
        assertEquals("No more videos for today", ShadowToast.getTextOfLatestToast());

        // Back on the history: the balance and the first page show again.
        activity.onBackPressed();
        idle();
        // 20 rather than 23: coming back shows only the first page again, not the pages loaded
        // before.
        assertEquals(20, rows(activity, 20).getCount());
        assertEquals("I have 10 Diamonds!", balance(activity));
    }

    static String balance(UTKActivity activity) {
        return ((TextView) top(activity).getView().findViewById(R.id.layout_rewards_tv_balance)).getText().toString();
    }

    @Test
    public void aPullAfterTheLastPageShowsTheNewBalance() throws Exception {
        JSONObject me = login("rewards_puller", "rewards-password"); // daily sign-in: +10
        JSONObject admin = login("admin", "admin-password");
        signIn("rewards_puller", "rewards-password");
        UTKActivity activity = startMain();
        openDrawerItem(activity, 4);
        assertEquals(1, rows(activity, 1).getCount());
        assertEquals("I have 10 Diamonds!", balance(activity));
        MessageListFragmentTest.awaitLastPage(activity);

        call(String.format("http://api.portal.example/user/%d/diamonds/send", me.getLong("uid")), "amount", "10",
                "me", Long.toString(admin.getLong("uid")), "token", admin.getString("token"));
        MessageListFragmentTest.pull(activity);
        // Two entries after the pull: the daily sign-in and the new transfer.
        rows(activity, 2);
        assertEquals("I have 20 Diamonds!", balance(activity));
    }

    @Test
    public void anExpiredSignInGetsThePortalsAnswerOnTheHistoryAndTheTasks() throws Exception {
        // The same token replacement as in the reports test: signIn's account gets "expired" as
        // its stored token.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(
                signIn("rewards_expired", "rewards-password"), UTKActivity.AUTH_TOKEN_TYPE, "expired");
        UTKActivity activity = startMain();
        openDrawerItem(activity, 4);
        assertEquals("Invalid Token", error(activity));
        // The tasks screen, opened directly, must also show the portal's refusal.
        activity.switchFragments(new EarnRewardsFragment());
        assertEquals("Invalid Token", error(activity));
    }
}
