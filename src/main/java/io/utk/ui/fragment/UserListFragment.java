package io.utk.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.ui.adapter.UsersAdapter;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list of users fetched from a url template. Further pages load automatically as the list
 * nears its end.
 */
public class UserListFragment extends BaseFragment {
    private ArrayList<User> users;
    private ListView listView;
    /**
     * listType 5, 7 and 9 pick the title. A listType of 0 makes loadUsers return without fetching.
     */
    private int listType, actionBarColor;
    /**
     * Set by the scroll listener while a later page is being fetched, and kept once the list has
     * ended. While it is true, scrolling requests no further pages.
     */
    private boolean isLoadingMore = false;
    /**
     * The last page number requested. It is 0 before any request and is incremented before each
     * one.
     */
    private int currentPage = 0;
    /**
     * Format template whose first argument is the page number, as in String.format(url, 3) for
     * page 3.
     */
    private String url;

    /**
     * Creates a new instance of this fragment.
     *
     * @param actionBarColor The action bar color that this fragment should use.
     * @param type           The type of list of users that we want to show.
     * @param url            The url that we should use to generate the list of users.
     * @return The UserListFragment object.
     */
    public static UserListFragment newInstance(int actionBarColor, int type, String url) {
        UserListFragment fragment = new UserListFragment();
        fragment.actionBarColor = actionBarColor;
        fragment.listType = type;
        fragment.url = url;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return actionBarColor;
    }

    @Override
    public CharSequence actionBarTitle() {
        String title;
        switch (listType) {
            case 5:
                title = "Followers";
                break;
            case 7:
                title = "Followings";
                break;
            case 9:
                title = "Likers";
                break;
            default:
                title = "User list";
                break;
        }
        return title;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // A fresh list on each init, so rows from an earlier view are not shown again.
        users = new ArrayList<User>();
        return rootView;
    }

    @Override
    public void load() {
        // A new view (back on the screen) or a retry starts again from the first page.
        currentPage = 0;
        isLoadingMore = false;
        loadUsers();
    }

    /**
     * Our custom User class.
     */
    public static class User {
        private long uid, time;
        private String name, avatar;
        private int rank;

        /**
         * Our custom User class.
         *
         * @param uid The uid of this user.
         * @param name The name of this user.
         * @param avatar The path to the avatar that this user uses.
         * @param rank The rank of this user.
         * @param time The time the server sent for this user, in milliseconds.
         */
        public User(long uid, String name, String avatar, int rank, long time) {
            this.uid = uid;
            this.name = name;
            this.avatar = avatar;
            this.rank = rank;
            this.time = time;
        }

        public long getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }

        public long getTime() {
            return time;
        }
    }

    public void loadUsers() {
        if (isLiving() && listType != 0) {
            // An API_STATUS of 2 or more means heavy load. No request is sent and currentPage is
            // left unchanged.
            if (utkActivity.utkApplication.API_STATUS >= 2) {
                showError(true, "We're currently under very heavy load, please try again later.");
            } else {
                // The progress view replaces the list only for a first-page or direct load.
                // Scroll-triggered paging keeps the current rows visible.
                if (!isLoadingMore || currentPage == 0) {
                    showProgress(true);
                }
                // Incremented before the request, so the first request asks for page 1.
                currentPage++;

                // Load the next page of users asynchronously.
                Ion.with(getActivity()).load(String.format(url, currentPage)).asString().setCallback(new FutureCallback<String>() {
                    // This method will be called when the request has
                    // completed (or failed!)
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The callback can arrive after the fragment has gone, in which case the
                        // result is dropped.
                        if (isLiving()) {
                            // Check for connection errors.
                            if (e == null && !TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // Needs both success == 1 and code == 200. A missing key
                                    // throws JSONException, which is handled below.
                                    if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                        // Create an array for our JSON object from result.
                                        JSONArray usersArray = json.getJSONArray("users");

                                        // Loop through the array and store the
                                        // users.
                                        for (int i = 0; i < usersArray.length(); i++) {
                                            // Get the JSONObject from our
                                            // JSONArray.
                                            final JSONObject userObject = usersArray.getJSONObject(i);

                                            // Rows are appended, so users accumulates across
                                            // pages. A missing field stops the page at that row
                                            // through JSONException, but rows already added stay.
                                            users.add(new User(userObject.getLong("uid"), userObject.getString("name"), userObject.getString("avatar"), userObject.getInt("rank"), NumberUtils.getMillisecondsFromTimestamp(userObject.getString("time"))));
                                        }

                                        // Set up the list for the first time
                                        // (sort of) or update it.
                                        if (currentPage > 1) {
                                            // Depending on Constants.ENABLE_ANIMATIONS, the list
                                            // holds either the bare UsersAdapter or the animated
                                            // wrapper, so both shapes are checked.
                                            UsersAdapter adapter = null;
                                            if (listView.getAdapter() instanceof SwingBottomInAnimationAdapter)
                                                adapter = (UsersAdapter) ((SwingBottomInAnimationAdapter) listView.getAdapter()).getDecoratedBaseAdapter();
                                            else if (listView.getAdapter() instanceof UsersAdapter)
                                                adapter = (UsersAdapter) listView.getAdapter();

                                            if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                            else {
                                                // With no usable adapter, the list is detached and
                                                // loading restarts at page 1 with no rows.
                                                currentPage = 0;
                                                users.clear();
                                                listView.setAdapter(null);
                                                loadUsers();
                                            }
                                            // Allows the scroll listener to request the next page
                                            // again, unless this page was empty: the list ends.
                                            isLoadingMore = usersArray.length() == 0;
                                        } else {
                                            setUpList();
                                        }
                                    } else if (users.isEmpty()) {
                                        // Show an error if we're not loading more
                                        // users from the server.
                                        showError(true, json.getString("message"));
                                    } else if (json.getInt("code") != 404) {
                                        // A later page that failed is asked for again on the
                                        // next scroll. 404 means there are no more users.
                                        currentPage--;
                                        isLoadingMore = false;
                                    }
                                } catch (JSONException jsonex) {
                                    LogUtils.log(UserListFragment.class, "Failed to get users.", jsonex);
                                    // A later page keeps the rows shown and loads no further.
                                    if (currentPage == 1) showError(true, jsonex.getLocalizedMessage());
                                }
                            } else {
                                // Show an error with information about the error.
                                LogUtils.log(UserListFragment.class, "Failed to get users.", e);
                                if (currentPage == 1) {
                                    // e is null when the request succeeded but returned an empty body.
                                    showError(true, e != null ? e.getMessage() : "No Error Message.");
                                } else {
                                    // The rows stay, and the next scroll asks for this page again.
                                    currentPage--;
                                    isLoadingMore = false;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets up the list of users.
     */
    private void setUpList() {
        if (isLiving()) {
            if (users.isEmpty()) {
                // An empty first page shows the empty state instead of the list.
                showEmpty(true);
            } else {
                showMain(true);

                final UsersAdapter adapter = new UsersAdapter(getActivity(), users);

                SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
                animatedAdapter.setAbsListView(listView);
                listView.setDivider(new ColorDrawable(Color.LTGRAY));
                // The divider height is in pixels.
                listView.setDividerHeight(2);
                listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        User user = adapter.getItem(position);
                        utkActivity.switchFragments(UserAccountFragment.newInstance(user.getUid()));
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    }

                    // Fires when first + 1 + visible > total - 10. For 50 rows with 5 visible,
                    // that is from firstVisibleItem 35 on. With fewer than 11 rows it is true at
                    // once.
                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // If we scrolled near the end of the list and aren't
                        // already loading, load some more users automatically.
                        if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10 && !isLoadingMore) {
                            LogUtils.log(UserListFragment.class, "Attempting to load more items.");
                            // Set before loadUsers so that further onScroll calls during the
                            // request do not start another one.
                            isLoadingMore = true;
                            loadUsers();
                        }
                    }
                });
            }
        }
    }
}
