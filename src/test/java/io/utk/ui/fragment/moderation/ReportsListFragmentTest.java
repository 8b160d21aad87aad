/*
 * Tests the moderator's reports list together with the moderation log it shares code paths with.
 * The tests cover paging through reports and opening the map or uploader a report names, and the
 * hidden Home buttons and refused access for a plain account. They also cover the portal's error
 * text when the stored token is expired, and a content type picked while a pull-to-refresh is
 * still waiting. rowText and firstType read what the list adapter renders or holds, and
 * ModerationLogFragmentTest reuses rowText.
 */
package io.utk.ui.fragment.moderation;

import android.accounts.AccountManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.UserAccountFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportsListFragmentTest extends AppTestCase {

    /**
     * Asks the adapter for a fresh row view with no recycled view, so it reads what that position
     * would show even when the row is off screen.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aModeratorPagesThroughReportsAndOpensWhatTheyName() throws Exception {
        // The reporter and the uploader are separate accounts, so the long press later can offer
        // the uploader by name.
        JSONObject reporter = login("rlf_reporter", "rlf-password");
        login("rlf_uploader", "rlf-password");
        long id = upload("rlf_uploader", "rlf-password", 1, "Reported map", 1);
        // Twenty-one reports on one map: one more than a first page of 20, so a second page has to
        // be fetched. Report type 3 is the one row 0 later labels "Stolen content".
        for (int i = 0; i < 21; i++) {
            call("http://api.portal.example/1/" + id + "/report", "type", 3, "message", "Copied " + i,
                    "me", reporter.getLong("uid"), "token", reporter.getString("token"));
        }
        JSONObject moderator = account("moderator", "moderator-password");
        UTKActivity activity = startMain();
        // For the moderator the moderation block is visible; for a plain account the next test
        // expects it to be GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home_moderation_layout).getVisibility());
        activity.findViewById(R.id.layout_home_btn_reports).performClick();
        idle();

        // Row 19 ends the first page; selecting it should bring the count to 21.
        rows(activity, 20).setSelection(19);
        ListView list = rows(activity, 21);
        // Every report names the same map and reporter, so row 0 holds these values whatever order
        // the reports come in.
        assertEquals("Reported map", rowText(list, 0, R.id.list_item_report_tv_name));
        assertEquals("Stolen content", rowText(list, 0, R.id.list_item_report_tv_type));
        assertEquals("rlf_reporter", rowText(list, 0, R.id.list_item_report_tv_reporter));

        // A tap opens the reported content; the long press further down offers its uploader
        // instead.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        activity.onBackPressed();
        idle();
        // Back from the content, a first page of 20 rows is expected again.
        list = rows(activity, 20);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickDialogItem("Uploader: rlf_uploader");
        assertTrue(top(activity) instanceof UserAccountFragment);
    }

    @Test
    public void aPlainUserHasNoModerationButtonsAndNoAccess() throws Exception {
        account("rlf_plain", "rlf-password");
        UTKActivity activity = startMain();
        // With the buttons hidden, the fragments are then opened directly to show that each screen
        // refuses on its own, with the same message.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_home_moderation_layout).getVisibility());
        activity.switchFragments(new ReportsListFragment());
        assertEquals("You don't have the required permissions to access this.", error(activity));
        activity.switchFragments(new ModerationLogFragment());
        assertEquals("You don't have the required permissions to access this.", error(activity));
    }

    @Test
    public void anExpiredSignInGetsThePortalsAnswerOnReportsAndTheLog() throws Exception {
        // signIn returns the account; its stored token is then replaced with "expired", so the
        // first portal call of each screen is refused and the screen shows the portal's text.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(
                signIn("moderator", "moderator-password"), UTKActivity.AUTH_TOKEN_TYPE, "expired");
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_reports).performClick();
        assertEquals("Invalid Token", error(activity));
        // Back to Home first, since the moderation log button lives there.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.layout_home_btn_moderation_log).performClick();
        assertEquals("Invalid Token", error(activity));
    }

    /** The content type of the first row of the top screen's list, once it has one. */
    static int firstType(UTKActivity activity) throws Exception {
        // Any row that is not a Report is cast to ModerationLog, so the top screen must be one of
        // these two lists.
        Object row = rows(activity, 1).getItemAtPosition(0);
        return row instanceof ReportsListFragment.Report ? ((ReportsListFragment.Report) row).getContentType()
                : ((ModerationLogFragment.ModerationLog) row).getContentType();
    }

    /** Opens a list from Home, pulls the maps to refresh and picks mods before the answer. */
    static void pullThenPickMods(UTKActivity activity, int button) throws Exception {
        // A list opened from Home starts on spinner position 0, which is type 1 (maps).
        activity.findViewById(button).performClick();
        idle();
        assertEquals(1, firstType(activity));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.layout_basic_list_swipe_refresh);
        // setRefreshing(true) only shows the spinner and does not notify the listener. So the
        // listener is read from the private mListener field by reflection and called by hand, as a
        // user's pull would. The field name must match the support library's own.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        ((Spinner) activity.findViewById(R.id.layout_moderation_reports_spinner)).setSelection(1);
        assertEquals(2, firstType(activity));
        // Returns to Home so that a second call can press another button.
        activity.onBackPressed();
        idle();
    }

    @Test
    public void anotherTypePickedDuringAPullShowsItsRows() throws Exception {
        JSONObject reporter = login("rlf_picker", "rlf-password");
        login("rlf_maker", "rlf-password");
        for (int type = 1; type <= 2; type++) {
            // One upload of type 1 and one of type 2, each reported once (report type 1). For
            // example, the second pass posts to ".../2/<id>/report". This gives both lists a first
            // row for each type.
            call("http://api.portal.example/" + type + "/" + upload("rlf_maker", "rlf-password", type, "Picked " + type, 1) + "/report",
                    "type", 1, "message", "Picked", "me", reporter.getLong("uid"), "token", reporter.getString("token"));
        }
        account("moderator", "moderator-password");
        UTKActivity activity = startMain();
        pullThenPickMods(activity, R.id.layout_home_btn_reports);
        // The same pull-then-pick sequence must hold for the moderation log as for the reports
        // list.
        pullThenPickMods(activity, R.id.layout_home_btn_moderation_log);
    }
}
