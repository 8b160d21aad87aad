package io.utk.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.utk.creator.texturepack.R;
import io.utk.model.Notification;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.AddContentTabs;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import org.json.JSONException;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@link android.support.v4.content.WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is handled, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            LogUtils.log(GcmIntentService.class, "GCM message type: " + messageType);
            /*
             * Filter messages based on message type; only regular messages
             * are shown, send errors and deleted messages are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Exceptions are caught here so that completeWakefulIntent below is still reached
                // after a bad payload.
                try {
                    prepareNotification(extras);
                } catch (Exception e) {
                    LogUtils.log(GcmIntentService.class, "Failed to show notification", e);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Prepare the notification
     *
     * @param extras the GCM message data
     */
    private void prepareNotification(Bundle extras) {
        // should the user receive notifications?
        if (!PreferenceUtils.getSavedBoolean(this, "show_notifications", true))
            return;

        // msg_type_id arrives as a string. A missing or non-integer value stops here, before
        // parseInt below could throw.
        if (!extras.containsKey("msg_type_id") || !NumberUtils.isInteger(extras.getString("msg_type_id"))) {
            LogUtils.log(GcmIntentService.class, "GCM messages doesn't contain a valid message type id (" + extras.getString("msg_type_id") + ")");
            return;
        }

        // The whole GCM payload is carried to UTKActivity and delivered when the notification is
        // tapped.
        final Intent intent = new Intent(this, UTKActivity.class);

        intent.putExtras(extras);

        // notification stuff
        // will be initialized after the message was read
        String contentTitle = "";
        // These defaults are kept only by type 20, which sets none of them.
        String contentText = "";
        String contentInfo = "";
        int notificationId = 0;
        long notificationWhen = 0L;
        String avatarUrl = "";
        // get the message type
        int messageType = Integer.parseInt(extras.getString("msg_type_id"));
        // Check for type
        switch (messageType) {
            // Each type has a fixed notification id of 240 plus the type. A newer message of the
            // same type therefore replaces the shown one instead of stacking.
            case 2:

                // if me_id is the same as followed_by_id, the message should NOT be shown
                if (!extras.getString("me_id").equals(extras.getString("followed_by_id"))) {
                    // set avatar url
                    avatarUrl = String.format(API.URL_USER_AVATAR, Long.parseLong(extras.getString("followed_by_id")));
                    // define notification id
                    notificationId = 242;
                    // define extra info
                    contentInfo = (extras.containsKey("me_name")) ?
                            extras.getString("me_name") :
                            "";
                    // define a title text
                    contentTitle = extras.getString("followed_by_name") + " followed you!";
                    // define text
                    contentText = "Tap to view this User";
                    // set the timestamp
                    notificationWhen = System.currentTimeMillis();
                } else {
                    // do not create a notification, content will not be imported, too
                    return;
                }
                break;
            // liked_what_type is a 1-based index into CONTENT_TITLES: 1 picks the first title,
            // while 0 or a value past the end throws.
            case 3:

                // if liked_who_id is the same as liker_id, the message should NOT be shown
                if (!extras.getString("liked_who_id").equals(extras.getString("liker_id"))) {
                    // set avatar url
                    avatarUrl = String.format(API.URL_USER_AVATAR, Long.parseLong(extras.getString("liker_id")));
                    // define notification id
                    notificationId = 243;
                    // set the name of the content (map, skin, texturepack etc)
                    String contentName = AddContentTabs.CONTENT_TITLES[Integer.parseInt(extras.getString("liked_what_type")) - 1];
                    // define extra info
                    contentInfo = (extras.containsKey("liked_who_name")) ?
                            extras.getString("liked_who_name") :
                            "";
                    // define a title text
                    contentTitle = extras.getString("liker_name") + " liked your " + contentName;
                    // define text
                    contentText = "Tap to view your " + contentName;
                    // set the timestamp
                    notificationWhen = System.currentTimeMillis();
                } else {
                    // do not create a notification, content will not be imported, too
                    return;
                }
                break;
            // Uses the same 1-based title lookup on commented_what_type. A missing comment_msg is
            // printed as "null" inside the quotes.
            case 4:

                // if commented_whose_id is the same as commenter_id, the message should NOT be shown
                if (!extras.getString("commented_whose_id").equals(extras.getString("commenter_id"))) {
                    // set avatar url
                    avatarUrl = String.format(API.URL_USER_AVATAR, Long.parseLong(extras.getString("commenter_id")));
                    // define notification id
                    notificationId = 244;
                    // set the name of the content (map, skin, texturepack etc)
                    String contentName = AddContentTabs.CONTENT_TITLES[Integer.parseInt(extras.getString("commented_what_type")) - 1];
                    // define extra info
                    contentInfo = (extras.containsKey("commented_whose_name")) ?
                            extras.getString("commented_whose_name") :
                            "";
                    // define a title text
                    contentTitle = extras.getString("commenter_name") + " posted a comment on your " + contentName;
                    // define text
                    contentText = "\"" + extras.getString("comment_msg") + "\"";
                    // set the timestamp
                    notificationWhen = System.currentTimeMillis();
                } else {
                    // do not create a notification, content will not be imported, too
                    return;
                }
                break;
            // A reply to a comment needs no content title lookup. The commenter's name fills the
            // positional format argument.
            case 5:

                // if commented_parent_author_id is the same as commenter_id, the message should NOT be shown
                if (!extras.getString("commented_parent_author_id").equals(extras.getString("commenter_id"))) {
                    // set avatar url
                    avatarUrl = String.format(API.URL_USER_AVATAR, Long.parseLong(extras.getString("commenter_id")));
                    // define notification id
                    notificationId = 245;
                    // define extra info
                    contentInfo = (extras.containsKey("commented_parent_author_name")) ?
                            extras.getString("commented_parent_author_name") :
                            "";
                    // define a title text
                    contentTitle = String.format("%1$s replied to your comment", extras.getString("commenter_name"));
                    // define text
                    contentText = "\"" + extras.getString("comment_msg") + "\"";
                    // set the timestamp
                    notificationWhen = System.currentTimeMillis();
                } else {
                    // do not create a notification, content will not be imported, too
                    return;
                }
                break;
            // Unlike types 2 to 5 there is no self-check here. messaging_sender_id must parse as a
            // long for the avatar URL.
            case 6:

                // set avatar url
                avatarUrl = String.format(API.URL_USER_AVATAR, Long.parseLong(extras.getString("messaging_sender_id")));
                // define notification id
                notificationId = 246;
                // define extra info
                contentInfo = (extras.containsKey("messaging_receiver_name")) ?
                        extras.getString("messaging_receiver_name") :
                        "";
                // define a title text
                contentTitle = String.format("%1$s sent you a message", extras.getString("messaging_sender_name"));
                // define text
                contentText = "\"" + extras.getString("messaging_message_text") + "\"";
                // set the timestamp
                notificationWhen = System.currentTimeMillis();
                break;
            // No avatar URL for this type. diamonds_amount arrives as a string, like every value.
            case 7:

                // define notification id
                notificationId = 247;
                // define extra info
                contentInfo = (extras.containsKey("diamonds_receiver_name")) ?
                        extras.getString("diamonds_receiver_name") :
                        "";
                // define a title text
                contentTitle = "Received " + extras.getString("diamonds_amount") + " diamonds.";
                // define text
                contentText = extras.getString("diamonds_sender_name") + " sent you " + extras.getString("diamonds_amount") + " diamonds";
                // set the timestamp
                notificationWhen = System.currentTimeMillis();
                break;
            // Deletion notice without an avatar. deleted_what_type uses the same 1-based title
            // lookup.
            case 8:

                // set the name of the content (map, skin, texturepack etc)
                String contentName = AddContentTabs.CONTENT_TITLES[Integer.parseInt(extras.getString("deleted_what_type")) - 1];
                // define notification id
                notificationId = 248;

                // define extra info
                contentInfo = (extras.containsKey("deleted_whose_name")) ?
                        extras.getString("deleted_whose_name") :
                        "";
                // define a title text
                contentTitle = "Your " + contentName + " has been deleted.";
                // define text
                contentText = "Reason: \"" + extras.getString("delete_reason") + "\"";
                // set the timestamp
                notificationWhen = System.currentTimeMillis();
                break;
            // The braces keep rank, rankNames and rankName local to this case. A rank of 1 reads
            // the first entry of ranks_names.
            case 10: {

                // ranks are 1-based, the names array is 0-based
                int rank = Integer.parseInt(extras.getString("rank_new_rank"));
                String[] rankNames = getResources().getStringArray(R.array.ranks_names);
                String rankName = rankNames[rank - 1];
                // define notification id
                notificationId = 250;
                // define extra info
                contentInfo = (extras.containsKey("rank_new_who_name")) ?
                        extras.getString("rank_new_who_name") :
                        "";
                // define a title text
                contentTitle = "Rank up!";
                // define text
                contentText = "Your new rank is \"" + rankName + "\"";
                // set the timestamp
                notificationWhen = System.currentTimeMillis();
                break;
            }
            // Only logged, then shown and saved with the defaults: notification id 0, empty title
            // and text, and a saved time of 0.
            case 20:
                LogUtils.log(GcmIntentService.class, "Update available gcm received!");
                break;
            // Any other type, e.g. 1 or 9, returns without showing or saving anything.
            default:
                LogUtils.log(GcmIntentService.class, "Not showing notification because msg id is not implemented");
                return;
        }

        // The notification is shown before the save, so a failed save still leaves it visible. A
        // runtime exception here skips the save and is logged by onHandleIntent.
        showNotification(intent, notificationId, contentTitle, contentText, contentInfo);


        try {
            // Only a JSONException is caught here. Anything else propagates to the catch in
            // onHandleIntent.
            new Notification(extras, 1, messageType, 0, contentInfo, avatarUrl, contentTitle, contentText, notificationWhen).save(this);
        } catch (JSONException jsonex) {
            LogUtils.log(GcmIntentService.class, "Failed to save gcm notification", jsonex);
        }
    }

    /**
     * The notification id doubles as the PendingIntent request code, so each message type keeps
     * one pending intent.
     */
    private void showNotification(Intent intent, int notificationId, String contentTitle, String contentText, String contentInfo) {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_actionbar)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentInfo(contentInfo)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // just for android L
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                        .setAutoCancel(true);

        // FLAG_UPDATE_CURRENT swaps in the newest extras for an existing pending intent with the
        // same request code, so a tap opens the latest payload of that type.
        mBuilder.setContentIntent(PendingIntent.getActivity(GcmIntentService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));


        mNotificationManager.notify(
                notificationId,
                mBuilder.build());


    }
}
