/*
 * Tests private messaging between portal users: sending from a profile's chat button, the
 * conversation list under drawer item 3, pull to refresh and paging to the end. startAs launches
 * the main activity with an account bundle in its intent to pick the current account. message
 * posts straight to the portal as another user, so a conversation exists without driving a second
 * screen. pull and awaitLastPage read private widget fields with ReflectionHelpers, because the
 * refresh listener and the paging scroll listener are not otherwise reachable.
 */
package io.utk.ui.fragment.messaging;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.model.Conversation;
import io.utk.model.Message;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.UserAccountFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageListFragmentTest extends AppTestCase {

    /** The main screen with the named account current, as after adding that account. */
    static UTKActivity startAs(String name) {
        Bundle account = new Bundle();
        account.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        // Robolectric's setup takes the activity through create, start and resume, so it starts
        // with the account extra already in its intent.
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class, new Intent().putExtra("accountBundle", account)).setup().get();
        idle();
        return activity;
    }

    static void send(UTKActivity activity, String text) {
        ((EditText) top(activity).getView().findViewById(R.id.layout_messaging_et_message)).setText(text);
        top(activity).getView().findViewById(R.id.layout_messaging_btn_send).performClick();
    }

    /** A message from sender (a login answer) to the user with uid receiver, sent to the portal. */
    static void message(JSONObject sender, long receiver, String text) throws Exception {
        // Both uids go as strings, together with the sender's token from its login answer.
        call("http://api.portal.example/user/messaging/add", "message", text, "receiver", Long.toString(receiver),
                "me", Long.toString(sender.getLong("uid")), "token", sender.getString("token"));
    }

    static String text(ListView list, int position) {
        // The cast holds only for a list backed by Message items, that is, a message thread.
        return ((Message) list.getItemAtPosition(position)).getText();
    }

    @Test
    public void twoUsersExchangeMessages() throws Exception {
        register("msg_alice", "alice-password");
        register("msg_bob", "bob-password");
        // Only the receiver's uid is needed directly; the sender acts through the app screens.
        long bob = login("msg_bob", "bob-password").getLong("uid");

        // Alice opens Bob's profile and chats with him.
        signIn("msg_alice", "alice-password");
        final UTKActivity alice = startAs("msg_alice");
        alice.switchFragments(UserAccountFragment.newInstance(bob));
        idle();
        // The wait ends when the Follow button turns visible, which marks the profile as loaded
        // and the chat button as ready.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top(alice).getView().findViewById(R.id.layout_account_btn_follow).getVisibility() == View.VISIBLE;
            }
        });
        top(alice).getView().findViewById(R.id.layout_account_open_chat).performClick();
        idle();
        assertTrue(top(alice) instanceof MessageListFragment);
        EditText input = (EditText) top(alice).getView().findViewById(R.id.layout_messaging_et_message);

        // 513 characters are refused before anything is sent; 512 would pass.
        send(alice, new String(new char[513]).replace('\0', 'x'));
        // The error sits on the input itself and the text is left in place for editing; no dialog
        // opens.
        assertEquals("Message too long", input.getError().toString());
        assertEquals(513, input.length());
        assertNull(ShadowDialog.getLatestDialog());

        send(alice, "Hi Bob");
        assertEquals(1, rows(alice, 1).getCount());
        // The thread is fetched again after each send: every message shows once, oldest first.
        send(alice, "Are you there?");
        // rows waits for the given count, so a message shown twice after the refetch would give a
        // wrong count.
        ListView thread = rows(alice, 2);
        assertEquals(2, thread.getCount());
        assertEquals("Hi Bob", text(thread, 0));
        assertEquals("Are you there?", text(thread, 1));

        // Bob finds the conversation under Messages, reads it and answers.
        signIn("msg_bob", "bob-password");
        UTKActivity bobScreen = startAs("msg_bob");
        // Drawer item 3 leads to the conversation list, as the next assertion checks.
        openDrawerItem(bobScreen, 3);
        assertTrue(top(bobScreen) instanceof ConversationListFragment);
        ListView conversations = rows(bobScreen, 1);
        Conversation conversation = (Conversation) conversations.getItemAtPosition(0);
        assertEquals("msg_alice", conversation.getFriendName());
        // Each conversation carries the partner's name and the latest message of the thread.
        assertEquals("Are you there?", conversation.getLastMessage().getText());
        conversations.performItemClick(conversations, 0, 0);
        idle();
        assertTrue(top(bobScreen) instanceof MessageListFragment);
        assertEquals(2, rows(bobScreen, 2).getCount());
        send(bobScreen, "Yes, here");
        thread = rows(bobScreen, 3);
        assertEquals(3, thread.getCount());
        // The reply comes last, after the two earlier messages.
        assertEquals("Yes, here", text(thread, 2));

        // Pull to refresh fetches the whole thread again in place of the old one.
        pull(bobScreen);
        assertEquals(3, rows(bobScreen, 3).getCount());
    }

    /** Pulls the top screen's list to refresh and waits until the refresh is done. */
    public static void pull(UTKActivity activity) throws Exception {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) top(activity).getView().findViewById(R.id.layout_basic_list_swipe_refresh);
        // The spinner is turned on first, because the wait below ends only when the fragment's
        // refresh turns it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
    }

    /** Waits until the top screen's list has asked past its last page and stopped paging. */
    public static void awaitLastPage(UTKActivity activity) throws Exception {
        final ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A cleared scroll listener on the list is taken as the sign that paging stopped
                // after the last page.
                return ReflectionHelpers.getField(list, "mOnScrollListener") == null;
            }
        });
    }

    @Test
    public void conversationsComeBackAfterBackAndAPullAfterTheLastPageShowsANewOne() throws Exception {
        long erin = login("msg_erin", "erin-password").getLong("uid");
        JSONObject frank = login("msg_frank", "frank-password");
        message(frank, erin, "Hello Erin");
        signIn("msg_erin", "erin-password");
        UTKActivity activity = startAs("msg_erin");
        openDrawerItem(activity, 3);
        ListView conversations = rows(activity, 1);
        // Opening a conversation and going back checks that the list is shown again with its data.
        conversations.performItemClick(conversations, 0, 0);
        idle();
        assertTrue(top(activity) instanceof MessageListFragment);
        activity.onBackPressed();
        idle();
        assertEquals("msg_frank", ((Conversation) rows(activity, 1).getItemAtPosition(0)).getFriendName());
        // Paging must be finished before the pull, so the test covers a refresh that comes after
        // the last page.
        awaitLastPage(activity);

        JSONObject grace = login("msg_grace", "grace-password");
        message(grace, erin, "Hi from Grace");
        pull(activity);
        // The pull loads the list anew, so the new conversation from another user appears next to
        // the old one.
        assertEquals(2, rows(activity, 2).getCount());
    }

    @Test
    public void aRetryAfterNoConversationsAsksForTheFirstPageAgain() throws Exception {
        register("msg_carol", "carol-password");
        register("msg_dave", "dave-password");
        long carol = login("msg_carol", "carol-password").getLong("uid");
        signIn("msg_carol", "carol-password");
        UTKActivity activity = startAs("msg_carol");
        openDrawerItem(activity, 3);
        // With no messages yet, the list shows the error layout carrying the portal's empty
        // message.
        final View error = top(activity).getView().findViewById(R.id.layout_error_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((TextView) error.findViewById(R.id.layout_error_text)).getText().toString().startsWith("No conversations found."));

        JSONObject dave = login("msg_dave", "dave-password");
        message(dave, carol, "Hello Carol");
        // After a message arrives, Retry asks for the first page again and the conversation list
        // appears with it.
        error.findViewById(R.id.layout_btn_error).performClick();
        ListView conversations = rows(activity, 1);
        assertEquals("msg_dave", ((Conversation) conversations.getItemAtPosition(0)).getFriendName());
    }
}
