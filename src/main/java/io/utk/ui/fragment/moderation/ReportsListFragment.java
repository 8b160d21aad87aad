/*
 * Lists reported content for a moderator, one content type at a time, fetching pages from the
 * moderation API and appending them as the user scrolls. Choosing a type in the spinner resets the
 * list and paging state, then calls loadReports. A swipe refresh restarts at page one over the
 * same list. loadReports checks for an account with the moderation permission and posts the type,
 * page and that account's credentials; its callback fills reports, then either builds the list
 * through setUpList or notifies the adapter. setUpList wires taps to content and user screens and
 * installs the scroll listener that asks for the next page, while Report holds one parsed row.
 */
package io.utk.ui.fragment.moderation;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import io.utk.ui.adapter.ReportsAdapter;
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

public class ReportsListFragment extends BaseFragment {

    private ListView listView;
    private ReportsAdapter adapter;
    private Spinner contentTypeSpinner;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a page fetch started by scrolling or refreshing is in flight; the scroll listener
     * sends no request while it is set, and a successful response clears it.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested; loadReports increments it before sending, so the first
     * request of a list asks for page 1.
     */
    private int currentPage = 0;
    /**
     * Rows shown by the adapter. Each type selection puts a new list here, so the reference also
     * tells a callback whether its answer still belongs to the shown type.
     */
    private ArrayList<Report> reports;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Reported Content";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_moderation_reports, container, false);
        contentTypeSpinner = (Spinner) rootView.findViewById(R.id.layout_moderation_reports_spinner);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_basic_list_swipe_refresh);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        reports = new ArrayList<>();
        // Spinner position p stands for content type p + 1 in requests, so the order of this array
        // fixes which type each entry fetches.
        contentTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.content_types)));
        contentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Dropping the adapter and scroll listener first means no old row or scroll event
                // asks for a page of the previous type, and with no adapter the callback builds a
                // new one over the fresh list.
                listView.setAdapter(null);
                listView.setOnScrollListener(null);
                reports = new ArrayList<>();
                isLoadingMore = false;
                currentPage = 0;
                loadReports();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting isLoadingMore keeps the scroll listener from asking for more while the
                // refresh runs; with currentPage at zero the next request is page 1, and the old
                // rows stay on screen until the callback clears them.
                isLoadingMore = true;
                currentPage = 0;
                loadReports();
            }
        });
        return rootView;
    }

    @Override
    public void load() {
    }

    private void loadReports() {
        if (isLiving()) {
            // 8 is the moderation permission
            if (UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
                showError(true, "You don't have the required permissions to access this.");
            } else {
                // Progress covers the screen only for a first page; a next page loads without it,
                // and a refresh already shows its own spinner. Example: a scroll fetch with
                // currentPage 2 gives !true || false, so no progress view.
                if (!isLoadingMore || currentPage == 0) {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        showProgress(true);
                    }
                }
                // Incremented before the request goes out, so the callback sees the page it asked
                // for.
                currentPage++;
                // The first account holding the permission signs the request with its uid and
                // token.
                final LoggedInUser moderator = UserPermissions.getUsersWithPermission(utkActivity, 8).get(0);
                // A new selection replaces the list, and an answer asked for the old one is dropped.
                final ArrayList<Report> requestedFor = reports;
                // contentType is sent as spinner position + 1, so position 0 sends "1". The
                // callback runs later, when the fragment may have switched type or gone.
                Ion.with(getActivity()).load(API.URL_MODERATION_GET_REPORTED)
                        .setMultipartParameter("contentType", Integer.toString(contentTypeSpinner.getSelectedItemPosition() + 1))
                        .setMultipartParameter("page", Integer.toString(currentPage))
                        .setMultipartParameter("me", Long.toString(moderator.getUid()))
                        .setMultipartParameter("token", moderator.getToken())
                        .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String responseString) {
                        // isLiving keeps an answer that arrives after the fragment is gone from
                        // touching its views.
                        if (isLiving() && requestedFor == reports) {
                            // A transport error or an empty body ends in the error view; without
                            // an exception the message falls back to a fixed text.
                            if (exception != null || TextUtils.isEmpty(responseString)) {
                                LogUtils.log(ReportsListFragment.class, "Failed to get reports.", exception);
                                showError(true, (exception != null) ? exception.getMessage() : "No Error Message.");
                            } else {
                                try {
                                    final JSONObject responseJsonObject = new JSONObject(responseString);
                                    // Both fields must match, success 1 and code 200; a missing
                                    // key throws JSONException, handled below.
                                    if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 200) {
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            // Clearing only now keeps the old rows visible while a
                                            // refresh runs and if it fails.
                                            reports.clear();
                                        }
                                        final JSONArray reportArray = responseJsonObject.getJSONArray("reports");
                                        for (int i = 0; i < reportArray.length(); i++) {
                                            final JSONObject reportObject = reportArray.getJSONObject(i);
                                            // Each row needs every key; a missing one throws,
                                            // leaving the rows parsed so far in the list without
                                            // updating the view.
                                            reports.add(new Report(reportObject.getLong("id"),
                                                    reportObject.getInt("contentType"),
                                                    reportObject.getLong("contentId"),
                                                    reportObject.getString("contentName"),
                                                    reportObject.getLong("uploaderUid"),
                                                    reportObject.getString("uploaderName"),
                                                    reportObject.getLong("reporterUid"),
                                                    reportObject.getString("reporterName"),
                                                    reportObject.getString("message"),
                                                    reportObject.getInt("type"),
                                                    NumberUtils.getMillisecondsFromTimestamp(reportObject.getString("time"))));
                                        }
                                        // A first page that is not a refresh, or any page while
                                        // the list has no adapter (none built yet, or dropped for a
                                        // new type), builds the adapter. Otherwise the existing
                                        // adapter is just notified of the new rows.
                                        if (listView.getAdapter() == null || (currentPage == 1 && !swipeRefreshLayout.isRefreshing())) {
                                            setUpList();
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        // Stops the refresh spinner and reopens paging for the
                                        // scroll listener.
                                        swipeRefreshLayout.setRefreshing(false);
                                        isLoadingMore = false;
                                    } else if (currentPage > 1 && responseJsonObject.getInt("code") == 404) {
                                        // Past the last page: paging stops until a refresh or
                                        // another type builds the list again.
                                        listView.setOnScrollListener(null);
                                    } else {
                                        // Any other answer, including a 404 on the first page,
                                        // shows the server's message.
                                        showError(true, responseJsonObject.getString("message"));
                                    }
                                } catch (JSONException jsonex) {
                                    LogUtils.log(ReportsListFragment.class, "Failed to get reports.", jsonex);
                                    showError(true, jsonex.getLocalizedMessage());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void setUpList() {
        if (isLiving()) {
            // With no rows the empty view shows and no listeners are installed, so nothing more is
            // requested until the type changes or a refresh runs.
            if (reports.isEmpty()) {
                showEmpty(true);
            } else {
                showMain(true);
                adapter = new ReportsAdapter(getActivity(), reports);
                // The field keeps the plain ReportsAdapter, which is used below to look up items.
                SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
                // The animation adapter is given the list it animates before it is attached.
                animationAdapter.setAbsListView(listView);
                listView.setDivider(new ColorDrawable(Color.LTGRAY));
                listView.setDividerHeight(2);
                listView.setAdapter((!Constants.ENABLE_ANIMATIONS) ? adapter : animationAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping a row opens the reported content by its type and id.
                        final Report report = adapter.getItem(position);
                        utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, report.getContentType(), report.getContentId()));
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        final Report report = adapter.getItem(position);
                        // Dialog rows map to which: 0 opens the content, 1 the uploader's account,
                        // 2 the reporter's account.
                        String[] items = {"Open", "Uploader: " + report.getUploaderName(), "Reporter: " + report.getReporterName()};
                        new AlertDialog.Builder(getActivity())
                                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, report.getContentType(), report.getContentId()));
                                                break;
                                            case 1:
                                                utkActivity.switchFragments(UserAccountFragment.newInstance(report.getUploaderUid()));
                                                break;
                                            case 2:
                                                utkActivity.switchFragments(UserAccountFragment.newInstance(report.getReporterUid()));
                                                break;
                                        }
                                    }
                                }).show();
                        // Returning true consumes the long press so no click follows it.
                        return true;
                    }
                });
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Load the next page once the end of the list comes near
                        if (!(firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10) || isLoadingMore) {
                            return;
                        } else {
                            LogUtils.log(ReportsListFragment.class, "Attempting to load more items.");
                            // Set before the call so scroll events during the fetch return early.
                            isLoadingMore = true;
                            loadReports();
                        }
                    }
                });
            }
        }
    }

    /**
     * One report as parsed from the server: ids of the report, the content and the two users,
     * display names, message, report type and time.
     */
    public static class Report {

        private long id;
        private int contentType;
        private long contentId;
        private String contentName;
        private long uploaderUid;
        private String uploaderName;
        private long reporterUid;
        private String reporterName;
        private String message;
        private int reportType;
        /**
         * Value returned by NumberUtils.getMillisecondsFromTimestamp for the server's time string.
         */
        private long time;

        public Report(long id, int contentType, long contentId, String contentName, long uploaderUid,
                      String uploaderName, long reporterUid, String reporterName, String message,
                      int reportType, long time) {
            this.id = id;
            this.contentType = contentType;
            this.contentId = contentId;
            this.contentName = contentName;
            this.uploaderUid = uploaderUid;
            this.uploaderName = uploaderName;
            this.reporterUid = reporterUid;
            this.reporterName = reporterName;
            this.message = message;
            this.reportType = reportType;
            this.time = time;
        }

        public int getContentType() {
            return contentType;
        }

        public long getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public long getUploaderUid() {
            return uploaderUid;
        }

        public String getUploaderName() {
            return uploaderName;
        }

        public long getReporterUid() {
            return reporterUid;
        }

        public String getReporterName() {
            return reporterName;
        }

        public String getMessage() {
            return message;
        }

        public int getReportType() {
            return reportType;
        }

        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object other) {
            // Two reports are equal when id and contentType match; names, message and time are
            // ignored.
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            final Report report = (Report) other;

            if (contentType != report.contentType) return false;
            return id == report.id;

        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by XORing its upper and lower 32 bits, then combined
            // with the multiplier 31; e.g. id 5 gives 5, then 31 * 5 + contentType.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + contentType;
            result = 31 * result + (int) (contentId ^ (contentId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Report{" +
                    "id=" + id +
                    ", contentType=" + contentType +
                    ", contentId=" + contentId +
                    ", contentName='" + contentName + '\'' +
                    ", uploaderUid=" + uploaderUid +
                    ", uploaderName='" + uploaderName + '\'' +
                    ", reporterUid=" + reporterUid +
                    ", reporterName='" + reporterName + '\'' +
                    ", message='" + message + '\'' +
                    ", reportType=" + reportType +
                    ", time=" + time +
                    '}';
        }

        public static class ReportComparator implements Comparator<Report> {
            @Override
            public int compare(Report r1, Report r2) {
                // Passing r2 first reverses the order Helper.compare gives for the two times.
                return Helper.compare(r2.getTime(), r1.getTime());
            }
        }
    }
}
