/*
 * Shows a paged grid of content items fetched through GetContent, either filtered by type, sort
 * and tag or, when a user id is set, a feed or user list chosen by contentTag. load resets paging
 * and calls loadContentListData, which raises currentPage before each request. The first page
 * builds a ContentAdapter in setUpListView, and later pages, asked for by the grid's scroll
 * listener, are appended to it. currentPage and isLoadingMore are shared by the request callbacks
 * and the scroll listener: the flag stops scrolling from starting a new page while one is pending,
 * and the page number tells the callbacks whether a result is the first page or a later one. A
 * long press offers the creator's profile, boost and edit actions, and boost posts to a server
 * endpoint through Ion.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.utk.Constants;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.ContentAdapter;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.UserPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked warnings come from the raw Comparator and the ArrayList casts in the load callbacks.
 */
@SuppressWarnings("unchecked")
public class ContentListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created when the first page arrives and appended to for later pages; it is null before that
     * and after onDetach, and loadFinished checks for that.
     */
    private ContentAdapter contentAdapter;
    /**
     * Optional; when set, each page is sorted on its own before it is shown or appended, so order
     * holds within a page but not across pages.
     */
    private Comparator comparator;
    /**
     * Also picks the progress wheel color through getColor(contentType).
     */
    private int contentType = 0;
    private int contentSort = 0;
    private int contentTag = 0;
    /**
     * Zero or less gives the general list; above zero sends requests to the feed or user-list
     * calls instead.
     */
    private long userId;
    /**
     * Set by the scroll listener before it asks for a page and cleared when that page is appended
     * or fails.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested; because it is raised before each request, the first
     * request uses page 1, and the callbacks compare against 1 to tell the first page from later
     * ones.
     */
    private int currentPage = 0;

    private GridView gridView;
    /**
     * Scroll position saved on pause and on item click, and restored in onResume.
     */
    private Parcelable gridViewState;

    /**
     * Plain list: no comparator and no user id.
     */
    public static ContentListFragment newInstance(int contentType, int contentSort, int contentTag) {
        return newInstance(null, contentType, contentSort, contentTag);
    }

    /**
     * Sort is fixed at 0, and the user id makes loadContentListData pick the feed or user-list
     * request by contentTag.
     */
    public static ContentListFragment newInstance(long userId, int contentType, int contentTag) {
        ContentListFragment contentListFragment = newInstance(null, contentType, 0, contentTag);
        contentListFragment.userId = userId;
        return contentListFragment;
    }

    /**
     * Filters are written straight into fields; onSaveInstanceState keeps all of them except the
     * comparator.
     */
    public static ContentListFragment newInstance(Comparator comparator,
                                                  int contentType,
                                                  int contentSort,
                                                  int contentTag) {
        ContentListFragment contentListFragment = new ContentListFragment();
        contentListFragment.comparator = comparator;
        contentListFragment.contentType = contentType;
        contentListFragment.contentSort = contentSort;
        contentListFragment.contentTag = contentTag;
        return contentListFragment;
    }

    /**
     * Lays out only while isLiving() is true, since the activity overload needs getActivity().
     */
    public static void fixLayout(BaseFragment baseFragment, GridView gridView) {
        if (baseFragment.isLiving()) { fixLayout(baseFragment.getActivity(), gridView); }
    }

    /**
     * Columns come from Helper.diagonalInches and orientation. At 10 inches and up, and at 7
     * inches and up, landscape gets 3 columns and portrait 2; smaller screens get 2 in landscape
     * and 1 in portrait. Column width is the screen width divided by the count, e.g. 1200 px over
     * 3 columns gives 400 px.
     */
    public static void fixLayout(Activity activity, GridView gridView) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int numColumns = 1;
        double diagonal = Helper.diagonalInches(activity);
        if (diagonal >= 10) {
            LogUtils.log(ContentListFragment.class, "Using a 10inch Tablet");
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numColumns = 3;
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels / numColumns);
            } else {
                numColumns = 2;
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels / numColumns);
            }
        } else if (diagonal >= 7) {
            LogUtils.log(ContentListFragment.class, "Using a 7inch Tablet");
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numColumns = 3;
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels / numColumns);
            } else {
                numColumns = 2;
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels / numColumns);
            }
        } else {
            LogUtils.log(ContentListFragment.class, "Using a Phone");
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numColumns = 2;
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels / numColumns);
            } else {
                gridView.setNumColumns(numColumns);
                gridView.setColumnWidth(displaymetrics.widthPixels);
            }
        }
        // Makes the adapter rebind its views after the column change; the adapter is cast to
        // BaseAdapter.
        if (gridView.getAdapter() != null) { ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged(); }
    }

    /**
     * Sets nothing on the action bar: no setup, color 0, and null title and subtitle.
     */
    @Override
    public void initActionBar() {
    }

    @Override
    public int actionBarColor() {
        return 0;
    }

    @Override
    public CharSequence actionBarTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filters are restored only when all three keys are present. The comparator is not in the
        // bundle and keeps its default after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ContentListFragment:contentType") && savedInstanceState.containsKey("ContentListFragment:contentSort") && savedInstanceState.containsKey("ContentListFragment:contentTag")) {
                contentType = savedInstanceState.getInt("ContentListFragment:contentType");
                contentSort = savedInstanceState.getInt("ContentListFragment:contentSort");
                contentTag = savedInstanceState.getInt("ContentListFragment:contentTag");
                // userId is read only inside the three-key check, and onSaveInstanceState writes
                // it alongside them.
                userId = savedInstanceState.getLong("ContentListFragment:userId");
            }
        }
    }

    @Override
    public View init(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflated without attaching to viewGroup; the returned view is attached by the caller.
        final View rootView = inflater.inflate(R.layout.layout_list, viewGroup, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        return rootView;
    }

    @Override
    public void load() {
        // A new view (back on the screen) or a retry shows the first page again.
        currentPage = 0;
        // Clearing the flag re-arms the scroll listener after a reload.
        isLoadingMore = false;
        loadContentListData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured here so onResume can put the grid back at the same scroll position.
        gridViewState = gridView.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gridViewState != null) {
            if (gridView != null) {
                gridView.onRestoreInstanceState(gridViewState);
            }
        }
    }

    @Override
    public void onDetach() {
        // The adapter is emptied, dropped and taken off the grid, so a callback that arrives later
        // finds contentAdapter null.
        if (contentAdapter != null) {
            contentAdapter.clear();
        }
        contentAdapter = null;
        gridView.setAdapter(null);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count and width for the new orientation.
        fixLayout(this, gridView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads back.
        outState.putInt("ContentListFragment:contentType", contentType);
        outState.putInt("ContentListFragment:contentSort", contentSort);
        outState.putInt("ContentListFragment:contentTag", contentTag);
        outState.putLong("ContentListFragment:userId", userId);
    }

    /**
     * Sends one GetContent request for the page after currentPage. A callback either builds the
     * adapter, appends to it, shows the empty or error view, or rolls the page back.
     */
    private void loadContentListData() {
        if (isLiving()) {
            // The progress wheel shows for the first page and for any load not started by
            // scrolling; scroll-triggered pages load without it.
            if (!isLoadingMore || currentPage == 0) {
                setProgressWheelColor(getColor(contentType));
                showProgress(true);
            }
            // On a fresh load this takes currentPage from 0 to 1, so the request asks for page 1.
            currentPage++;
            GetContent getContent = new GetContent();
            getContent.setLoadListener(new GetContentListener() {
                @Override
                public void loadFinished(Exception e, Object object) {
                    if (isLiving()) {
                        // Only a list whose first element is a Content is used; a list of anything
                        // else is ignored.
                        if (object instanceof ArrayList) {
                            Object firstItem = ((ArrayList) object).get(0);
                            if (firstItem instanceof Content) {
                                List<Content> content = (ArrayList<Content>) object;
                                if (comparator != null) { Collections.sort(content, comparator); }
                                // A page above 1 came from scrolling and is appended.
                                if (currentPage > 1) {
                                    if (contentAdapter != null) {
                                        contentAdapter.add(content);
                                    } else {
                                        // With the adapter gone, paging restarts at page 1 with a
                                        // new request instead of appending.
                                        currentPage = 0;
                                        gridView.setAdapter(null);
                                        loadContentListData();
                                    }
                                    // Cleared after the append so the scroll listener may ask for
                                    // the next page.
                                    isLoadingMore = false;
                                } else {
                                    // First page: shows the main view and builds the grid and
                                    // adapter.
                                    showMain(true);
                                    setUpListView(content);
                                }
                            }
                        } else {
                            // Any result that is not a list shows an error naming its class.
                            showError(true, "Error Message: Respond Object is not an ArrayList. It is an " + object.getClass().getSimpleName() + "\n");
                            LogUtils.log(getActivity().getClass(), "Respond Object is not an ArrayList. It is an " + object.getClass().getSimpleName());
                        }
                    }
                }

                @Override
                public void empty() {
                    if (isLiving()) {
                        // An empty first page shows the empty view; an empty later page means the
                        // end was reached, so the scroll listener is removed and no further pages
                        // are asked for.
                        if (currentPage == 1) {
                            LogUtils.log(ContentListFragment.class, "No Content found.");
                            showEmpty(true);
                        } else {
                            // e.g. an empty page 4 logs that the list stays on page 3.
                            LogUtils.log(ContentListFragment.class, "No more Content found, staying on Page " + (currentPage - 1));
                            gridView.setOnScrollListener(null);
                        }
                    }
                }

                @Override
                public void error(Exception e, int code, String message) {
                    if (isLiving()) {
                        String displayErrorMessage = "Error Code: " + code + "\nError Message: " + message + "\n";
                        LogUtils.log(ContentListFragment.class, displayErrorMessage, e);
                        // Errors on later pages are only logged, and the list already shown stays
                        // on screen; the next scroll asks for the same page again.
                        if (currentPage == 1) { showError(true, displayErrorMessage); } else {
                            currentPage--;
                            // Clearing the flag lets the scroll listener try again.
                            isLoadingMore = false;
                        }
                    }
                }
            });
            // With a user id, an API_STATUS of 2 or more shows an error and sends nothing;
            // otherwise tag 1000 asks for the feed and tag 999 for the user list, passing the
            // current user's uid, and any other tag sends no request.
            if (userId > 0) {
                if (utkActivity.utkApplication.API_STATUS >= 2) {
                    showError(true, "We're currently under very heavy load, please try again later.");
                } else if (contentTag == 1000) {
                    getContent.getContentListFeed(getActivity(), userId, contentType, currentPage);
                } else if (contentTag == 999) {
                    getContent.getContentListUser(getActivity(), userId, contentType, currentPage, utkActivity.currentUser.getUid());
                }
            } else {
                // The general list passes all filters, including the sort.
                getContent.getContentList(getActivity(), contentType, contentTag, currentPage, contentSort);
            }
        }
    }

    /**
     * Lays out the grid for the screen, attaches a new adapter over the first page, and installs
     * the click, long-press and paging listeners.
     */
    private void setUpListView(final List<Content> content) {
        if (isLiving()) {
            fixLayout(this, gridView);
            contentAdapter = new ContentAdapter(getActivity(), content);
            gridView.setAdapter(contentAdapter);
            gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
            // The selector is drawn over each item rather than behind it.
            gridView.setDrawSelectorOnTop(true);
            gridView.setVisibility(View.VISIBLE);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Saved before switching so that coming back restores the scroll position.
                    gridViewState = gridView.onSaveInstanceState();
                    final Content clickedContent = contentAdapter.getItem(position);
                    // The content's hash code is used as the tag for the new fragment.
                    utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(clickedContent), Integer.toString(clickedContent.hashCode()), true);
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    boolean handled = false;
                    final Content content = contentAdapter.getItem(position);
                    // Items whose creator uid is 0 get no menu, and the long press is left
                    // unhandled.
                    if (content.getCreatorUid() != 0) {
                        // Menu order: the creator name at 0, Download at 1, then Boost and Edit
                        // when allowed.
                        ArrayList<String> items = new ArrayList<String>();
                        items.add(content.getCreatorName());
                        items.add("Download");
                        LoggedInUser user = null;
                        if (utkActivity.loggedInUsers != null) {
                            // Boost appears when any logged-in user holds permission 9.
                            if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
                                items.add("Boost");
                            }
                            // Edit acts as the logged-in user who created the item, or else as the
                            // first user with permission 9; finalUser stays null when neither
                            // exists.
                            if (UserPermissions.getUserWithUid(utkActivity, content.getCreatorUid()) != null) {
                                items.add("Edit");
                                user = UserPermissions.getUserWithUid(utkActivity, content.getCreatorUid());
                            } else if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
                                items.add("Edit");
                                user = UserPermissions.getUsersWithPermission(utkActivity, 9).get(0);
                            }
                        }
                        final LoggedInUser finalUser = user;
                        final ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // Boost and Edit are matched by label; other items are
                                        // matched by position, where 0 (the creator name) opens
                                        // the creator's account page and Download at 1 falls to
                                        // the default branch.
                                        final String item = (String) adapter.getItem(which);
                                        if (item.equals("Boost")) {
                                            showBoostDialog(content);
                                        } else if (item.equals("Edit")) {
                                            utkActivity.switchFragments(EditContentTabs.newInstance(content, finalUser));
                                        } else {
                                            switch (which) {
                                                case 0:
                                                    // Opening a profile needs a current account and at
                                                    // least one stored account.
                                                    if (utkActivity.currentUserAccount != null && utkActivity.utkAccounts != null && utkActivity.utkAccounts.length != 0) {
                                                        utkActivity.switchFragments(UserAccountFragment.newInstance(content.getCreatorUid()), Long.toString(content.getCreatorUid()), true);
                                                    } else {
                                                        Toast.makeText(getActivity(), "You have to Login/Register first.", Toast.LENGTH_SHORT).show();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }).show();
                        alertDialog.setCanceledOnTouchOutside(true);
                        // Returning true consumes the long press, so no item click follows it.
                        handled = true;
                    }
                    return handled;
                }
            });

            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                int lastFirstVisibleItem = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page when nearing the end of the list
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10) {
                        if ((!isLoadingMore)) {
                            LogUtils.log(ContentListFragment.class, "Attempting to load more items.");
                            // Set before the call, so the repeated onScroll calls during loading
                            // do not send duplicate requests.
                            isLoadingMore = true;
                            loadContentListData();
                        }
                    }
                }
            });
        }
    }

    /**
     * Up sends mode 1 and Down sends mode 0.
     */
    private void showBoostDialog(final Content content) {
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Boost")
                .setPositiveButton("Up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boost(content, 1);
                    }
                })
                .setNegativeButton("Down", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boost(content, 0);
                    }
                })
                .show();
    }

    /**
     * Posts a multipart request as the first user with permission 9, sending that user's uid and
     * token, and reports the server's JSON reply.
     */
    private void boost(final Content content, int mode) {
        if (isLiving()) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Boost...");
            // The user cannot cancel the dialog; the callback closes it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            // At least one such user exists whenever Boost was offered, since the menu adds Boost
            // only then.
            final LoggedInUser user = UserPermissions.getUsersWithPermission(utkActivity, 9).get(0);

            final String requestUrl = Constants.PROTOCOL + "api.contenthub.example/util/boost";
            final Builders.Any.M multipartBuilder = Ion.with(getActivity())
                    .load(requestUrl)
                    .setMultipartParameter("type", Integer.toString(content.getContentType()))
                    .setMultipartParameter("id", Long.toString(content.getId()))
                    .setMultipartParameter("mode", Integer.toString(mode))
                    .setMultipartParameter("me", Long.toString(user.getUid()))
                    .setMultipartParameter("token", user.getToken());

            multipartBuilder.asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (isLiving()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // A non-empty reply that is not an HTML page is parsed as JSON: success 1
                        // with code 200 shows the message as a toast, and other values show an
                        // alert with the message and code.
                        if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);
                                if (jsonResponse.getInt("success") == 1 && jsonResponse.getInt("code") == 200) {
                                    Toast.makeText(getActivity(), jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Helper.showErrorAlert(getActivity(), jsonResponse.getString("message") + "\n\nError Code: " + jsonResponse.getInt("code"), null, true);
                                }
                            } catch (JSONException jsonex) {
                                Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            // An HTML reply is shown as an error page together with the request
                            // URL.
                            Helper.showErrorPage(getActivity(), requestUrl, result);
                        } else {
                            // Covers network errors and empty replies.
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        }
                    }
                }
            });
        }
    }

}
