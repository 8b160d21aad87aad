/*
 * Robolectric tests for the comment screen: a content item of type 3 is fetched through
 * GetContent, handed to CommentListFragment.newInstance in preview or full mode, and its rows are
 * tapped through the adapter. Comments are written both through the UI, using compose, the
 * long-press menu and dialogs driven by type and press, and directly against the portal API
 * through call. The API is then read back to check what the server stored. Tests switch accounts
 * between startMain calls to compare what a guest, the author, another reader and a moderator may
 * do.
 */
package io.utk.ui.fragment;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Comment;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentListFragmentTest extends AppTestCase {

    /** Loads a seed (type 3) as the content screen does and opens its comments. */
    static ListView open(UTKActivity activity, long id, boolean preview) throws Exception {
        // The array carries the loaded Content out of the listener; error and empty leave it null,
        // so waitUntil keeps polling.
        final Content[] content = new Content[1];
        new GetContent().setLoadListener(new GetContentListener() {
            public void error(Exception exception, int statusCode, String errorMessage) {}
            public void loadFinished(Exception exception, Object object) { content[0] = (Content) object; }
            public void empty() {}
        }).getSingleContent(activity, 3, id, 0, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return content[0] != null; }
        });
        // switchFragments puts the comment screen on top, and rows then polls for it.
        activity.switchFragments(CommentListFragment.newInstance(content[0], preview));
        return rows(activity);
    }

    /** The list of the comment screen on top, once its rows are there. */
    static ListView rows(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            // The view check comes first because list reads top(activity).getView() and would fail
            // on a null view.
            public Boolean call() { return top(activity).getView() != null && list(activity).getAdapter() != null; }
        });
        return list(activity);
    }

    static ListView list(UTKActivity activity) {
        return (ListView) top(activity).getView().findViewById(android.R.id.list);
    }

    /** Taps the row of the comment with that text (row 0 is the compose button). */
    static void tap(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        // Starting at 1 skips the compose row, and rows whose item is not a Comment are passed
        // over; only the first match is tapped, and a miss fails the test.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Comment && ((Comment) adapter.getItem(i)).getComment().equals(text)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no comment " + text);
    }

    /**
     * Whether the text was posted is left to the caller, who checks the toast that follows OK.
     */
    static void compose(UTKActivity activity, String text) {
        top(activity).getView().findViewById(R.id.list_comments_compose).performClick();
        idle();
        type(text);
        press("OK");
    }

    static void post(JSONObject login, long id, String text) throws Exception {
        // Sends the comment with parent 0 as the given account, using the uid and token from its
        // login JSON.
        call("http://api.portal.example/3/" + id + "/comments/create", "comment", text, "parent", 0,
                "me", login.getLong("uid"), "token", login.getString("token"));
    }

    /** The comment as the portal has it now, or null. */
    static JSONObject comment(long id, String text) throws Exception {
        // Only the first page of comments is searched, so a comment pushed past it reads as
        // absent, and a page with no comments array also gives null.
        JSONObject page = call("http://api.portal.example/3/" + id + "/comments/1");
        JSONArray comments = page.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("comment").equals(text)) return comments.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void theFullListOpensFromThePreviewAndTakesANewComment() throws Exception {
        JSONObject writer = account("clf_writer", "clf-password");
        long id = upload("clf_writer", "clf-password", 3, "Comment preview seed", 1);
        // Twenty-five posts fill the preview's first page, so the preview ends with Read more.
        for (int i = 1; i <= 25; i++) post(writer, id, "Comment number " + i);
        UTKActivity activity = startMain();
        // A row of the preview opens the full list, and so does "Read more" under a full page.
        ListView preview = open(activity, id, true);
        CommentListFragment previewFragment = (CommentListFragment) top(activity);
        // Row 1 is a comment, since row 0 is compose; tapping it in preview mode must put a
        // different fragment on top.
        preview.performItemClick(null, 1, 1);
        idle();
        assertNotSame(previewFragment, top(activity));
        activity.onBackPressed();
        // Back on the preview, it shows the first page again, with "Read more" as its last row.
        preview = rows(activity);
        // Row 1 holds comment 25, the last one posted, so the list runs newest first.
        assertEquals("Comment number 25", ((Comment) preview.getAdapter().getItem(1)).getComment());
        // Read more is clicked on a fresh view built from the adapter's last position.
        preview.getAdapter().getView(preview.getAdapter().getCount() - 1, null, preview).performClick();
        idle();
        assertNotSame(previewFragment, top(activity));
        rows(activity);

        // Two letters padded with spaces are still refused as too short, and only a toast is
        // shown.
        compose(activity, "  hi  ");
        assertEquals("Your Comment is too short.", ShadowToast.getTextOfLatestToast());
        compose(activity, "A second comment");
        waitForToast("Comment Posted");
        // The portal is asked whether the comment was stored, not just whether a toast appeared.
        assertTrue(comment(id, "A second comment") != null);
        // The portal refuses the same comment again at once.
        compose(activity, "A second comment");
        waitForToast("You're trying to comment too fast. Try again later.");
    }

    @Test
    public void theAuthorRepliesReportsDeletesAndOpensTheProfile() throws Exception {
        JSONObject author = account("clf_author", "clf-password");
        long id = upload("clf_author", "clf-password", 3, "Comment author seed", 1);
        post(author, id, "My own comment");
        UTKActivity activity = startMain();
        ListView list = open(activity, id, false);

        tap(list, "My own comment");
        assertEquals(Arrays.asList("clf_author", "Reply", "Report", "Delete"), dialogItems());
        clickDialogItem("Reply");
        type("@clf_author thanks");
        press("OK");
        waitForToast("Comment Posted");
        // The reply's parent must equal the original comment's id, so Reply posts under that
        // comment.
        assertEquals(comment(id, "My own comment").getLong("id"), comment(id, "@clf_author thanks").getLong("parent"));

        tap(list, "My own comment");
        clickDialogItem("Report");
        waitForToast("Comment reported");
        tap(list, "My own comment");
        clickDialogItem("Delete");
        waitForToast("Comment deleted");
        // The row stays in the list after the delete, so the tap below still finds it, and the
        // menu's name item opens the author's profile.
        assertNull(comment(id, "My own comment"));

        tap(list, "My own comment");
        clickDialogItem("clf_author");
        assertTrue(top(activity) instanceof UserAccountFragment);
    }

    @Test
    public void onlyAModeratorDeletesOthersCommentsAndGivesAReason() throws Exception {
        JSONObject author = login("clf_other", "clf-password");
        long id = upload("clf_other", "clf-password", 3, "Comment moderation seed", 1);
        post(author, id, "Buy cheap diamonds here");

        // A guest reads but may not write.
        UTKActivity activity = startMain();
        open(activity, id, false);
        top(activity).getView().findViewById(R.id.list_comments_compose).performClick();
        // The toast is checked straight after the click, with no idle in between.
        assertEquals("You have to Login/Register first.", ShadowToast.getTextOfLatestToast());

        account("clf_reader", "clf-password");
        activity = startMain();
        tap(open(activity, id, false), "Buy cheap diamonds here");
        // A signed-in reader who is not the author gets no Delete.
        assertEquals(Arrays.asList("clf_other", "Reply", "Report"), dialogItems());

        JSONObject moderator = account("moderator", "moderator-password");
        activity = startMain();
        tap(open(activity, id, false), "Buy cheap diamonds here");
        // For the moderator, Delete asks for a reason: the typed note, then the first entry of the
        // list in the dialog window.
        clickDialogItem("Delete");
        type("sold for real money");
        find(window(), ListView.class).performItemClick(null, 0, 0);
        waitForToast("Comment deleted");
        assertNull(comment(id, "Buy cheap diamonds here"));
        JSONObject log = call("http://api.portal.example/content/moderation/log", "contentType", 3, "page", 1,
                "me", moderator.getLong("uid"), "token", moderator.getString("token")).getJSONArray("logs").getJSONObject(0);
        // The first log entry must carry action 13 and a message that starts with Spam, a newline,
        // then the typed note.
        assertEquals(13, log.getInt("action"));
        assertTrue(log.getString("message"), log.getString("message").startsWith("Spam\nsold for real money"));
    }
}
