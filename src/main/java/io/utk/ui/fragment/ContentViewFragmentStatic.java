/*
 * Shows one content item and its actions. load either displays the Content passed to newInstance
 * or fetches it by type and id with GetContent, and show fills every view from it, including tag
 * names, seed or server info, the screenshot pager and a child CommentListFragment. Like,
 * visibility, report and delete all go through post, which formats the URL with type and id, signs
 * the request with a user's uid and token, and turns the JSON reply into toasts, callbacks or
 * error dialogs. liked, likes and status are copied from the content in show and afterwards kept
 * locally as those replies arrive.
 */
package io.utk.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.local.LocalServer;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.adapter.ScreenshotsFragmentPagerAdapter;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ShareUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;

/**
 * The screen of one content item, in its type's colour: screenshots, name, creator, tags, server
 * status or seed, description, like, versions, share, further actions and the comments preview.
 */
public class ContentViewFragmentStatic extends BaseFragment {

    /**
     * Tag name arrays indexed by contentType - 1, so type 1 picks map_tags and type 6
     * texturepack_tags; show needs contentType between 1 and 6.
     */
    private static final int[] TAGS = {R.array.map_tags, R.array.mod_tags, R.array.seed_tags, R.array.server_tags, R.array.skin_tags, R.array.texturepack_tags};

    /**
     * Stays null until loaded when the fragment was created with only a type and id; onClick
     * checks it before any action.
     */
    private Content content;
    private int contentType;
    private long contentId;
    /**
     * Local copies of the like flag, like count and visibility, updated from server replies
     * without reloading the content.
     */
    private boolean liked;
    private int likes, status;
    private ScreenshotsFragmentPagerAdapter screenshotsAdapter;
    private ViewPager vpScreenshots;
    private TextView tvName, tvCreator, tvTags, tvInfo, tvDescription;
    private Button btnLike, btnVersions;

    public static ContentViewFragmentStatic newInstance(Content content) {
        // Takes type and id from the content itself, so load can show it at once without a
        // request.
        return newInstance(content, content.getContentType(), content.getId());
    }

    /**
     * Without content the item is loaded by its type and id.
     */
    public static ContentViewFragmentStatic newInstance(Content content, int contentType, long contentId) {
        // The values live only in this instance's fields; nothing is put in the fragment's
        // arguments.
        ContentViewFragmentStatic fragment = new ContentViewFragmentStatic();
        fragment.content = content;
        fragment.contentType = contentType;
        fragment.contentId = contentId;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        // The colour depends on contentType alone, so it is available even while the content is
        // still loading.
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarTitle() {
        // Null while loading; show calls initActionBar again once content is present, so title and
        // subtitle appear then.
        return content != null ? content.getNameHtml() : null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content != null ? content.getCreatorName() : null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and wires clicks; filling them waits for show, which needs loaded
        // content.
        View rootView = inflater.inflate(R.layout.layout_content_view, container, false);
        vpScreenshots = (ViewPager) rootView.findViewById(R.id.layout_content_view_screenshots);
        tvName = (TextView) rootView.findViewById(R.id.layout_content_view_name);
        tvCreator = (TextView) rootView.findViewById(R.id.layout_content_view_creator);
        tvTags = (TextView) rootView.findViewById(R.id.layout_content_view_tags);
        tvInfo = (TextView) rootView.findViewById(R.id.layout_content_view_info);
        tvDescription = (TextView) rootView.findViewById(R.id.layout_content_view_description);
        btnLike = (Button) rootView.findViewById(R.id.layout_content_view_btn_like);
        btnVersions = (Button) rootView.findViewById(R.id.layout_content_view_btn_versions);
        // Every clickable view routes to onClick, which dispatches by view id.
        tvCreator.setOnClickListener(this);
        ViewUtils.ripple(btnLike).setOnClickListener(this);
        ViewUtils.ripple(btnVersions).setOnClickListener(this);
        ViewUtils.ripple(rootView.findViewById(R.id.layout_content_view_btn_share)).setOnClickListener(this);
        ViewUtils.ripple(rootView.findViewById(R.id.layout_content_view_btn_more)).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void load() {
        // Content handed in is displayed at once, with no progress wheel and no request.
        if (content != null) {
            show();
            return;
        }
        // The progress wheel takes the item type's colour while the request runs.
        setProgressWheelColor(getColor(contentType));
        showProgress(true);
        // The request carries the signed-in uid and token, or 0 and null when nobody is signed in;
        // errors show the status code and message.
        new GetContent().setLoadListener(new GetContentListener() {
            @Override
            public void error(Exception exception, int statusCode, String errorMessage) {
                showError(true, "Error Code: " + statusCode + "\nError Message: " + errorMessage + "\n");
            }

            @Override
            public void loadFinished(Exception exception, Object object) {
                // A null result is treated as empty, not as an error.
                content = (Content) object;
                if (content == null) showEmpty(true);
                else show();
            }

            @Override
            public void empty() {
                showEmpty(true);
            }
        }).getSingleContent(utkActivity, contentType, contentId, utkActivity.currentUser != null ? utkActivity.currentUser.getUid() : 0,
                utkActivity.currentUser != null ? utkActivity.currentUser.getToken() : null);
    }

    private void show() {
        // Stops when isLiving is false, since the load callback can arrive after the screen has
        // been left.
        if (!isLiving()) return;
        showMain(true);
        // Run again so the title and subtitle of the now loaded content reach the action bar.
        initActionBar();
        liked = content.isLiked();
        likes = content.getRating();
        status = content.getStatus();
        tvName.setText(content.getNameHtml());
        tvName.setTextColor(getColor(contentType));
        tvCreator.setText(content.getCreatorName() + " (" + content.getCreatorRankName(getActivity()) + ")");
        // contentType 1 reads TAGS[0]; the tag names come from the resource array for that type.
        String[] tagNames = getResources().getStringArray(TAGS[contentType - 1]);
        StringBuilder tags = new StringBuilder();
        // getTags is read as a list of numbers whatever its declared type, each turned into an
        // int.
        for (Object tag : (List<?>) content.getTags()) {
            int tagId = ((Number) tag).intValue();
            // Tag ids are 1-based; zero or ids beyond the array are skipped. With five names, tags
            // 2, 0, 7 give only the second name; later names get a ", " separator.
            if (tagId > 0 && tagId <= tagNames.length) tags.append(tags.length() == 0 ? "" : ", ").append(tagNames[tagId - 1]);
        }
        tvTags.setText(tags);
        String info = getInfo();
        tvInfo.setText(info);
        // Only seeds and servers have info; for other types the view is hidden so it takes no
        // space.
        tvInfo.setVisibility(info == null ? View.GONE : View.VISIBLE);
        ViewUtils.setTextViewHTML(getActivity(), getColor(contentType), tvDescription, content.getDescriptionHtml());
        // Types 3 and 4, whose tag arrays are seed_tags and server_tags, get no Versions button.
        btnVersions.setVisibility(contentType == 3 || contentType == 4 ? View.GONE : View.VISIBLE);
        updateLikeButton();

        // Kept across view re-creation, so the pager finds the screenshot pages it already holds.
        if (screenshotsAdapter == null) screenshotsAdapter = new ScreenshotsFragmentPagerAdapter(getChildFragmentManager(), content);
        // The adapter is set again on every show because init may have created a new ViewPager.
        vpScreenshots.setAdapter(screenshotsAdapter);
        // With no screenshots the pager is hidden rather than shown empty.
        vpScreenshots.setVisibility(content.getScreenshots().isEmpty() ? View.GONE : View.VISIBLE);
        // The comments fragment is added only when the container holds none yet, so a repeated
        // show or a restored child does not stack a second list.
        if (getChildFragmentManager().findFragmentById(R.id.layout_content_view_comments) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.layout_content_view_comments, CommentListFragment.newInstance(content, true)).commit();
        }
    }

    /**
     * The seed of a seed, the address and status of a server, else null.
     */
    private String getInfo() {
        // Seeds are checked first; any other type that is not a server returns null, which hides
        // tvInfo.
        if (content instanceof Seed) return "Seed: " + ((Seed) content).getSeed();
        if (!(content instanceof Server)) return null;
        Server server = (Server) content;
        Server.Status serverStatus = server.getServerStatus();
        // The first line is ip and port; with 3 of 20 players online the second reads "ONLINE,
        // 3/20 players".
        StringBuilder info = new StringBuilder(server.getIp() + ":" + server.getPort() + "\n" + (serverStatus.isOnline() ? "ONLINE" : "OFFLINE")
                + ", " + serverStatus.getPlayersOnline() + "/" + serverStatus.getPlayersMax() + " players");
        // Software, version support, message of the day and the player and plugin lists are added
        // only for online servers.
        if (serverStatus.isOnline()) {
            info.append("\n").append(serverStatus.getSoftware()).append(" ").append(serverStatus.getVersionSupport()).append("\n").append(serverStatus.getMotd());
            ArrayList<String> names = new ArrayList<String>();
            for (Server.Player player : serverStatus.getPlayers()) names.add(player.getName());
            if (!names.isEmpty()) info.append("\nPlayers: ").append(TextUtils.join(", ", names));
            // The same list is cleared and reused for plugin names; an empty list adds no line.
            names.clear();
            for (Server.Plugin plugin : serverStatus.getPlugins()) names.add(plugin.getName());
            if (!names.isEmpty()) info.append("\nPlugins: ").append(TextUtils.join(", ", names));
        }
        return info.toString();
    }

    private void updateLikeButton() {
        // With liked true and 12 likes the label reads "Liked (12)".
        btnLike.setText((liked ? "Liked" : "Like") + " (" + likes + ")");
    }

    @Override
    public void onClick(View clickedView) {
        // The base class handles the click first; nothing here runs unless the fragment is alive
        // and content exists.
        super.onClick(clickedView);
        if (!isLiving() || content == null) return;
        switch (clickedView.getId()) {
            case R.id.layout_content_view_creator:
                // Opening the creator's account needs a signed-in user, like the Like button does.
                if (signedIn()) utkActivity.switchFragments(UserAccountFragment.newInstance(content.getCreatorUid()), Long.toString(content.getCreatorUid()), true);
                break;
            case R.id.layout_content_view_btn_like:
                if (signedIn()) like();
                break;
            case R.id.layout_content_view_btn_versions:
                // Versions, share and the more dialog need no sign-in.
                utkActivity.switchFragments(VersionsListFragment.newInstance(content));
                break;
            case R.id.layout_content_view_btn_share:
                utkActivity.switchFragments(ShareContentFragment.newInstance(content));
                break;
            case R.id.layout_content_view_btn_more:
                showMoreDialog();
                break;
        }
    }

    private boolean signedIn() {
        // Shows the login hint and returns false when nobody is signed in, so callers can gate an
        // action in one condition.
        if (utkActivity.currentUser != null) return true;
        Toast.makeText(getActivity(), "You have to Login/Register first.", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void like() {
        // Posted as the signed-in user with no extra fields; the reply's liked flag sets the state
        // (false when missing) and its rating replaces the count only when present.
        post(API.URL_CONTENT_LIKE, utkActivity.currentUser, new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject response) {
                liked = response.optBoolean("liked");
                likes = response.optInt("rating", likes);
                updateLikeButton();
                // After a like, the share dialog offers the item's share URL and its main
                // screenshot when there is one.
                if (liked) {
                    ShareUtils.showShareDialog(3, getActivity(), content.getName(), ShareUtils.getShareUrl(contentType, contentId, content.getName()),
                            content.getScreenshots().isEmpty() ? null : content.getMainScreenshot(), null);
                }
            }
        });
    }

    /**
     * Edit, visibility and delete act as the creator when that account is signed in, else as the
     * first signed-in admin, as the grid's Edit does.
     */
    private void showMoreDialog() {
        LoggedInUser user = UserPermissions.getUserWithUid(utkActivity, content.getCreatorUid());
        if (user == null && !UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
            user = UserPermissions.getUsersWithPermission(utkActivity, 9).get(0);
        }
        // Final copy for the dialog listener; null means no Edit, Hide/Publish or Delete items are
        // offered.
        final LoggedInUser owner = user;
        // Items are added conditionally, so the click handler matches on label text rather than on
        // the index; labels here and the checks below must stay in step.
        final ArrayList<String> items = new ArrayList<String>();
        items.add("Likers");
        if (!TextUtils.isEmpty(content.getVideoId())) items.add("Video");
        items.add("Report");
        if (owner != null) {
            items.add("Edit");
            // Status 1 counts as public and offers Hide; any other value offers Publish.
            items.add(status == 1 ? "Hide" : "Publish");
            items.add("Delete");
        }
        if (content instanceof Server) {
            items.add("Add to Minecraft PE");
            items.add("RCon");
        }
        new AlertDialog.Builder(getActivity()).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which);
                if (item.equals("Likers")) {
                    // The %3$d placeholder is removed, type and id are filled in, and %1$d is
                    // appended so the list fragment can fill in its own number.
                    utkActivity.switchFragments(UserListFragment.newInstance(getColor(contentType), 9,
                            String.format(API.URL_CONTENT_LIKERS.replace("%3$d", ""), contentType, contentId) + "%1$d"));
                } else if (item.equals("Video")) {
                    String video = content.getVideoId();
                    try {
                        // A value containing a slash is opened as a full URL, otherwise as a
                        // YouTube video id.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.contains("/") ? video : "https://www.youtube.com/watch?v=" + video)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No app found to play the video", Toast.LENGTH_SHORT).show();
                    }
                } else if (item.equals("Report")) {
                    // showReportDialog checks sign-in itself.
                    showReportDialog();
                } else if (item.equals("Edit")) {
                    utkActivity.switchFragments(EditContentTabs.newInstance(content, owner));
                } else if (item.equals("Delete")) {
                    showDeleteDialog(owner);
                } else if (item.equals("RCon")) {
                    utkActivity.switchFragments(new RConFragment());
                } else if (item.startsWith("Add")) {
                    addServer((Server) content);
                } else {
                    // Sends the opposite visibility, "0" for a public item and "1" otherwise; if
                    // the reply has no status, 1 - status flips 1 to 0 and 0 to 1.
                    post(API.URL_CONTENT_SET_VISIBILITY, owner, new FutureCallback<JSONObject>() {
                        @Override
                        public void onCompleted(Exception e, JSONObject response) {
                            status = response.optInt("status", 1 - status);
                            Toast.makeText(getActivity(), status == 1 ? "Public" : "Hidden", Toast.LENGTH_SHORT).show();
                        }
                    }, "visibility", status == 1 ? "0" : "1");
                }
            }
        }).show();
    }

    private void showReportDialog() {
        if (!signedIn()) return;
        // The first report_types entry is sent as type 1, since which is zero-based.
        final String[] types = getResources().getStringArray(R.array.report_types);
        new AlertDialog.Builder(getActivity()).setTitle("Report").setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen entry's own text is sent as the message; there is no success
                // callback, so only post's toast or error follows.
                post(API.URL_CONTENT_REPORT, utkActivity.currentUser, null, "type", Integer.toString(which + 1), "message", types[which]);
            }
        }).show();
    }

    private void showDeleteDialog(final LoggedInUser owner) {
        new AlertDialog.Builder(getActivity()).setTitle("Delete").setMessage("Delete " + content.getName() + " for good?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a successful delete leaves the screen with onBackPressed; a failure
                        // keeps it open and shows post's error.
                        post(API.URL_CONTENT_DELETE, owner, new FutureCallback<JSONObject>() {
                            @Override
                            public void onCompleted(Exception e, JSONObject response) {
                                utkActivity.onBackPressed();
                            }
                        });
                    }
                }).show();
    }

    private void addServer(Server server) {
        try {
            // Adds a local server entry from the item's name, ip and port; an IOException from
            // that write is shown as an error alert.
            LocalServer.addServer(new LocalServer(server, 0, server.getName(), server.getIp(), server.getPort()));
            Toast.makeText(getActivity(), "Added to your Minecraft PE server list", Toast.LENGTH_SHORT).show();
        } catch (IOException ioex) {
            Helper.showErrorAlert(getActivity(), ioex.getMessage(), null, true);
        }
    }

    /**
     * Posts to one of the item's URLs as user; a success toasts the server's message (if any) and
     * hands the answer to onSuccess (if any), anything else is shown as an error.
     */
    private void post(String url, LoggedInUser user, final FutureCallback<JSONObject> onSuccess, String... parts) {
        // url is a format pattern whose first two arguments are contentType and contentId.
        final String requestUrl = String.format(url, contentType, contentId);
        // Every request carries the acting user's uid as "me" and their token as multipart fields.
        Builders.Any.M request = Ion.with(getActivity()).load(requestUrl)
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken());
        // parts are name-value pairs in order, such as "visibility", "1", so they must come in
        // pairs.
        for (int i = 0; i < parts.length; i += 2) request.setMultipartParameter(parts[i], parts[i + 1]);
        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Replies that arrive after the screen is gone are dropped.
                if (!isLiving()) return;
                // Three outcomes: a non-HTML body parsed as JSON, an HTML page shown as an error
                // page, or anything else, such as an exception or an empty body.
                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // Success needs both success 1 and code 200; a missing key throws
                        // JSONException and ends in the parse error.
                        if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                            if (response.has("message")) Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            if (onSuccess != null) onSuccess.onCompleted(null, response);
                        } else {
                            Helper.showErrorAlert(getActivity(), response.getString("message") + "\n\nError Code: " + response.getInt("code"), null, true);
                        }
                    } catch (JSONException jsonex) {
                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                    }
                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                    // The full HTML page is handed on together with the URL that returned it.
                    Helper.showErrorPage(getActivity(), requestUrl, result);
                } else {
                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                }
            }
        });
    }
}
