/*
 * Shows the signed-in user's conversations as a list that is fetched from the messaging API one
 * page at a time. Both load() and a pull to refresh set currentPage to 0 and call
 * loadConversations(). That method increments the page before posting it, so currentPage holds the
 * page last asked for. On page 1 the response callback rebuilds the list through setUpList(); on
 * later pages it appends the new items and notifies the adapter. The refresh listener, the scroll
 * listener and the callback share the isLoadingMore flag, so that a refresh or a scroll load is
 * not started while one of them is still running.
 */
package io.utk.ui.fragment.messaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.Conversation;
import io.utk.model.Message;
import io.utk.ui.adapter.ConversationsAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.UserAccountFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment {
    private ListView listView;
    private ArrayList<Conversation> conversations;
    private ConversationsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a refresh or a scroll-triggered page load is in flight. It is cleared by the
     * success path and by the past-the-last-page path of the callback.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the page last requested. A value of 0 means the next request is for page 1,
     * because loadConversations() increments it before sending.
     */
    private int currentPage = 0;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Conversations";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return utkActivity.currentUser != null ? utkActivity.currentUser.getName() : null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list_refreshable, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_basic_list_swipe_refresh);
        this.listView = (ListView) rootView.findViewById(android.R.id.list);

        // Created once per view, and every page is written into this same instance.
        this.conversations = new ArrayList<>();

        ViewUtils.initSwipeRefreshLayoutColors(this.swipeRefreshLayout)
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull that arrives during a running load is dropped. The spinner is
                        // stopped at once, because no request of its own would ever stop it.
                        if (ConversationListFragment.this.isLoadingMore) {
                            LogUtils.log(ConversationListFragment.class, "Already loading, no need to load again.");
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }

                        // Marking the load as running before it starts keeps the scroll listener
                        // from firing a second request. Page 0 makes the next request ask for page
                        // 1, which replaces the list.
                        isLoadingMore = true;
                        currentPage = 0;
                        loadConversations();
                    }
                });

        return rootView;
    }

    @Override
    public void load() {
        // Without a user there is no uid or token to send, so an error is shown instead of a
        // request.
        if (utkActivity.currentUser == null) {
            showError(true, "You need to be logged in.");
        } else {
            // Also the retry after a failed first page, which must ask for page 1 again.
            currentPage = 0;
            loadConversations();
        }
    }

    private void loadConversations() {
        if (!isLiving()) {
            return;
        }

        // An API_STATUS of 2 or more stops here with an error before currentPage is incremented,
        // so the next attempt asks for the same page.
        if (this.utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, "We're currently under very heavy load, please try again later.");
            return;
        }

        // The full-screen progress shows for a first load or a refresh (page 0), but not for a
        // scroll load, and not while the swipe spinner is already showing.
        if (!this.isLoadingMore || this.currentPage == 0) {
            if (!this.swipeRefreshLayout.isRefreshing()) {
                showProgress(true);
            }
        }

        // Incrementing before the request lets the callback read the page it asked for: after
        // load(), currentPage goes from 0 to 1 and the callback sees 1.
        this.currentPage++;

        // Posts the page number, the user's uid and the token as multipart fields, and receives
        // the body as a string.
        Ion.with(getActivity())
                .load(API.URL_USER_MESSAGING_CONVERSATIONS).setMultipartParameter("page", Integer.toString(this.currentPage))
                .setMultipartParameter("me", Long.toString(this.utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", this.utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String resultString) {
                        // Checked again here, since the fragment can stop living while the request
                        // runs.
                        if (!isLiving()) {
                            return;
                        }

                        // A failed request or an empty body goes to the error view with the
                        // exception's message, or with a fixed text when there is no exception.
                        if (exception != null || TextUtils.isEmpty(resultString)) {
                            LogUtils.log(ConversationListFragment.class, "Failed to get conversation list.", exception);
                            showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                            return;
                        }

                        try {
                            JSONObject resultJsonObject = new JSONObject(resultString);

                            // Only success 1 together with code 200 counts as a page of results.
                            // If either key is missing, getInt throws JSONException, which lands
                            // in the catch below.
                            if (resultJsonObject.getInt("success") == 1 && resultJsonObject.getInt("code") == 200) {
                                // Page 1 (a refresh or a retry) replaces the whole list, while
                                // scroll loads append. Clearing here, after a good response,
                                // means a failed refresh keeps the old items.
                                if (ConversationListFragment.this.currentPage == 1) {
                                    ConversationListFragment.this.conversations.clear();
                                }

                                JSONArray conversationsArray = resultJsonObject.getJSONArray("conversations");
                                JSONObject dataObject;

                                for (int i = 0; i < conversationsArray.length(); i++) {
                                    dataObject = conversationsArray.getJSONObject(i);

                                    // MessageListFragment passes sender name, receiver uid and
                                    // receiver name as the third to fifth Message arguments; here
                                    // they are an empty string, 0 and the friend's name.
                                    // NumberUtils converts the time string to milliseconds.
                                    ConversationListFragment.this.conversations.add(
                                            new Conversation(
                                                    dataObject.getLong("friend_uid"),
                                                    dataObject.getString("friend_name"),
                                                    dataObject.getString("friend_avatar"),
                                                    new Message(
                                                            dataObject.getLong("last_msg_id"),
                                                            dataObject.getLong("last_msg_sender_uid"),
                                                            "",
                                                            0,
                                                            dataObject.getString("friend_name"),
                                                            dataObject.getString("last_msg_text"),
                                                            dataObject.getInt("last_msg_status"),
                                                            NumberUtils.getMillisecondsFromTimestamp(dataObject.getString("last_msg_time"))
                                                    )
                                            )
                                    );
                                }

                                // The first page, also on a refresh, builds the adapter and the
                                // listeners. Later pages reuse it, since it holds this same list
                                // object.
                                if (ConversationListFragment.this.currentPage == 1) {
                                    setUpList();
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                                // Stops the swipe spinner in case this load came from a pull to
                                // refresh.
                                ConversationListFragment.this.swipeRefreshLayout.setRefreshing(false);

                                ConversationListFragment.this.isLoadingMore = false;
                            } else if (currentPage == 1) {
                                showError(true, "No conversations found.\n\nTo send a user a message, open their profile page and click on their name.");
                            } else {
                                // Past the last page: paging stops until a refresh builds the
                                // list again, and a pull to refresh is no longer dropped.
                                listView.setOnScrollListener(null);
                                swipeRefreshLayout.setRefreshing(false);
                                isLoadingMore = false;
                            }
                        } catch (JSONException jsonex) {
                            LogUtils.log(ConversationListFragment.class, "Failed to get conversation list.", jsonex);
                            showError(true, jsonex.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Binds the current list to the list view and installs the click, long-click and scroll
     * listeners. The callback calls it only on page 1.
     */
    private void setUpList() {
        if (!isLiving()) {
            return;
        }

        // An empty first page shows the empty view and installs no listeners, so scrolling
        // requests no further pages.
        if (this.conversations.isEmpty()) {
            showEmpty(true);
            return;
        }

        showMain(true);

        // A new adapter is made on each page-1 load and replaces the one from the previous load.
        this.adapter = new ConversationsAdapter(getActivity(), this.conversations);

        // The animation wrapper is built even when animations are off; Constants.ENABLE_ANIMATIONS
        // picks which adapter the list view gets.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(this.adapter);
        animationAdapter.setAbsListView(this.listView);

        this.listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? this.adapter : animationAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // Tapping a row opens that conversation's messages.
                Conversation thisConversation = adapter.getItem(position);
                utkActivity.switchFragments(MessageListFragment.newInstance(thisConversation));
            }
        });

        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Conversation conversation = adapter.getItem(position);

                // Option order matters: index 0 opens the conversation, and index 1, labelled with
                // the friend's name, opens the friend's profile.
                String[] options = {"Open", conversation.getFriendName()};

                new AlertDialog.Builder(getActivity())
                        .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        utkActivity.switchFragments(MessageListFragment.newInstance(conversation));
                                        break;

                                    case 1:
                                        utkActivity.switchFragments(UserAccountFragment.newInstance(conversation.getFriendUid()));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).show();

                // Returning true marks the long press as handled, so the item click does not also
                // fire.
                return true;
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With firstVisibleItem 5 and 8 rows visible, lastItem is 14. With 20 rows loaded
                // the threshold is 10, so a load starts. With 10 rows or fewer the threshold is 0
                // or below, so any onScroll call starts one.
                int lastItem = firstVisibleItem + 1 + visibleItemCount;

                // Load the next page once the list is scrolled near its end
                if (lastItem > (totalItemCount - 10) && !isLoadingMore) {
                    LogUtils.log(ConversationListFragment.class, "Attempting to load more items.");

                    // Set before the call so that the many onScroll calls that follow do not start
                    // duplicate requests.
                    isLoadingMore = true;

                    loadConversations();
                }
            }
        });
    }
}
