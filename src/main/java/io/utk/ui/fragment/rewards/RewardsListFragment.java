/*
 * Shows a user's reward history as a paged list with a diamond balance above it, refreshed by
 * pull-to-refresh and extended by scrolling. newInstance stores the uid whose rewards are fetched,
 * while the "me" and token parameters always come from the logged-in user. The fields currentPage
 * and isLoadingMore are shared by load, the refresh listener, the scroll listener and the response
 * callback. loadRewards moves the page forward before it sends the request. When page 1 arrives,
 * the callback clears and rebuilds the list; a later page is appended and the existing adapter is
 * notified. The Earn button opens EarnRewardsFragment.
 */
package io.utk.ui.fragment.rewards;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.RewardsAdapter;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsListFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private TextView tvBalance;
    private Button btnEarn;

    /**
     * True while a request is running. The refresh and scroll listeners check it so they do not
     * start a second load, and the success and 404 branches clear it.
     */
    private boolean isLoadingMore = false;
    /**
     * The last page requested. 0 means none yet, so the next loadRewards asks for page 1.
     */
    private int currentPage = 0;
    /**
     * Balance from the latest successful response. It is rendered only when page 1 is set up.
     */
    private int totalDiamonds;
    private ArrayList<Reward> rewards;
    private RewardsAdapter adapter;
    /**
     * Whose rewards are listed. It is formatted into the request URL and is separate from the
     * logged-in user sent as "me".
     */
    private long uid;
    private int mode;

    public RewardsListFragment() {
    }

    public static RewardsListFragment newInstance() {
        // Uses mode 1 and the logged-in user's uid, or uid 0 when no user is known.
        return newInstance(1, utkActivity != null && utkActivity.currentUser != null ? utkActivity.currentUser.getUid() : 0L);
    }

    /**
     * The values are set directly on the new instance rather than passed through an arguments
     * Bundle.
     */
    public static RewardsListFragment newInstance(int mode, long uid) {
        final RewardsListFragment fragment = new RewardsListFragment();
        fragment.mode = mode;
        fragment.uid = uid;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Rewards";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return utkActivity != null && utkActivity.currentUser != null ? utkActivity.currentUser.getName() : null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_rewards, container, false);
        btnEarn = (Button) rootView.findViewById(R.id.layout_rewards_btn_earn);
        tvBalance = (TextView) rootView.findViewById(R.id.layout_rewards_tv_balance);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_basic_list_swipe_refresh);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // The fragment itself is the click listener, so taps reach onClick below.
        ViewUtils.ripple(btnEarn).setOnClickListener(this);
        rewards = new ArrayList<>();
        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A running request, whether the first load or one started by scrolling, blocks
                // the refresh, and the spinner is stopped at once.
                if (isLoadingMore) {
                    LogUtils.log(RewardsListFragment.class, "Already loading, no need to load again.");
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    isLoadingMore = true;
                    // Page 0 makes loadRewards request page 1, whose success clears the list and
                    // rebuilds it.
                    currentPage = 0;
                    loadRewards();
                }
            }
        });
        return rootView;
    }

    @Override
    public void load() {
        if (utkActivity == null || utkActivity.currentUser == null) {
            showError(true, "Please login.");
            return;
        }
        // A new view (back on the screen) or a retry shows the first page again.
        currentPage = 0;
        // The callback's error branches leave isLoadingMore unchanged, so resetting it here lets
        // this load, and scrolling after it, proceed.
        isLoadingMore = false;
        loadRewards();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and then this fragment's own buttons are
        // checked.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_rewards_btn_earn:
                // Opens a new EarnRewardsFragment each time the button is tapped.
                utkActivity.switchFragments(new EarnRewardsFragment());
                break;
        }
    }


    private void loadRewards() {
        if (!isLiving()) return;
        // Traced cases: the first load (false, page 0) shows the progress view. A refresh (true,
        // page 0) skips it because the swipe spinner is already running. A scroll load (true, page
        // 2 or more) shows nothing, so the current rows stay visible.
        if (!isLoadingMore || currentPage == 0) {
            if (!swipeRefreshLayout.isRefreshing()) showProgress(true);
        }
        // The page moves forward before the request is sent, and the callback reads this shared
        // field when it completes. Sent page numbers therefore start at 1, and currentPage == 1 in
        // the callback marks a first page.
        currentPage++;
        // "me" and token come from the logged-in user even when uid names another user.
        final LoggedInUser user = utkActivity.currentUser;
        Ion.with(getActivity())
                .load(String.format(API.URL_GET_USER_REWARDS, uid))
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String responseString) {
                        if (!isLiving()) return;
                        if (exception == null && !TextUtils.isEmpty(responseString)) {
                            try {
                                final JSONObject response = new JSONObject(responseString);
                                if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                    // optInt gives 0 when the response has no diamonds key.
                                    totalDiamonds = response.optInt("diamonds");
                                    // Old rows are cleared only for page 1 (a refresh or a retry),
                                    // just before the new page is added, so the list stays filled
                                    // while the request runs.
                                    if (currentPage == 1) rewards.clear();
                                    final JSONArray rewardsArray = response.getJSONArray("rewards");
                                    for (int i = 0; i < rewardsArray.length(); ++i) {
                                        final JSONObject rewardObject = rewardsArray.getJSONObject(i);
                                        rewards.add(new Reward(
                                                rewardObject.getLong("id"), rewardObject.getInt("action"),
                                                rewardObject.getInt("amount"), rewardObject.getString("comment"),
                                                NumberUtils.getMillisecondsFromTimestamp(rewardObject.getString("time"))));
                                    }
                                    // The first page, also on a refresh, builds the adapter, the
                                    // balance and the listeners. Later pages reuse that adapter.
                                    if (currentPage == 1) {
                                        setUpList();
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    swipeRefreshLayout.setRefreshing(false);
                                    // Cleared after the list is updated, which lets the next scroll
                                    // or refresh start a load.
                                    isLoadingMore = false;
                                } else if (response.getInt("code") == 404) {
                                    LogUtils.log(RewardsListFragment.class, "No rewards found.");
                                    // The empty state is shown only when page 1 has nothing. An
                                    // empty later page keeps the rows already shown and stops
                                    // paging until a refresh builds the list again.
                                    if (currentPage == 1) {
                                        showEmpty(true);
                                    } else {
                                        listView.setOnScrollListener(null);
                                    }
                                    swipeRefreshLayout.setRefreshing(false);
                                    isLoadingMore = false;
                                } else {
                                    // For any other code the server's message is shown, and a
                                    // missing message key throws into the catch.
                                    showError(true, response.getString("message"));
                                }
                            } catch (JSONException jsonex) {
                                LogUtils.log(RewardsListFragment.class, "Failed to get rewards.", jsonex);
                                showError(true, jsonex.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.log(RewardsListFragment.class, "Failed to get rewards.", exception);
                            // A request with no exception but an empty body falls back to a fixed
                            // text.
                            showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                        }
                    }
                });
    }

    private void setUpList() {
        if (!isLiving()) return;
        if (rewards.isEmpty()) {
            showEmpty(true);
        } else {
            showMain(true);
            // The balance is rendered as HTML with a bold count. It is set whenever page 1 arrives.
            tvBalance.setText(Html.fromHtml(String.format("I have <b>%1$s</b> Diamonds!", NumberUtils.getHumanReadableCount(totalDiamonds))));
            tvBalance.setVisibility(View.VISIBLE);
            // Each page-1 load replaces any earlier adapter with a fresh one. Later pages add to
            // the same rewards list, so notifying this adapter is enough.
            adapter = new RewardsAdapter(getActivity(), rewards);
            final SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
            swingBottomInAnimationAdapter.setAbsListView(listView);
            listView.setDrawSelectorOnTop(true);
            listView.setAdapter(Constants.ENABLE_ANIMATIONS ? swingBottomInAnimationAdapter : adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    adapter.getItem(position);
                }
            });
            // The scroll listener is installed again on each page-1 setup, which also restores
            // paging after a 404 removed it.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page when the end of the list comes near
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10 && !isLoadingMore) {
                        // The check above fires once fewer than about ten rows remain below the
                        // view. For example, with 30 rows, 8 visible and the first at index 12,
                        // 12+1+8=21 exceeds 20. A list shorter than about ten rows meets the check
                        // on the first onScroll call, so page 2 is requested straight away.
                        LogUtils.log(RewardsListFragment.class, "Attempting to load more items.");
                        // The flag is set before the request starts, so further onScroll calls
                        // while it runs do not start duplicate loads.
                        isLoadingMore = true;
                        loadRewards();
                    }
                }
            });
        }
    }


    /**
     * One entry of the user's reward history, built from a response row.
     */
    public static class Reward {

        private long id;
        private int action;
        private int amount;
        private String comment;
        private long time;

        public Reward(long id, int action, int amount, String comment, long time) {
            this.id = id;
            this.action = action;
            this.amount = amount;
            this.comment = comment;
            this.time = time;
        }

        public int getAction() {
            return action;
        }

        public int getAmount() {
            return amount;
        }

        public String getComment() {
            return comment;
        }

        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Reward reward = (Reward) o;

            if (id != reward.id) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by xoring its high and low halves, then mixed with the
            // multiplier 31 together with action and amount.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + action;
            result = 31 * result + amount;
            result = 31 * result + (int) (time ^ (time >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Reward{" +
                    "id=" + id +
                    ", action=" + action +
                    ", amount=" + amount +
                    ", comment='" + comment + '\'' +
                    ", time=" + time +
                    '}';
        }
    }


}
