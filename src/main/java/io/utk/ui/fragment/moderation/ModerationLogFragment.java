/*
 * Shows a paged moderation log, filtered by the content type picked in a spinner, to a user who
 * holds permission 8. Picking a type resets the list and fetches page 1. Pull-to-refresh fetches
 * page 1 again and replaces the entries. Scrolling near the end fetches the next page.
 * loadModerationLog posts the request as the first user returned for permission 8 and appends the
 * parsed entries to the shared moderationLogs list. It then either builds the list through
 * setUpList or notifies the existing adapter; currentPage and isLoadingMore, shared by the
 * listeners and the callback, keep pages in order and stop duplicate page requests.
 */
package io.utk.ui.fragment.moderation;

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
import android.widget.Spinner;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.ModerationLogAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.UserAccountFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModerationLogFragment extends BaseFragment {
    private Spinner contentTypeSpinner;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ModerationLogAdapter adapter;
    private ArrayList<ModerationLog> moderationLogs;
    /**
     * True while a refresh or a scroll-triggered page is in flight, which keeps the scroll
     * listener from asking again; it is cleared by a successful response or by picking a new
     * content type.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested; zero means nothing has been asked for since the last
     * reset, and the increment before each request makes the first page sent equal 1.
     */
    private int currentPage = 0;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Moderation Log";
    }
    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Nothing is fetched here; fetching starts from the spinner's selection listener.
     */
    @Override
    public void load() {

    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_moderation_reports, container, false);
        contentTypeSpinner = rootView.findViewById(R.id.layout_moderation_reports_spinner);
        swipeRefreshLayout = rootView.findViewById(R.id.layout_basic_list_swipe_refresh);
        listView = rootView.findViewById(android.R.id.list);
        moderationLogs = new ArrayList<>();

        // The request sends the selected position plus one as contentType, so the first entry of
        // R.array.content_types is sent as type 1.
        contentTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.content_types)));
        contentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Dropping the adapter makes the next successful response rebuild the list through
                // setUpList, and the new list object makes answers still pending for the old type
                // fail the identity check in the callback.
                listView.setAdapter(null);
                listView.setOnScrollListener(null);
                moderationLogs = new ArrayList<>();
                isLoadingMore = false;
                currentPage = 0;
                loadModerationLog();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh keeps the current list, which the callback clears once data arrives;
                // isLoadingMore stays true so scrolling cannot start a second request meanwhile,
                // and currentPage 0 makes the request ask for page 1.
                isLoadingMore = true;
                currentPage = 0;
                loadModerationLog();
            }
        });

        return rootView;
    }


    private void loadModerationLog() {
        // Responses and listeners can fire after the fragment is gone, so every entry point checks
        // isLiving first.
        if (!isLiving()) { return; }

        // Without a user holding permission 8 there is no uid or token to send, so the error view
        // is shown instead of a request.
        if (UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
            showError(true, "You don't have the required permissions to access this.");
            return;
        }
        // Only a first load that is not a pull-to-refresh shows the full progress view: a new type
        // has isLoadingMore false, while a scroll load of page 3 (isLoadingMore true, currentPage
        // 2) and a refresh (spinner already showing) both skip it.
        if ((!isLoadingMore || currentPage == 0) && !swipeRefreshLayout.isRefreshing()) {
            showProgress(true);
        }
        currentPage++;

        // The first user in the list supplies the uid sent as "me" and the token.
        LoggedInUser moderator = UserPermissions.getUsersWithPermission(utkActivity, 8).get(0);
        // A new selection replaces the list, and an answer asked for the old one is dropped.
        final ArrayList<ModerationLog> requestedFor = moderationLogs;
        Ion.with(getActivity())
                .load(API.URL_MODERATION_GET_LOG)
                .setMultipartParameter("contentType", Integer.toString(contentTypeSpinner.getSelectedItemPosition()+1))
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(moderator.getUid()))
                .setMultipartParameter("token", moderator.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String responseString) {
                        if (!isLiving() || requestedFor != moderationLogs) { return; }

                        if (exception == null && !TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject responseJsonObject = new JSONObject(responseString);
                                // A page counts as loaded only when success is 1 and code is 200;
                                // anything else falls to the branches below.
                                if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 200) {
                                    // A refresh clears the old entries only once new ones have
                                    // arrived, so a failed refresh leaves the current list in
                                    // place.
                                    if (swipeRefreshLayout.isRefreshing()) {
                                        moderationLogs.clear();
                                    }

                                    JSONArray logArray = responseJsonObject.getJSONArray("logs");
                                    // Any missing field makes a getter throw JSONException,
                                    // handled below; entries parsed before the failing one stay in
                                    // the list.
                                    for (int i = 0; i<logArray.length(); i++) {
                                        JSONObject logObject = logArray.getJSONObject(i);
                                        moderationLogs.add(new ModerationLog(
                                                logObject.getLong("id"),
                                                logObject.getInt("contentType"),
                                                logObject.getLong("contentId"),
                                                logObject.getString("contentName"),
                                                logObject.getLong("uploaderUid"),
                                                logObject.getLong("moderatorUid"),
                                                logObject.getString("moderatorName"),
                                                logObject.getString("message"),
                                                logObject.getInt("action"),
                                                NumberUtils.getMillisecondsFromTimestamp(logObject.getString("time"))
                                        ));
                                    }

                                    // A new content type clears the list's adapter, so a list
                                    // without one, or page 1 of a non-refresh load, rebuilds it. A
                                    // refresh or later pages reuse the existing adapter and only
                                    // notify it.
                                    if (listView.getAdapter() == null || (currentPage ==1 && !swipeRefreshLayout.isRefreshing())) {
                                        setUpList();
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    // Clearing isLoadingMore here lets the scroll listener ask for
                                    // the following page.
                                    swipeRefreshLayout.setRefreshing(false);
                                    isLoadingMore = false;
                                } else if (currentPage > 1 && responseJsonObject.getInt("code") == 404) {
                                    // Past the last page: paging stops until a refresh or another
                                    // type builds the list again.
                                    listView.setOnScrollListener(null);
                                } else {
                                    // getString throws JSONException if the response has no
                                    // message, which the catch below turns into an error view.
                                    showError(true, responseJsonObject.getString("message"));
                                }
                            }
                            catch (JSONException jsonex) {
                                LogUtils.log(ModerationLogFragment.class, "Failed to get moderation log.", jsonex);
                                showError(true, jsonex.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.log(ModerationLogFragment.class, "Failed to get moderation log.", exception);
                            // A request can finish with no exception but an empty body, so a fixed
                            // text stands in for the missing message.
                            showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                        }
                    }
                });

    }

    /**
     * Setup the List views
     */
    private void setUpList() {
        if (!isLiving()) { return; }
        // An empty result attaches no adapter and no scroll listener, so no further pages are
        // requested, and the still-null adapter makes the next successful load call setUpList
        // again.
        if (moderationLogs.isEmpty()) {
            showEmpty(true);
        } else {
            showMain(true);
            // The adapter holds the same moderationLogs list that the callback appends to, so
            // later pages only need notifyDataSetChanged until a new type replaces the list.
            adapter = new ModerationLogAdapter(getActivity(), moderationLogs);
            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
            swingBottomInAnimationAdapter.setAbsListView(listView);
            // Constants.ENABLE_ANIMATIONS chooses between the plain adapter and the animated
            // wrapper around it.
            listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : swingBottomInAnimationAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ModerationLog moderationLog = adapter.getItem(position);
                    utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, moderationLog.getContentType(), moderationLog.getContentId()));
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final ModerationLog moderationLog = adapter.getItem(position);
                    // The index the dialog passes to onClick follows this array: 0 opens the
                    // content, 1 opens the moderator's account.
                    String[] items = { "Open", "Moderator: " + moderationLog.getModeratorName() };
                    new AlertDialog.Builder(getActivity()).setAdapter(
                            new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, moderationLog.getContentType(), moderationLog.getContentId()));
                                            break;
                                        case 1:
                                            utkActivity.switchFragments(UserAccountFragment.newInstance(moderationLog.getModeratorUid()));
                                            break;
                                    }
                                }
                            }).show();
                    return true;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) { }
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With 30 items and 8 visible, the threshold is 30 - 10 = 20, so a load starts
                    // once firstVisibleItem + 9 > 20, i.e. from item 12. With fewer than 10 items
                    // the threshold is negative, so the first onScroll asks for page 2 at once; a
                    // 404 answer then removes this listener.
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount-10 && !isLoadingMore) {
                        LogUtils.log(ModerationLogFragment.class, "Attempting to load more items.");
                        // Setting the flag before the call keeps the frequent onScroll callbacks
                        // from starting the same page twice.
                        isLoadingMore = true;
                        loadModerationLog();
                    }
                }
            });
        }
    }

    /**
     * One log entry per element of the response's logs array; it is filled once by the constructor
     * and only read through getters.
     */
    public static class ModerationLog {
        private long id;
        private int contentType;
        private long contentId;
        private String contentName;
        private long uploaderUid;
        private long moderatorUid;
        private String moderatorName;
        private String message;
        private int action;
        private long time;

        public ModerationLog(long id, int contentType, long contentId, String contentName, long uploaderUid, long moderatorUid, String moderatorName, String message, int action, long time) {
            this.id = id;
            this.contentType = contentType;
            this.contentId = contentId;
            this.contentName = contentName;
            this.uploaderUid = uploaderUid;
            this.moderatorUid = moderatorUid;
            this.moderatorName = moderatorName;
            this.message = message;
            this.action = action;
            this.time = time;
        }

        public int getContentType() {
            return contentType;
        }
        public long getContentId() { return contentId; }
        public String getContentName() {
            return contentName;
        }
        public long getModeratorUid() {
            return moderatorUid;
        }
        public String getModeratorName() {
            return moderatorName;
        }
        public String getMessage() {
            return message;
        }
        public int getAction() {
            return action;
        }
        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ModerationLog that = (ModerationLog) o;

            // Two entries match when id and contentType are equal; the other fields are not
            // compared.
            return contentType == that.contentType && id == that.id;
        }

        @Override
        public int hashCode() {
            // Each long is folded to 32 bits by XOR-ing its high and low halves, and the parts are
            // combined with the usual factor of 31.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + contentType;
            result = 31 * result + (int) (contentId ^ (contentId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "ModerationLog{" +
                    "id=" + id +
                    ", contentType=" + contentType +
                    ", contentId=" + contentId +
                    ", contentName='" + contentName + '\'' +
                    ", uploaderUid=" + uploaderUid +
                    ", moderatorUid=" + moderatorUid +
                    ", moderatorName='" + moderatorName + '\'' +
                    ", message='" + message + '\'' +
                    ", action=" + action +
                    ", time=" + time +
                    '}';
        }

        public static class ModerationLogComparator implements Comparator<ModerationLog> {
            public int compare(ModerationLog m1, ModerationLog m2) {
                // Passing m2 first reverses the order Helper.compare gives for (m1, m2).
                return Helper.compare(m2.getTime(), m1.getTime());
            }
        }
    }

}
