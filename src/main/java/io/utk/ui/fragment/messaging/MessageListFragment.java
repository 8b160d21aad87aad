/*
 * Shows the messages exchanged with one other user and lets the signed-in user send a new one. A
 * fragment is made by one of two newInstance factories, from a User or from a Conversation. init()
 * copies the friend's uid, name and avatar from whichever of the two is set, preferring the User.
 * load() fetches the whole exchange, builds each Message with names chosen by comparing uids with
 * friendUid, and hands the list to setUpList(), which binds a fresh adapter. send() posts the
 * typed text and, on success, calls load() again.
 */
package io.utk.ui.fragment.messaging;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.Conversation;
import io.utk.model.Message;
import io.utk.model.User;
import io.utk.ui.adapter.MessagesAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.UserAccountFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends BaseFragment {
    /**
     * Filled in init(); it stays 0 when neither a User nor a Conversation was given.
     */
    private long friendUid;
    private String friendName;
    private String friendAvatar;
    /**
     * The signed-in user's name, used for whichever side of a message is not the friend.
     */
    private String myName;
    private ListView listView;
    private ArrayList<Message> messages;
    private MessagesAdapter adapter;
    /**
     * Each factory sets only one of conversation and user; user takes priority in the title and in
     * init().
     */
    private Conversation conversation;
    private User user;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText etMessage;
    private Button btnSend;

    public static MessageListFragment newInstance(Conversation conversation) {
        MessageListFragment fragment = new MessageListFragment();
        fragment.conversation = conversation;

        return fragment;
    }

    public static MessageListFragment newInstance(User user) {
        MessageListFragment fragment = new MessageListFragment();
        fragment.user = user;

        return fragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return this.user != null ? this.user.getDisplayName() : (this.conversation != null ? this.conversation.getFriendName() : null);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_messaging, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_basic_list_swipe_refresh);
        this.listView = (ListView) rootView.findViewById(android.R.id.list);
        this.etMessage = (EditText) rootView.findViewById(R.id.layout_messaging_et_message);
        this.btnSend = (Button) rootView.findViewById(R.id.layout_messaging_btn_send);

        // Clicks go to this fragment's onClick, which sends when the clicked view is btnSend.
        ViewUtils.ripple(this.btnSend).setOnClickListener(this);

        this.etMessage.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE sends; returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(btnSend);
                    return true;
                }

                return false;
            }
        });

        ViewUtils.initSwipeRefreshLayoutColors(this.swipeRefreshLayout)
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull reloads the full exchange, and load() sees the spinner and so
                        // empties the list before refilling it.
                        load();
                    }
                });

        // currentUser must be non-null here, since getName() is called on it directly.
        this.myName = this.utkActivity.currentUser.getName();

        if (this.user != null) {
            this.friendUid = this.user.getUid();
            this.friendName = this.user.getDisplayName();
            this.friendAvatar = this.user.getAvatarUrl();
        } else if (this.conversation != null) {
            this.friendUid = this.conversation.getFriendUid();
            this.friendName = this.conversation.getFriendName();
            this.friendAvatar = this.conversation.getFriendAvatar();
        } else {
            // With neither source, friendUid 0 is sent as the friend, and friendName and
            // friendAvatar stay null.
            LogUtils.log(MessageListFragment.class, "User & Conversation objects are both null :-(");
            this.friendUid = 0;
        }

        this.messages = new ArrayList<>();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first so that any handling in BaseFragment still happens.
        super.onClick(view);

        if (view.getId() == btnSend.getId()) {
            send();
        }
    }

    @Override
    public void load() {
        if (!isLiving()) {
            return;
        }

        // An API_STATUS of 2 or more shows the heavy-load error and sends nothing.
        if (this.utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, "We're currently under very heavy load, please try again later.");
            return;
        }

        // During a pull the swipe spinner already shows progress, so the full-screen progress is
        // used only otherwise.
        if (!this.swipeRefreshLayout.isRefreshing()) {
            showProgress(true);
        }

        LogUtils.log(MessageListFragment.class, "friend: " + Long.toString(this.friendUid));

        // Posts the friend's uid plus the user's uid and token, and receives the body as a string.
        Ion.with(getActivity())
                .load(API.URL_USER_MESSAGING_GET).setMultipartParameter("friend", Long.toString(this.friendUid))
                .setMultipartParameter("me", Long.toString(this.utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", this.utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String resultString) {
                        if (!isLiving()) {
                            return;
                        }

                        // Errors stop the swipe spinner before showing the error view, so a failed
                        // pull does not leave it turning.
                        if (exception != null || TextUtils.isEmpty(resultString)) {
                            LogUtils.log(MessageListFragment.class, "Failed to get message list.", exception);
                            swipeRefreshLayout.setRefreshing(false);
                            showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                            return;
                        }

                        try {
                            JSONObject resultJsonObject = new JSONObject(resultString);

                            // Reads need code 200. A missing success or code key throws
                            // JSONException and goes to the catch.
                            if (resultJsonObject.getInt("success") == 1 && resultJsonObject.getInt("code") == 200) {
                                // The list is emptied only while the pull-to-refresh spinner
                                // shows. Any other call of load() adds the fetched messages to
                                // what the list already holds.
                                if (MessageListFragment.this.swipeRefreshLayout.isRefreshing()) {
                                    MessageListFragment.this.messages.clear();
                                }

                                JSONArray messagesArray = resultJsonObject.getJSONArray("messages");

                                JSONObject dataObject;
                                long senderUid;
                                long receiverUid;

                                for (int i = 0; i < messagesArray.length(); i++) {
                                    dataObject = messagesArray.getJSONObject(i);

                                    // Each side's name comes from comparing its uid with
                                    // friendUid. With friendUid 42, an entry with sender 42 and
                                    // receiver 7 gets friendName as sender and myName as receiver.
                                    senderUid = dataObject.getLong("sender_uid");
                                    receiverUid = dataObject.getLong("receiver_uid");

                                    MessageListFragment.this.messages.add(
                                            new Message(
                                                    dataObject.getLong("id"),
                                                    senderUid,
                                                    senderUid == MessageListFragment.this.friendUid ? MessageListFragment.this.friendName : MessageListFragment.this.myName,
                                                    receiverUid,
                                                    receiverUid == MessageListFragment.this.friendUid ? MessageListFragment.this.friendName : MessageListFragment.this.myName,
                                                    dataObject.getString("text"),
                                                    dataObject.getInt("status"),
                                                    NumberUtils.getMillisecondsFromTimestamp(dataObject.getString("time"))
                                            )
                                    );
                                }

                                // Called after every successful fetch; it rebuilds the adapter
                                // over the same list.
                                setUpList();
                            } else {
                                // A non-success answer is only logged. The lines below still stop
                                // the spinner and show the main view, so an empty exchange is not
                                // shown as an error.
                                LogUtils.log(MessageListFragment.class, "No messages found");
                            }

                            MessageListFragment.this.swipeRefreshLayout.setRefreshing(false);

                            showMain(true);
                        } catch (JSONException jsonex) {
                            LogUtils.log(MessageListFragment.class, "Failed to get message list.", jsonex);
                            swipeRefreshLayout.setRefreshing(false);
                            showError(true, jsonex.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Binds a new MessagesAdapter over messages. With an empty list it only logs and leaves the
     * views as they are.
     */
    private void setUpList() {
        if (!isLiving()) {
            return;
        }

        if (this.messages.size() == 0) {
            LogUtils.log(MessageListFragment.class, "No messages found");
            return;
        }

        showMain(true);

        this.adapter = new MessagesAdapter(getActivity(), this.messages);

        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(this.adapter);
        animationAdapter.setAbsListView(this.listView);

        // Stacking from the bottom fills the list from its lower edge.
        this.listView.setStackFromBottom(true);

        this.listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? this.adapter : animationAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // A tap opens the profile of the message's sender, which is the signed-in user for
                // messages they sent.
                Message thisMessage = adapter.getItem(position);

                LogUtils.log(MessageListFragment.class, "Clicked " + thisMessage.toString());

                utkActivity.switchFragments(UserAccountFragment.newInstance(thisMessage.getSenderUid()));
            }
        });
    }

    private void send() {
        if (!isLiving()) {
            return;
        }

        // Leading and trailing spaces are trimmed before the checks, and the trimmed text is what
        // gets sent.
        String message = this.etMessage.getText().toString().trim();

        if (TextUtils.isEmpty(message)) {
            this.etMessage.setError("No message entered");
            return;
        }

        // Text that fails Helper.checkLength with bounds 1 and 512 gets the too-long error; empty
        // text was already caught above.
        if (!Helper.checkLength(message, 1, 512)) {
            this.etMessage.setError("Message too long");
            return;
        }

        // Once isLiving() holds, the callback cancels this dialog before handling any result.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Sending...");
        progressDialog.show();

        Ion.with(getActivity())
                .load(API.URL_USER_MESSAGING_ADD).setMultipartParameter("message", message)
                .setMultipartParameter("receiver", Long.toString(this.friendUid))
                .setMultipartParameter("me", Long.toString(this.utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", this.utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String resultString) {
                        if (!isLiving()) {
                            return;
                        }

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        if (exception != null || TextUtils.isEmpty(resultString)) {
                            LogUtils.log(MessageListFragment.class, "Failed to send message", exception);
                            Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
                            return;
                        }

                        try {
                            JSONObject resultJsonObject = new JSONObject(resultString);

                            // A send counts as a success only with code 201, unlike reads, which
                            // expect 200.
                            if (resultJsonObject.getInt("success") == 1 && resultJsonObject.getInt("code") == 201) {
                                Toast.makeText(getActivity(), "Message sent", Toast.LENGTH_SHORT).show();
                                // The input is cleared only once the message is sent, so a failed
                                // send keeps the typed text.
                                etMessage.setText("");

                                // No swipe spinner is showing here, so load() shows the
                                // full-screen progress and keeps the current messages before
                                // adding the fetched ones.
                                load();
                            } else {
                                // A non-success answer shows the server's message and code;
                                // getString turns a numeric code into text.
                                Helper.showErrorAlert(getActivity(),
                                        resultJsonObject.getString("message") +
                                                "\n\nCode: " +
                                                resultJsonObject.getString("code"),
                                        null,
                                        true);
                            }
                        } catch (JSONException jsonex) {
                            // A malformed body is logged and shown as an alert, with the exception
                            // passed along.
                            LogUtils.log(MessageListFragment.class, "Failed to send message", jsonex);
                            Helper.showErrorAlert(getActivity(), jsonex.getLocalizedMessage(), jsonex, true);
                        }
                    }
                });
    }
}
