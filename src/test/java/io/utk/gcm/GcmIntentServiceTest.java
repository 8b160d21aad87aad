/*
 * Drives push handling end to end. push sends the receive broadcast with string extras, finds the
 * service the receiver started and calls onHandleIntent on it directly; shown then reads the
 * posted notification and stored reads the saved history. The tests check each message type's
 * title and text, and that tapping a notification or a history row opens the right screen in
 * UTKActivity. They also check that own actions and disabled notifications produce nothing, that
 * an empty message is dropped, and that the history is capped at 25.
 */
package io.utk.gcm;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.model.Notification;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.UserAccountFragment;
import io.utk.ui.fragment.messaging.MessageListFragment;
import io.utk.ui.fragment.rewards.RewardsListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GcmIntentServiceTest extends AppTestCase {

    /** Plays the push service: the broadcast GcmBroadcastReceiver declares, then the service it starts. */
    static void push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as alternating key and value. With no arguments the loop does not run and
        // the message carries no extras, which the empty-message test relies on.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The intent is handled synchronously on the test thread, not on the IntentService worker,
        // so notifications and stored entries exist as soon as push returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    static android.app.Notification shown(int type) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids follow the type: type 20 is posted under id 0 and every other type
        // under 240 plus the type, so type 7 is read from id 247.
        return shadowOf(manager).getNotification(type == 20 ? 0 : 240 + type);
    }

    static ArrayList<Notification> stored() throws Exception {
        return Notification.getAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachPushTypeIsShownStoredAndOpensItsScreen() throws Exception {
        register("push_me", "push-password");
        register("push_friend", "friend-password");
        String me = Long.toString(login("push_me", "push-password").getLong("uid"));
        String friend = Long.toString(login("push_friend", "friend-password").getLong("uid"));
        signIn("push_me", "push-password");
        // One payload per message type (2 to 8, 10 and 20), naming push_me as the receiver and
        // push_friend as the actor wherever the type has one.
        String[][] pushes = {
                {"msg_type_id", "2", "me_id", me, "followed_by_id", friend, "followed_by_name", "push_friend", "me_name", "push_me"},
                {"msg_type_id", "3", "liked_who_id", me, "liker_id", friend, "liked_what_type", "1", "liked_who_name", "push_me", "liker_name", "push_friend"},
                {"msg_type_id", "4", "commented_whose_id", me, "commenter_id", friend, "commented_what_type", "5",
                        "commented_whose_name", "push_me", "commenter_name", "push_friend", "comment_msg", "Nice skin"},
                {"msg_type_id", "5", "commented_parent_author_id", me, "commenter_id", friend, "commented_parent_author_name", "push_me",
                        "commenter_name", "push_friend", "comment_msg", "I agree"},
                {"msg_type_id", "6", "messaging_sender_id", friend, "messaging_receiver_name", "push_me", "messaging_sender_name", "push_friend",
                        "messaging_message_text", "Hello"},
                {"msg_type_id", "7", "diamonds_receiver_name", "push_me", "diamonds_amount", "25", "diamonds_sender_name", "push_friend"},
                {"msg_type_id", "8", "deleted_what_type", "1", "deleted_whose_name", "push_me", "delete_reason", "Spam"},
                {"msg_type_id", "10", "rank_new_rank", "2", "rank_new_who_name", "push_me"},
                {"msg_type_id", "20"}};
        // Expected title and text for the payload at the same index; the type 20 payload shows
        // empty strings for both.
        String[][] texts = {{"push_friend followed you!", "Tap to view this User"}, {"push_friend liked your Map", "Tap to view your Map"},
                {"push_friend posted a comment on your Skin", "\"Nice skin\""}, {"push_friend replied to your comment", "\"I agree\""},
                {"push_friend sent you a message", "\"Hello\""}, {"Received 25 diamonds.", "push_friend sent you 25 diamonds"},
                {"Your Map has been deleted.", "Reason: \"Spam\""}, {"Rank up!", "Your new rank is \"Member\""}, {"", ""}};
        Intent[] taps = new Intent[pushes.length];
        for (int i = 0; i < pushes.length; i++) {
            push(pushes[i]);
            android.app.Notification notification = shown(Integer.parseInt(pushes[i][1]));
            assertEquals(texts[i][0], notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
            assertEquals(texts[i][1], notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            // Keeps the intent each notification's PendingIntent would launch, so it can be
            // replayed as a tap later.
            taps[i] = shadowOf(notification.contentIntent).getSavedIntent();
            Thread.sleep(5); // stored one after another
        }
        // All nine payloads, type 20 included, end up in the stored history.
        assertEquals(9, stored().size());

        // Tapping the diamonds notification starts the app on the history of the account it is for.
        ActivityController<UTKActivity> controller = Robolectric.buildActivity(UTKActivity.class, taps[5]).setup();
        UTKActivity activity = controller.get();
        idle();
        assertTrue(top(activity) instanceof RewardsListFragment);
        rows(activity, 1);

        // The notification list in the end drawer, newest first, opens a stored payload again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_notifications));
        idle();
        ListView list = (ListView) activity.findViewById(R.id.activity_utk_drawer_end).findViewById(android.R.id.list);
        assertEquals(9, list.getCount());
        assertEquals("Rank up!", ((Notification) list.getItemAtPosition(0)).getTitle());
        list.performItemClick(list, 0, 0);
        // The click starts UTKActivity again; passing that intent to newIntent delivers it to the
        // running activity, as a relaunch of a single instance would.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        idle();
        assertEquals(Long.parseLong(me), (long) (Long) ReflectionHelpers.getField(top(activity), "userId"));

        // Each other payload names its screen: the user who acted, the own profile, the chat.
        String[] users = {friend, me, friend, friend, null, null, null, me, null};
        for (int i : new int[]{0, 1, 2, 3, 4, 6, 7, 8}) {
            // Counting fragments before each tap lets payloads that open nothing, indices 6 and 8,
            // be recognised by an unchanged stack.
            int before = activity.fragmentStack.size();
            controller.newIntent(taps[i]);
            idle();
            // Follow, like, comment and reply open the actor's account; rank-up opens the user's
            // own.
            if (users[i] != null) {
                assertTrue(top(activity) instanceof UserAccountFragment);
                assertEquals(Long.parseLong(users[i]), (long) (Long) ReflectionHelpers.getField(top(activity), "userId"));
            } else if (i == 4) {
                assertTrue(top(activity) instanceof MessageListFragment);
                assertEquals(Long.parseLong(friend), (long) (Long) ReflectionHelpers.getField(top(activity), "friendUid"));
            } else {
                assertEquals(before, activity.fragmentStack.size()); // deleted content, app update: no screen
            }
        }
    }

    @Test
    public void ownActionsAndSwitchedOffNotificationsAreNeitherShownNorStored() throws Exception {
        // In each of the first four payloads the actor and the owner are both user 7, so none of
        // them may be shown or stored.
        push("msg_type_id", "2", "me_id", "7", "followed_by_id", "7", "followed_by_name", "self");
        push("msg_type_id", "3", "liked_who_id", "7", "liker_id", "7", "liked_what_type", "1", "liker_name", "self");
        push("msg_type_id", "4", "commented_whose_id", "7", "commenter_id", "7", "commented_what_type", "1", "commenter_name", "self");
        push("msg_type_id", "5", "commented_parent_author_id", "7", "commenter_id", "7", "commenter_name", "self");
        // With show_notifications off, even a message from another user, 8, is suppressed. commit
        // writes synchronously, so the service already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_notifications", false).commit();
        push("msg_type_id", "6", "messaging_sender_id", "8", "messaging_sender_name", "friend", "messaging_message_text", "Hello");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, stored().size());
    }

    @Test
    public void aMessageWithoutExtrasIsPassedOnAndDropped() throws Exception {
        // A message with no extras at all must be passed on without anything being stored.
        push();
        assertEquals(0, stored().size());
    }

    @Test
    public void theStoredHistoryKeepsTheNewest25() throws Exception {
        // Thirty diamond pushes, each carrying its own amount as a marker, exceed the cap by five.
        for (int amount = 1; amount <= 30; amount++) {
            push("msg_type_id", "7", "diamonds_amount", Integer.toString(amount), "diamonds_sender_name", "admin");
        }
        ArrayList<Notification> notifications = stored();
        assertEquals(25, notifications.size());
        // Amounts 1 to 5 are gone: index 0 holds 6 and index 24 holds 30, so getAll returns the
        // oldest kept entry first.
        assertEquals("Received 6 diamonds.", notifications.get(0).getTitle());
        assertEquals("Received 30 diamonds.", notifications.get(24).getTitle());
    }
}
