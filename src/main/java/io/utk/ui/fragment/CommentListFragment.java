/*
 * Shows the comments posted on one piece of content, either as a short preview inside another
 * screen or as a full list, and lets the user post, reply to, report and delete comments. load()
 * resets the page counter and calls loadComments(), which fetches one page of comments over HTTP,
 * rebuilds commentList and hands off to setUpList() to bind or refresh the ListView. Tapping a
 * comment opens a menu whose entries lead to composeComment(), reportComment() or deleteComment(),
 * each of which sends its own request and reports the outcome with a toast or an error alert. The
 * views, dialogs and adapter are built in init(), which has to run before any of these methods can
 * use them.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.model.Comment;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.CommentsAdapter;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * This Fragment is responsible for showing the recent Comments posted on the content
 */
public class CommentListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The content whose comments are shown; it is set only by newInstance, and loadComments,
     * composeComment, reportComment and deleteComment do nothing while it is null.
     */
    private Content content;
    /**
     * Holds the comments of the page fetched last; each successful response clears it before
     * refilling, so it never mixes pages.
     */
    private List<Comment> commentList;
    /**
     * isPreview selects the embedded mode, where taps open the full list instead of acting on a
     * comment; isLoadingMore only affects whether the progress view is shown in loadComments.
     */
    private boolean isPreview, isLoadingMore = false;
    /**
     * Number of the page requested last; loadComments increments it before building the URL, so 0
     * means nothing has been requested yet.
     */
    private int currentPage = 0;
    private ListView listView;
    /**
     * One progress dialog shared by the post, report and delete requests; it is also handed to Ion
     * so the library can drive it while the request runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Buttons created in code rather than in the layout; compose becomes the list header and
     * load-more the list footer.
     */
    private Button btnCompose, btnLoadMore;
    /**
     * Kept so later loads can push a new list into the same adapter instead of rebuilding the
     * ListView setup.
     */
    private CommentsAdapter adapter;

    /**
     * Sets the mode and content straight on the new instance's fields.
     */
    public static CommentListFragment newInstance(Content content, boolean isPreview) {
        CommentListFragment fragment = new CommentListFragment();
        fragment.isPreview = isPreview;
        fragment.content = content;
        return fragment;
    }

    /**
     * Sizes a preview list so every row is shown at full height without scrolling inside it. It
     * relies on the list already having its header added, because then ListView returns a wrapping
     * adapter that implements WrapperListAdapter.
     */
    private void setListViewHeightBasedOnChildren(final ListView listView) {
        // The wrapped adapter excludes the header and footer rows, so the loop below measures
        // comment rows only.
        final ListAdapter listAdapter = ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is inflated fresh without a recycled view and measured with unspecified
            // constraints, giving its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // The button's height is only known after layout, so the final size is applied from a
        // global layout callback instead of right away.
        final ViewTreeObserver viewTreeObserver = btnCompose.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            final int finalTotalHeight = totalHeight;
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The callback can run after the fragment is gone, when the views
                            // should no longer be touched.
                            if (!isLiving()) return;

                            // Removed on its first run so the height is set once and later layouts
                            // don't keep resizing the list.
                            btnCompose.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ViewGroup.LayoutParams params = listView.getLayoutParams();
                            // Adds one divider between each pair of rows and room for two
                            // button-height rows. Example: three rows of 100 px, 2 px dividers and
                            // a 48 px button give 300 + 2 × 2 + 48 × 2 = 400 px.
                            params.height = finalTotalHeight
                                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1))
                                    + (btnCompose.getHeight() * 2);

                            listView.setLayoutParams(params);
                            listView.requestLayout();
                        }
                    });
        }

    }

    /**
     * A preview is embedded elsewhere, so it skips the base class action bar setup.
     */
    @Override
    public void initActionBar() {
        if (!isPreview) super.initActionBar();

    }

    /**
     * Falls back to the main color when no content is set; otherwise the color follows the content
     * type.
     */
    @Override
    public int actionBarColor() {
        return content == null ? Constants.COLOR_MAIN : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Comments";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content.getName();
    }

    /**
     * Builds the list screen, the shared progress dialog and both buttons. The buttons are not
     * placed here; loadComments and setUpList attach them later.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        if (isPreview) {
            rootView.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
        } else rootView.setBackgroundColor(Color.WHITE);

        // Configured once here and reused, each request only changes its message before showing
        // it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);

        // The id set here is what onClick switches on to tell this button from load-more.
        btnCompose = new Button(getActivity());
        btnCompose.setId(R.id.list_comments_compose);
        btnCompose.setText("Compose Comment");
        btnCompose.setBackgroundResource(R.drawable.btn_no_border);
        // AbsListView.LayoutParams are needed because the button is later added to the ListView as
        // a header row.
        btnCompose.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewUtils.ripple(btnCompose).setOnClickListener(this);

        btnLoadMore = new Button(getActivity());
        btnLoadMore.setId(R.id.list_comments_load_more);
        btnLoadMore.setText("Read more");
        btnLoadMore.setBackgroundResource(R.drawable.btn_no_border);
        btnLoadMore.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewUtils.ripple(btnLoadMore).setOnClickListener(this);

        // Created here so the load callback always has a list to clear and fill.
        commentList = new ArrayList<>();

        // The layout has to contain a ListView with the platform list id, or this lookup fails.
        listView = (ListView) rootView.findViewById(android.R.id.list);

        return rootView;
    }

    /**
     * Lets the background set in init show through the base class state layouts.
     */
    @Override
    public void load() {
        topLayout.setBackgroundColor(Color.TRANSPARENT);
        progressLayout.setBackgroundColor(Color.TRANSPARENT);
        emptyLayout.setBackgroundColor(Color.TRANSPARENT);
        errorLayout.setBackgroundColor(Color.TRANSPARENT);
        noNetworkLayout.setBackgroundColor(Color.TRANSPARENT);

        // A new view (back on the screen) or a retry shows the first page again.
        currentPage = 0;
        loadComments();
    }

    /**
     * The base class handles its own clicks first; this switch only reacts to the two button ids
     * set in init.
     */
    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        switch (clickedView.getId()) {
            case R.id.list_comments_compose:
                // A null parent means a new top-level comment rather than a reply.
                composeComment(null);
                break;
            case R.id.list_comments_load_more:
                // Only the preview reacts here, by opening the full list for the same content; in
                // the full list this click does nothing.
                if (isPreview) {
                    utkActivity.switchFragments(CommentListFragment.newInstance(content, false));
                }
                break;
        }//end switch
    }//end onClick(View)

    /**
     * Requests the next page of comments, rebuilds commentList from the JSON reply and then either
     * binds the list or shows the empty or error state.
     */
    private void loadComments() {
        if (!isLiving() || content == null) return;

        // API_STATUS of 2 or more means the app skips the request entirely and shows the load
        // message; 1 only switches the URL that API.getUrl returns.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, "We're currently under very heavy load, please try again later.");
        } else {
            // With the current values the progress view is shown on every call, since
            // isLoadingMore stays false.
            if (!isLoadingMore || currentPage == 0) {
                setProgressWheelColor(getColor(content.getContentType()));

                showProgress(true);
            }
            // Incremented before the request, so right after load() resets it the request asks for
            // page 1.
            currentPage += 1;
            // The URL template takes the content type, content id and page number in that order.
            final String requestUrl = String.format(API.getUrl(API.URL_CONTENT_COMMENTS, utkActivity.utkApplication.API_STATUS >= 1), content.getContentType(), content.getId(), currentPage);
            Ion.with(getActivity()).load(requestUrl).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception exception, String responseString) {
                    if (!isLiving()) return;

                    // A null exception with an empty body is treated as a failure too, and reports
                    // "No Error Message." below.
                    if (exception == null && !TextUtils.isEmpty(responseString)) {
                        try {
                            final JSONObject responseJsonObject = new JSONObject(responseString);
                            // Only success 1 together with code 200 counts as a valid list; any
                            // other pair falls through to the empty state.
                            if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == HttpURLConnection.HTTP_OK) {
                                // The previous page is dropped before refilling.
                                if (commentList != null && commentList.size() > 0) commentList.clear();

                                final JSONArray commentsArray = responseJsonObject.getJSONArray("comments");
                                for (int i = 0; i < commentsArray.length(); i++) {
                                    final JSONObject commentObject = commentsArray.getJSONObject(i);
                                    // id, author, avatar, text and both timestamps are required
                                    // and a missing one throws JSONException into the error path;
                                    // parent, depth and points use optLong/optInt, which yield 0
                                    // when absent.
                                    commentList.add(new Comment(content,
                                            commentObject.getLong("id"),
                                            commentObject.getLong("authorUid"),
                                            commentObject.getInt("authorRank"),
                                            commentObject.getString("authorName"),
                                            commentObject.getString("avatar"),
                                            commentObject.getString("comment"),
                                            commentObject.optLong("parent"),
                                            commentObject.optInt("depth"),
                                            commentObject.optInt("points"),
                                            NumberUtils.getMillisecondsFromTimestamp(commentObject.getString("posted")),
                                            NumberUtils.getMillisecondsFromTimestamp(commentObject.getString("updated"))));
                                    // Sorting after each add still leaves the list fully ordered
                                    // by CommentComparator once the loop ends.
                                    Collections.sort(commentList, new Comment.CommentComparator());
                                }//end for

                                // Returning here skips the block below, because on success the
                                // compose button is placed as the list header instead.
                                setUpList();
                                return;
                            } else {
                                showEmpty(true);
                            }
                        } catch (final JSONException jsonex) {
                            LogUtils.log(CommentListFragment.class, "Failed to get Comment List.", jsonex);
                            showError(true, jsonex.getLocalizedMessage());
                        }
                    } else {
                        LogUtils.log(CommentListFragment.class, "Failed to get Comment list.", exception);
                        showError(true, exception != null ? exception.getMessage() : "No Error Message.");
                    }
                    // On the empty or error path the compose button is put into the top layout so
                    // a first comment can still be written; the parent check stops it from being
                    // added to a second parent.
                    if (btnCompose.getParent() == null) {
                        if (topLayout instanceof ViewGroup) {
                            ((ViewGroup) topLayout).addView(btnCompose);
                            topLayout.requestLayout();
                        }
                    }
                }//end onCompleted(Exception, String)
            });
        }
    }//end loadComments()

    /**
     * Binds commentList to the ListView the first time it has comments and only swaps the data on
     * later loads.
     */
    private void setUpList() {
        if (!isLiving()) return;

        // An empty page shows the empty state and leaves any earlier adapter untouched.
        if (commentList.size() == 0) {
            showEmpty(true);
        } else {
            showMain(true);
            //If we've already manipulated the adapter
            if (listView.getAdapter() != null && adapter != null && (listView.getAdapter() instanceof CommentsAdapter || ((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof CommentsAdapter)) {
                // Matches both the plain adapter and the case where ListView or the animation
                // wrapper holds it; either way the existing adapter just receives the new list.
                adapter.setCommentList(commentList);
            } else {
                // The animation wrapper always needs the ListView reference, but it is only
                // installed when animations are enabled.
                adapter = new CommentsAdapter(getActivity(), commentList);
                SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
                animationAdapter.setAbsListView(listView);

                // The load-more footer appears only when the page holds at least 25 comments.
                if (commentList.size() >= 25) listView.addFooterView(btnLoadMore);

                // Header and footer are added before setAdapter, so ListView wraps the adapter;
                // setListViewHeightBasedOnChildren and the check above depend on that wrapping.
                listView.addHeaderView(btnCompose);

                listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);

                // Set once, with the first adapter; later loads reuse it.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // In preview, any tap opens the full list instead of the comment menu.
                        if (isPreview) {
                            utkActivity.switchFragments(CommentListFragment.newInstance(content, false));
                            return;
                        }

                        // Position 0 is the compose header, so list position n maps to comment n -
                        // 1.
                        final Comment clickedComment = adapter.getItem(position - 1);
                        if (clickedComment == null) return;

                        //Check what we're gonna pass to the single choice dialog's list
                        final ArrayList<String> items = new ArrayList<>();
                        items.add(clickedComment.getAuthorName());
                        items.add("Reply");
                        items.add("Report");

                        // Authors and users of rank 8 or higher may delete the comment
                        LoggedInUser user = null;
                        if (utkActivity.loggedInUsers != null) {
                            for (LoggedInUser u : utkActivity.loggedInUsers) {
                                // The first logged-in account that wrote the comment or has rank 8
                                // or higher adds the Delete entry and becomes the account that
                                // sends the delete request.
                                if (u.getUid() == clickedComment.getAuthorUid() || u.getRank() >= 8) {
                                    items.add("Delete");
                                    user = u;
                                    break;
                                }
                            }//end for
                        }

                        // Copied to a final variable so the dialog callback below can use it.
                        final LoggedInUser finalUser = user;
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Blocks the menu only when there is neither a current account nor
                                // any stored account.
                                if (utkActivity.currentUserAccount == null && utkActivity.utkAccounts.length == 0) {
                                    Toast.makeText(getActivity(), "You have to Login/Register first.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The cases follow the order items were added: name, Reply,
                                // Report, and Delete only when it was added.
                                switch (which) {
                                    case 0: //clicked on a username
                                        //switch to user profile page
                                        utkActivity.switchFragments(UserAccountFragment.newInstance(clickedComment.getAuthorUid()), Long.toString(clickedComment.getAuthorUid()), true);
                                        break;
                                    case 1: //clicked reply button
                                        //switch to comment compose mode
                                        composeComment(clickedComment);
                                        break;
                                    case 2: //clicked report button
                                        reportComment(clickedComment);
                                        break;
                                    case 3:
                                        //clicked Delete button
                                        deleteComment(finalUser, clickedComment, "");
                                        break;
                                }//end switch
                            }//end onClick(DialogInterface, int)
                        }).show().setCanceledOnTouchOutside(true);
                    }
                });

                // A preview shows all rows at full height with no scroll bars, so it can sit
                // inside another screen.
                if (isPreview) {
                    listView.setVerticalScrollBarEnabled(false);
                    listView.setHorizontalScrollBarEnabled(false);
                    setListViewHeightBasedOnChildren(listView);
                }
            }
        }
    }//end setUpList()

    /**
     * Opens a dialog for writing a comment, or a reply when parentComment is given, and posts it
     * once the text passes the length checks.
     */
    private void composeComment(final Comment parentComment) {
        if (!isLiving() || content == null) return;

        // Requires a current account and at least one stored account; the request below reads the
        // current user's uid and token.
        if (utkActivity.currentUserAccount == null || utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0) {
            Toast.makeText(getActivity(), "You have to Login/Register first.", Toast.LENGTH_SHORT).show();
            return;
        }

        final FloatLabeledEditText etComment = new FloatLabeledEditText(getActivity());
        // A reply starts with "@" plus the author name and a space, so the user keeps typing after
        // the mention.
        etComment.setText(parentComment == null ? "" : "@" + parentComment.getAuthorName() + " ");
        etComment.setHint("Comment");
        etComment.setHintTextColor(getColor(content.getContentType()));

        final CustomDialog customDialog = new CustomDialog.Builder(getActivity())
                .setTitle("Compose Comment")
                .setPositiveText("OK")
                .setPositiveColor(getColor(content.getContentType()))
                .setNegativeText("Cancel")
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        if (!isLiving() || content == null) return;

                        // An empty field only shows a toast; the dialog stays open.
                        if (Helper.isEmpty(etComment)) {
                            Toast.makeText(getActivity(), "Enter a Comment.", Toast.LENGTH_LONG).show();
                        } else {
                            // This toast does not stop the submission; the checks on the trimmed
                            // text below decide whether the request is sent.
                            if (!Helper.checkLength(etComment.getTextString(), 4, 1024))
                                Toast.makeText(getActivity(), "Comment length must be between 4 and 1024 characters", Toast.LENGTH_LONG).show();
                            // Leading and trailing spaces are dropped before the length rules
                            // apply, so "  abc  " becomes "abc", length 3, and is rejected as too
                            // short.
                            final String comment = etComment.getTextString().trim();

                            LogUtils.log(CommentListFragment.class, "Submitted Comment: " + comment);

                            if (comment.length() > 1024) {
                                Toast.makeText(getActivity(), "Your Comment is too long.", Toast.LENGTH_SHORT).show();
                            } else if (comment.length() < 4) {
                                Toast.makeText(getActivity(), "Your Comment is too short.", Toast.LENGTH_SHORT).show();
                            } else {
                                progressDialog.setMessage("Posting your Comment...");
                                progressDialog.show();

                                // parent is 0 for a top-level comment and the parent's id for a
                                // reply; the user is identified by the current uid and token.
                                Ion.with(getActivity()).load(String.format(API.URL_CONTENT_COMMENT_CREATE, content.getContentType(), content.getId()))
                                        .progressDialog(progressDialog)
                                        .setMultipartParameter("comment", comment)
                                        .setMultipartParameter("parent", Long.toString(parentComment == null ? 0 : parentComment.getId()))
                                        .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                                        .setMultipartParameter("token", utkActivity.currentUser.getToken())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            @Override
                                            public void onCompleted(Exception exception, String responseString) {
                                                if (!isLiving()) return;

                                                // The callback dismisses the shared dialog itself so
                                                // it also closes on failure.
                                                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

                                                if (exception == null && !TextUtils.isEmpty(responseString)) {
                                                    try {
                                                        final JSONObject responseJsonObject = new JSONObject(responseString);
                                                        // Code 201 means posted; success 0 with code 429
                                                        // means the rate limit was hit; any other pair shows
                                                        // the server message and code.
                                                        if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == HttpURLConnection.HTTP_CREATED) {
                                                            Toast.makeText(getActivity(), "Comment Posted", Toast.LENGTH_SHORT).show();
                                                        } else if (responseJsonObject.getInt("success") == 0 && responseJsonObject.getInt("code") == 429) {
                                                            Toast.makeText(getActivity(), "You're trying to comment too fast. Try again later.", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nCode: " + responseJsonObject.getString("code"), null, true);
                                                        }
                                                    } catch (JSONException jsonex) {
                                                        LogUtils.log(CommentListFragment.class, "Failed to post comment", jsonex);
                                                        Helper.showErrorAlert(getActivity(), jsonex.getLocalizedMessage(), jsonex, true);
                                                    }
                                                } else {
                                                    LogUtils.log(CommentListFragment.class, "Failed to post comment", exception);
                                                    Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
                                                }
                                            }//end onCompleted(Exception, String)
                                        });
                            }//end else
                        }//end else

                    }//end onConfirmClick(CustomDialog)

                    @Override
                    public void onCancelClick(CustomDialog dialog) {
                        // Only hides the dialog; the typed text is not sent.
                        if (dialog != null && dialog.isShowing()) dialog.hide();
                    }
                }).build();
        // The edit field becomes the dialog body so onConfirmClick can read it.
        customDialog.setCustomView(etComment);
        customDialog.show();
    }//end composeComment(Comment)

    /**
     * Asks the server to flag the comment, identified by content type, content id and comment id,
     * on behalf of the current user.
     */
    private void reportComment(final Comment comment) {
        if (!isLiving() || content == null) return;
        // Like the menu check, it stops only when there is neither a current account nor any
        // stored account.
        if (utkActivity.currentUserAccount == null && utkActivity.utkAccounts.length == 0) {
            Toast.makeText(getActivity(), "You have to Login/Register first.", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage("Reporting Comment...");
            progressDialog.show();
            Ion.with(getActivity()).load(String.format(API.URL_CONTENT_COMMENT_REPORT,
                    content.getContentType(),
                    content.getId(),
                    comment.getId()))
                    .progressDialog(progressDialog)
                    .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                    .setMultipartParameter("token", utkActivity.currentUser.getToken())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception exception, String responseString) {
                            if (!isLiving()) return;

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.cancel();

                            if (exception == null && !TextUtils.isEmpty(responseString)) {
                                try {
                                    final JSONObject responseJsonObject = new JSONObject(responseString);
                                    // The report counts as accepted only for success 1 with code
                                    // 200.
                                    if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == HttpURLConnection.HTTP_OK) {
                                        Toast.makeText(getActivity(), "Comment reported", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nCode: " + responseJsonObject.getString("code"), null, true);
                                    }
                                } catch (JSONException jsonex) {
                                    LogUtils.log(CommentListFragment.class, "Failed to report comment", jsonex);
                                    Helper.showErrorAlert(getActivity(), jsonex.getLocalizedMessage(), jsonex, true);
                                }
                            } else {
                                LogUtils.log(CommentListFragment.class, "Failed to report comment", exception);
                                Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
                            }
                        }//end onCompleted(Exception, String)
                    });
        }
    }//end reportComment(Comment)

    /**
     * Deletes a comment as the given user. A moderator removing someone else's comment first picks
     * a reason from a dialog, which then calls this method again with that reason.
     */
    private void deleteComment(final LoggedInUser user, final Comment comment, final String reason) {
        if (!isLiving() || content == null) return;
        // Moderators removing someone else's comment have to pick a reason first
        if (comment.getAuthorUid() != user.getUid() && user.getRank() >= 8 && TextUtils.isEmpty(reason)) {
            // The reason list comes from a string array resource and is shown in the dialog's own
            // ListView.
            final String reasons[] = getResources().getStringArray(R.array.removal_reasons_comments);
            final View moderateView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_moderate_content, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Click on a reason to remove it")
                    .setView(moderateView)
                    .create();
            final EditText etReason = (EditText) moderateView.findViewById(R.id.dialog_moderate_content_et_message);
            final ListView lvReason = (ListView) moderateView.findViewById(R.id.dialog_moderate_content_list);
            lvReason.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, reasons));
            lvReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Closed before the second call so the reason dialog doesn't stay open behind
                    // the progress dialog.
                    dialog.cancel();

                    // The chosen reason comes first and any typed note is added on a new line, so
                    // reason R with note T is sent as R, a newline, then T.
                    String reason = reasons[position];
                    if (!TextUtils.isEmpty(etReason.getText().toString().trim()))
                        reason += "\n" + etReason.getText().toString().trim();

                    LogUtils.log(CommentListFragment.class, "Comment removal reason: " + reason);
                    // The reason is now non-empty, so this call skips the dialog and sends the
                    // request.
                    deleteComment(user, comment, reason);
                }
            });
            dialog.show();
        } else {
            // Authors deleting their own comment arrive here with the empty reason passed from the
            // menu.
            progressDialog.setMessage("Deleting Comment...");
            progressDialog.show();
            // Sent with the uid and token of the account chosen in the menu, which may differ from
            // the current user.
            Ion.with(getActivity()).load(String.format(API.URL_CONTENT_COMMENT_DELETE,
                    content.getContentType(),
                    content.getId(),
                    comment.getId()))
                    .progressDialog(progressDialog)
                    .setMultipartParameter("reason", reason)
                    .setMultipartParameter("me", Long.toString(user.getUid()))
                    .setMultipartParameter("token", user.getToken())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception exception, String responseString) {
                            if (!isLiving()) return;

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.cancel();

                            if (exception == null && !TextUtils.isEmpty(responseString)) {
                                try {
                                    final JSONObject responseJsonObject = new JSONObject(responseString);
                                    // Only success 1 with code 200 counts as deleted; the list
                                    // itself is not reloaded in this callback.
                                    if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == HttpURLConnection.HTTP_OK) {
                                        Toast.makeText(getActivity(), "Comment deleted", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nCode: " + responseJsonObject.getString("code"), null, true);
                                    }
                                } catch (JSONException jsonex) {
                                    LogUtils.log(CommentListFragment.class, "Failed to delete comment", jsonex);
                                    Helper.showErrorAlert(getActivity(), jsonex.getLocalizedMessage(), jsonex, true);
                                }
                            } else {
                                LogUtils.log(CommentListFragment.class, "Failed to delete comment", exception);
                                Helper.showErrorAlert(getActivity(), exception != null ? exception.getMessage() : "No Error Message.", exception, true);
                            }
                        }//end onCompleted(Exception, String)
                    });
        }//end else
    }//end deleteComment(LoggedInUser, Comment, String)
}
