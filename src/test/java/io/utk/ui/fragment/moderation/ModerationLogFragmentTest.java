/*
 * Drives the moderation log screen from Home. It seeds content of type 3 and has the moderator
 * delete one piece, then picks that type in the spinner and scrolls to load more rows. It checks
 * the newest entries, then opens what a row names and, through a long press, the acting
 * moderator's account. Spinner position 2 stands for type 3, just as position 1 gives type 2 in
 * ReportsListFragmentTest.pullThenPickMods.
 */
package io.utk.ui.fragment.moderation;

import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.UserAccountFragment;

import static io.utk.ui.fragment.moderation.ReportsListFragmentTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModerationLogFragmentTest extends AppTestCase {

    @Test
    public void aModeratorPagesThroughTheLogOfATypeAndOpensWhatItNames() throws Exception {
        JSONObject uploader = login("mlf_uploader", "mlf-password");
        // Every upload here has type 3, so all of them, and the deletion, fall under the type
        // picked with spinner position 2 below.
        for (int i = 1; i <= 20; i++) upload("mlf_uploader", "mlf-password", 3, "Logged seed " + i, 1);
        long removed = upload("mlf_uploader", "mlf-password", 3, "Removed seed", 1);
        JSONObject moderator = account("moderator", "moderator-password");
        // The deletion is the newest event and carries the reason "Broken seed", so the log lists
        // it before the uploads.
        call("http://api.portal.example/3/" + removed + "/delete", "reason", "Broken seed",
                "me", moderator.getLong("uid"), "token", moderator.getString("token"));
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_moderation_log).performClick();
        idle();
        ((Spinner) activity.findViewById(R.id.layout_moderation_reports_spinner)).setSelection(2);
        idle();

        // Row 19 is the last row of a 20-row first page, so selecting it makes the list ask for
        // the next page.
        rows(activity, 20).setSelection(19);
        ListView list = rows(activity, 21);
        // Newest first: the removal, then the removed seed's own "Added" entry, then the last seed
        // from the loop.
        assertEquals("Removed", rowText(list, 0, R.id.list_item_moderation_log_tv_action));
        assertEquals("Broken seed", rowText(list, 0, R.id.list_item_moderation_log_tv_message));
        assertEquals("Added", rowText(list, 1, R.id.list_item_moderation_log_tv_action));
        assertEquals("Logged seed 20", rowText(list, 2, R.id.list_item_moderation_log_tv_name));

        // Position 2 is "Logged seed 20", so the tap must open that content's screen.
        list.performItemClick(null, 2, 2);
        idle();
        assertTrue(top(activity) instanceof ContentViewFragmentStatic);
        activity.onBackPressed();
        idle();
        // After going back, a first page of 20 rows is expected again rather than the 21 seen
        // before.
        list = rows(activity, 20);
        // Row 0 is the removal, so the long-press dialog offers its moderator, and picking that
        // entry opens their account.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickDialogItem("Moderator: moderator");
        assertTrue(top(activity) instanceof UserAccountFragment);
    }
}
