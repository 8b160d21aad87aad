/*
 * Shows one user's profile and the actions other signed-in accounts can take on it. init inflates
 * either a failure layout or the account layout and wires every click target to this fragment.
 * load then fetches the user through GetContent, stores it in user and hands off to populateViews,
 * which fills the texts and images and decides between the own-profile and other-profile layout.
 * The click handlers read that stored user and send follow, diamond, rank and suspension requests
 * as multipart Ion calls. Each callback checks isLiving before touching views, because the answer
 * can arrive after the fragment has gone.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.kevinsawicki.timeago.TimeAgo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.model.User;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.fragment.messaging.MessageListFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UserAccountFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Id of the profile to show. Only newInstance sets it; load passes it to GetContent.getUser,
     * and the follow and follower-list URLs are formatted with it.
     */
    private long userId;
    /**
     * The user this screen loaded. actionBarTitle returns null until the first load has stored it.
     */
    private User user;
    /**
     * Session token for the viewed user, filled by populateViews only when the profile counts as
     * the viewer's own.
     */
    private String token;
    /**
     * The view fields stay null when init returns the failure layout, and load tests
     * layoutModeration to detect that case.
     */
    private ImageView ivAvatar, ivBanner, ivIconChat, ivRankBadge;
    private LinearLayout layoutFollowers, layoutLikes, layoutDiamonds, layoutSendDiamonds, layoutRank, layoutOpenChat, layoutModeration;
    private Button btnFollow, btnEdit, btnChangeRank, btnViewContent, btnInfo, btnSuspend;
    private TextView tvDisplayName, tvFollowers, tvTotalLikes, tvDiamonds, tvSendDiamonds, tvRankName, tvLastSeen, tvFirstSeen, tvBio;
    /**
     * Taps on the avatar since the last toggle. Only a count of exactly 5 hides or shows the
     * image, and each toggle resets it to 0.
     */
    private int avatarClicks;

    /**
     * The only shown way to set userId, so a fragment built any other way asks for id 0.
     */
    public static UserAccountFragment newInstance(long userId) {
        UserAccountFragment fragment = new UserAccountFragment();
        fragment.userId = userId;
        return fragment;
    }

    @Override public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    /**
     * Null until load has stored the user. populateViews sets the action bar title directly once
     * the data arrives.
     */
    @Override public CharSequence actionBarTitle() {
        return user == null? null: user.getDisplayName();
    }

    @Override public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Inflates one of two layouts. With no stored accounts, no current account or user, or an API
     * status of 2 or higher, it returns the failure layout with a message and binds no fields.
     * Otherwise it binds the profile views and sets this fragment as their click listener.
     */
    @Override public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Each of these conditions alone is enough to show the failure view instead of the
        // profile.
        if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0
                || utkActivity.currentUserAccount == null || utkActivity.currentUser == null
                || utkActivity.utkApplication.API_STATUS >= 2) {
            v = inflater.inflate(R.layout.include_failure, container, false);
            // The error layout is made visible and brought to the front so nothing else in the
            // failure layout covers the message.
            v.findViewById(R.id.layout_error_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.layout_error_layout).bringToFront();
            // The load-status message wins over the sign-in message when both conditions hold.
            if (utkActivity.utkApplication.API_STATUS >= 2) {
                ((TextView) v.findViewById(R.id.layout_error_text)).setText(
                        "We're currently under very heavy load, please try again later.");
            } else {
                ((TextView) v.findViewById(R.id.layout_error_text)).setText(
                        "Login/Register to view other users.");
            }
            return v;
        }

        // Everything below runs only when a signed-in account is available and the API status is
        // below 2.
        v = inflater.inflate(R.layout.layout_account, container, false);

        ivAvatar = (ImageView) v.findViewById(R.id.layout_account_avatar);
        ivBanner = (ImageView) v.findViewById(R.id.layout_account_banner);
        ivIconChat = (ImageView) v.findViewById(R.id.layout_account_icon_chat);
        ivRankBadge = (ImageView) v.findViewById(R.id.layout_account_rank_badge);

        layoutFollowers = (LinearLayout) v.findViewById(R.id.layout_account_followers_container);
        layoutLikes = (LinearLayout) v.findViewById(R.id.layout_account_likes_container);
        layoutDiamonds = (LinearLayout) v.findViewById(R.id.layout_account_diamonds_container);
        layoutSendDiamonds = (LinearLayout) v.findViewById(R.id.layout_account_send_diamonds_container);
        layoutRank = (LinearLayout) v.findViewById(R.id.layout_account_rank_container);
        layoutOpenChat = (LinearLayout) v.findViewById(R.id.layout_account_open_chat);
        layoutModeration = (LinearLayout) v.findViewById(R.id.layout_account_user_moderator_actions);

        btnFollow = (Button) v.findViewById(R.id.layout_account_btn_follow);
        btnEdit = (Button) v.findViewById(R.id.layout_account_btn_edit);
        btnChangeRank = (Button) v.findViewById(R.id.layout_account_btn_change_rank);
        btnViewContent = (Button) v.findViewById(R.id.layout_account_btn_all_uploads);
        btnInfo = (Button) v.findViewById(R.id.layout_account_btn_info);
        btnSuspend = (Button) v.findViewById(R.id.layout_account_btn_suspend);

        tvDisplayName = (TextView) v.findViewById(R.id.layout_account_displayName);
        tvFollowers = (TextView) v.findViewById(R.id.layout_account_followers);
        tvTotalLikes = (TextView) v.findViewById(R.id.layout_account_total_content_likes);
        tvDiamonds = (TextView) v.findViewById(R.id.layout_account_diamonds_count);
        tvSendDiamonds = (TextView) v.findViewById(R.id.layout_account_send_diamonds_label);
        tvRankName = (TextView) v.findViewById(R.id.layout_account_rank_name);
        tvLastSeen = (TextView) v.findViewById(R.id.layout_account_last_seen);
        tvFirstSeen = (TextView) v.findViewById(R.id.layout_account_first_seen);
        tvBio = (TextView) v.findViewById(R.id.layout_account_bio);

        // ViewUtils.ripple returns the view it was given, which lets each listener be set in the
        // same statement. Every row and button reports to onClick below.
        ViewUtils.ripple(layoutFollowers).setOnClickListener(this);
        ViewUtils.ripple(layoutLikes).setOnClickListener(this);
        ViewUtils.ripple(layoutDiamonds).setOnClickListener(this);
        ViewUtils.ripple(layoutSendDiamonds).setOnClickListener(this);
        ViewUtils.ripple(layoutRank).setOnClickListener(this);
        ViewUtils.ripple(layoutOpenChat).setOnClickListener(this);
        ViewUtils.ripple(btnFollow).setOnClickListener(this);
        ViewUtils.ripple(btnEdit).setOnClickListener(this);
        ViewUtils.ripple(btnChangeRank).setOnClickListener(this);
        ViewUtils.ripple(btnViewContent).setOnClickListener(this);
        ViewUtils.ripple(btnInfo).setOnClickListener(this);
        ViewUtils.ripple(btnSuspend).setOnClickListener(this);

        // Only the followers row has a long-press action; onLongClick opens the followings list
        // from it.
        layoutFollowers.setOnLongClickListener(this);

        // The avatar gets a plain listener without ripple; its taps feed the avatarClicks counter.
        ivAvatar.setOnClickListener(this);

        return v;
    }

    @Override public void load() {
        // init showed the sign-in or load message in place of the profile.
        if (layoutModeration == null) return;
        // Progress shows first, and the same view then turns into an error, an empty state or the
        // main content once the request answers.
        showProgress(true);

        // The status is checked again here as well as in init, because it can reach 2 or higher
        // after the view was built.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, "We're currently under very heavy load, please try again later.");
            return;
        }

        // Moderator tools appear as soon as any stored account holds permission 9, before the user
        // has even loaded.
        if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
            layoutModeration.setVisibility(View.VISIBLE);
        }

        // The request carries the current user's uid and token along with the target id. The
        // listener below handles the three outcomes: a loaded object, an empty result or an HTTP
        // error.
        new GetContent().setLoadListener(new GetContentListener() {
            @Override public void loadFinished(Exception e, Object object) {
                // A late answer after the fragment is gone is dropped, so no views are touched.
                if (!isLiving()) {
                    return;
                }
                // Only a User object is accepted; it is stored before populateViews, which reads
                // the field.
                if (object instanceof User) {
                    user = (User) object;
                    populateViews();
                } else {
                    showError(true, "Error Code: 21\nError Message: The returned Object is not" +
                            " an User Object!\n");
                }
            }

            // The empty and error callbacks have no isLiving check, unlike loadFinished.
            @Override public void empty() {
                showEmpty(true);
            }

            @Override public void error(Exception e, int httpCode, String httpMessage) {
                showError(true, "Error Code: " + httpCode + "\nError Message: " + httpMessage + "\n");
            }
        }).getUser(getActivity(), userId, utkActivity.currentUser.getUid(), utkActivity.currentUser.getToken());
    }

    /**
     * Dispatches on view id. Most branches read the user field, which load sets only after the
     * profile has arrived.
     */
    @Override public void onClick(final View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.layout_account_avatar:
                // Five taps on the avatar toggle it. When it is visible, a rotate-out animation
                // hides it and the counter resets when the animation ends. When it is invisible,
                // it reappears with a rotate-in animation and the counter resets at once.
                avatarClicks++;
                if (avatarClicks == 5) {
                    if (ivAvatar.getVisibility() == View.VISIBLE) {
                        // The reset happens inside onAnimationEnd, so taps during the animation
                        // push the count to 6 and beyond, and those do not retrigger the toggle.
                        YoYo.with(Techniques.RotateOut).withListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {}
                            @Override public void onAnimationEnd(Animator animation) {
                                ivAvatar.setVisibility(View.INVISIBLE);
                                avatarClicks = 0;
                            }
                            @Override public void onAnimationCancel(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}
                        }).playOn(ivAvatar);
                    } else if (ivAvatar.getVisibility() == View.INVISIBLE){
                        ivAvatar.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.RotateIn).playOn(ivAvatar);
                        avatarClicks = 0;
                    }
                }
                break;

            case R.id.layout_account_open_chat:
                // Opens the message list with the loaded user. populateViews removes this listener
                // on the viewer's own profile.
                utkActivity.switchFragments(MessageListFragment.newInstance(user));
                break;

            case R.id.layout_account_btn_info:
                loadUserDetailedDetails();
                break;

            case R.id.layout_account_btn_suspend:
                // The reason field is capped at 100 characters. The three dialog buttons send
                // duration codes 1, 2 and 3 for 24 hours, 7 days and 1 month.
                final FloatLabeledEditText editText = new FloatLabeledEditText(getActivity());
                editText.getEditText().setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(100)
                });
                editText.setHint("Reason for deletion");
                new AlertDialog.Builder(getActivity())
                        .setTitle("Temporary suspend user")
                        .setMessage("For what duration do you want to suspend this user?")
                        .setView(editText)
                        .setPositiveButton("24 hours", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The trimmed reason goes to suspendUser, which picks the account
                                // that signs the request.
                                suspendUser(1, editText.getTextString().trim());
                            }
                        })
                        .setNeutralButton("7 days", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                suspendUser(2, editText.getTextString().trim());
                            }
                        })
                        .setNegativeButton("1 month", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                suspendUser(3, editText.getTextString().trim());
                            }
                        }).show();
                break;

            case R.id.layout_account_followers_container:
                // The followers list URL: the %2$d placeholder is stripped from the template, the
                // remaining placeholder is filled with userId, and a literal %1$d is appended.
                // With a template A%1$dB%2$d and userId 42, the result is A42B%1$d.
                utkActivity.switchFragments(UserListFragment.newInstance(
                        Constants.COLOR_MAIN,
                        5,
                        String.format(API.URL_GET_USER_FOLLOWERS.replace("%2$d", ""), userId) +"%1$d"));
                break;

            // Tapping the diamonds count and tapping the send row open the same dialog.
            case R.id.layout_account_diamonds_container:
                showSendDiamondsDialog();
                break;

            case R.id.layout_account_btn_follow:
                followUser();
                break;

            case R.id.layout_account_btn_edit:
                // The editor opens only for an account stored on this device with the viewed uid,
                // and it receives that account's uid and token. Any other case gets the permission
                // toast.
                final LoggedInUser loggedInUser = UserPermissions.getUserWithUid(utkActivity, user.getUid());
                if (loggedInUser == null) {
                    Toast.makeText(getActivity(),
                                   "You don't have the necessary permission",
                                   Toast.LENGTH_LONG).show();
                } else {
                    utkActivity.switchFragments(EditAccountFragment.newInstance(
                            loggedInUser.getUid(),
                            loggedInUser.getToken()
                    ), true);
                }
                break;

            case R.id.layout_account_send_diamonds_container:
                showSendDiamondsDialog();
                break;

            case R.id.layout_account_rank_container:
                // Shows the rank list with the viewed user's rank passed along.
                RanksAdapter.showRanksDialog(getActivity(), user.getRank());
                break;

            case R.id.layout_account_btn_change_rank:
                // Permission checks and picking the signing account happen in changeRank, not
                // here.
                changeRank();
                break;

            case R.id.layout_account_btn_all_uploads:
                utkActivity.switchFragments(UserContentTabs.newInstance(user));
                break;

            default: break;
        }
    }

    /**
     * A long press on the followers row opens the followings list. It uses the same URL
     * construction as the followers click, with list type 7 in place of 5.
     */
    @Override public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.layout_account_followers_container:
                utkActivity.switchFragments(UserListFragment.newInstance(
                        Constants.COLOR_MAIN,
                        7,
                        String.format(API.URL_GET_USER_FOLLOWINGS.replace("%2$d", ""), userId) + "%1$d"));
                return true;

            default: break;
        }

        // Returning false for other views lets the normal click handling run.
        return false;
    }

    /**
     * POPULATE AREA
     */

    private void populateViews() {
        // Called from load's callback; a stopped fragment or a missing user leaves the views
        // untouched.
        if (!isLiving()) {
            return;
        }

        if (user == null) {
            return;
        }
        LogUtils.log(UserAccountFragment.class, "Loaded User: " + user.toString());

        // The button label reflects the follow state as loaded. followUser later changes it from
        // server answers without reloading user.
        if (user.follows()) {
            btnFollow.setText("Unfollow");
        } else {
            btnFollow.setText("Follow");
        }

        // The action bar title is set directly here, since actionBarTitle returned null before the
        // user arrived.
        utkActivity.setActionBarTitle(user.getDisplayName(), null);
        tvDisplayName.setText(user.getDisplayName());
        // All three counters go through NumberUtils.getHumanReadableCount, and the send-diamonds
        // label shows the same diamond figure.
        tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
        tvTotalLikes.setText(NumberUtils.getHumanReadableCount(user.getTotalLikes()));
        tvDiamonds.setText(NumberUtils.getHumanReadableCount(user.getDiamonds()));
        tvSendDiamonds.setText(String.format(
                "SEND DIAMONDS (%1$s)", NumberUtils.getHumanReadableCount(user.getDiamonds())));
        // Ranks start at 1 while the names array starts at 0, so rank 1 shows ranks_names[0] and
        // rank 3 shows ranks_names[2].
        tvRankName.setText(getResources().getStringArray(R.array.ranks_names)[user.getRank() - 1]);
        // TimeAgo turns the stored last-seen and sign-up times into relative phrases.
        tvLastSeen.setText(String.format(
                "Last seen: %1$s", new TimeAgo().timeAgo(user.getLastSeen())));
        tvFirstSeen.setText(String.format(
                "Signed up %1$s", new TimeAgo().timeAgo(user.getFirstSeen())));
        // The bio is HTML, and it is rendered with the screen's action bar color.
        ViewUtils.setTextViewHTML(utkActivity, actionBarColor(), tvBio, user.getBioHtml());

        // The screen width in pixels sets the requested image size: widthPixels divided by
        // utkActivity.imageQuality. For example, 1080 pixels with a quality of 2 asks for a
        // 540-pixel crop.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        String avatarUrl = user.getAvatarUrl();
        String bannerUrl = user.getBannerUrl();
        // The rank badge URL is formatted from the numeric rank alone.
        String badgeRankUrl = String.format(API.URL_USER_RANK_BADGE, user.getRank());

        // Avatar and badge use centerInside so the whole image fits, and the banner uses
        // centerCrop to fill its area. Each shows a placeholder while loading.
        Picasso.with(getActivity())
                .load(Helper.getCroppedScreenieUrl(avatarUrl, metrics.widthPixels / utkActivity.imageQuality, 0))
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside()
                .fit()
                .into(ivAvatar);

        Picasso.with(getActivity())
                .load(Helper.getCroppedScreenieUrl(bannerUrl, metrics.widthPixels / utkActivity.imageQuality, 0))
                .placeholder(R.drawable.bg_blur_1)
                .centerCrop()
                .fit()
                .into(ivBanner);

        Picasso.with(getActivity())
                .load(badgeRankUrl)
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside()
                .fit()
                .into(ivRankBadge);

        // The change-rank button follows the same permission 9 test that load applies to the
        // moderation layout.
        if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
            btnChangeRank.setVisibility(View.VISIBLE);
        }

        // Treated as the viewer's own profile: Edit replaces Follow, and the chat entry and the
        // send-diamonds row are hidden. The token comes from the stored account with the same uid,
        // or from currentUser when no such account is stored.
        final LoggedInUser loggedInUser = UserPermissions.getUserWithUid(utkActivity, user.getUid());
        if (loggedInUser != null || user.isMe()) {
            token = loggedInUser != null ? loggedInUser.getToken() : utkActivity.currentUser.getToken();
            btnEdit.setVisibility(View.VISIBLE);
            btnFollow.setVisibility(View.GONE);
            ivIconChat.setVisibility(View.GONE);
            layoutOpenChat.setBackgroundResource(0);
            layoutOpenChat.setOnClickListener(null);
            ((ViewGroup) layoutSendDiamonds.getParent()).setVisibility(View.GONE);
        } else {
            // For other users, Follow is shown and Edit stays hidden.
            btnFollow.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
        }

        // Main content appears only after every field above is filled.
        showMain(true);
    }

    /**
     * FUNCTIONAL AREA
     */

    private void followUser() {
        // Toggles the follow state on the server. The reply's followed flag decides the new label
        // and the displayed follower count.
        if (!isLiving()) {
            return;
        }

        Tracker tracker = utkActivity.utkApplication.getTracker();

        // The button is disabled before the checks, so the own-profile and no-login returns also
        // leave it disabled.
        btnFollow.setEnabled(false);
        // Following yourself or following without a current user stops here with a toast, and no
        // request is made.
        if (user.isMe() || (utkActivity.currentUser == null)) {
            LogUtils.log(UserAccountFragment.class,
                    "No valid User Account Data, can't follow/unfollow.");
            Toast.makeText(getActivity(), "Login/Register first.", Toast.LENGTH_LONG).show();
            return;
        }

        // The target is the viewed userId in the URL; the follower is identified by the current
        // user's uid and token.
        String url = String.format(API.URL_FOLLOW, userId);
        Ion.with(getActivity())
                .load(url)
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override public void onCompleted(Exception e, String result) {
                        if (!isLiving()) {
                            return;
                        }

                        // A transport error or an empty body shows Fail on the button.
                        if ((e != null) || TextUtils.isEmpty(result)) {
                            btnFollow.setText("Fail");
                        } else {
                            try {
                                JSONObject json = new JSONObject(result);
                                // With success 1, followed 0 means now unfollowed and followed 1
                                // means now following. Any other value is counted as a failure.
                                if (json.getInt("success") == 1) {
                                    if (json.getInt("followed") == 0) {
                                        btnFollow.setText("Follow");
                                        // user.getFollowers() is the count as loaded, which
                                        // already includes the viewer if user.follows() was true.
                                        // Unfollowing subtracts one only in that case. With 10
                                        // loaded and follows() true, unfollowing shows 9 and
                                        // following again shows 10.
                                        if (user.follows()) {
                                            tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers() - 1));
                                        } else {
                                            tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
                                        }
                                        // Only the two recognised followed values re-enable the
                                        // button and return early. Every other path falls through
                                        // to the final setEnabled call.
                                        btnFollow.setEnabled(true);
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("User")
                                                .setAction("Unfollow").build());
                                        return;
                                    } else if (json.getInt("followed") == 1) {
                                        btnFollow.setText("Unfollow");
                                        // Mirror of the unfollow case: with 10 loaded and
                                        // follows() false, following shows 11, and unfollowing
                                        // afterwards goes back to 10.
                                        if (user.follows()) {
                                            tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
                                        } else {
                                            tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers() + 1));
                                        }
                                        btnFollow.setEnabled(true);
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("User")
                                                .setAction("Follow").build());
                                        return;
                                    } else {
                                        btnFollow.setText("Fail");
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("User")
                                                .setAction("FollowFail").build());
                                    }
                                } else if (json.getInt("success") == 0) {
                                    // With success 0, only code 429 gives feedback, a rate-limit
                                    // toast; other codes show nothing.
                                    if (json.getInt("code") == 429) {
                                        Toast.makeText(getActivity(),
                                                "You're trying to follow too fast. Try again later.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e1) {
                                // A malformed reply, or a reply missing the success or followed
                                // keys, lands here.
                                btnFollow.setText("Fail");
                            }
                        }
                        btnFollow.setEnabled(false);
                    }
                });
    }

    /**
     * Asks for an amount in two dialogs, the amount first and then a confirmation; only the
     * confirmation calls sendDiamonds. It returns silently without a loaded user or a current
     * user.
     */
    private void showSendDiamondsDialog() {
        if (!isLiving()) {
            return;
        }

        if (user == null) {
            return;
        }

        if (utkActivity.currentUser == null) {
            return;
        }

        final FloatLabeledEditText editText = new FloatLabeledEditText(getActivity());
        editText.setHint("Diamonds amount");
        editText.getEditText().setSingleLine();
        // Digits only and at most 5 characters, so the typed value can be 99999 at most.
        editText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(5)
        });
        new AlertDialog.Builder(getActivity())
                .setTitle("Send diamonds to " + user.getDisplayName())
                .setMessage("Enter the amount of diamonds you want to send")
                .setView(editText)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Non-integer text, including an empty field, is rejected before parsing.
                        if (!NumberUtils.isInteger(editText.getText().toString().trim())) {
                            Toast.makeText(getActivity(),
                                           "Invalid amount entered.",
                                           Toast.LENGTH_LONG)
                                           .show();
                            return;
                        }
                        final int amount = NumberUtils.parseInt(editText.getText().toString().trim());
                        // The accepted range is 10 through 100000. Together with the 5-digit
                        // filter, 9 is refused and 10 or 99999 pass on.
                        if (amount < 10) {
                            Toast.makeText(getActivity(),
                                           "Minimum amount of 10 diamonds required.",
                                           Toast.LENGTH_LONG)
                                           .show();
                            return;
                        }
                        if (amount > 100000) {
                            Toast.makeText(
                                    getActivity(),
                                    "Please choose an amount of less than 100k diamonds.",
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // The confirmation names the sender and the recipient and states the
                        // amount, for example sending 50 diamonds, and warns that the transfer
                        // cannot be undone.
                        String message = "Are you sure that you (";
                        message += BaseFragment.utkActivity.currentUser.getName() + ") want to send ";
                        message += Integer.toString(amount) + " diamonds to ";
                        message += user.getDisplayName() + "?\n\nNOTE: You CAN NOT revert the payment!";
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Confirmation")
                                .setMessage(message)
                                .setPositiveButton("Yes, let's go!", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        sendDiamonds(amount);
                                    }
                                })
                                .setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling at the confirmation step sends nothing and
                                        // says so in a toast.
                                        dialog.cancel();
                                        Toast.makeText(
                                                getActivity(),
                                                "Cancelled, no diamonds transferred.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }).show();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Sends the transfer from the current user to the viewed user's uid, with a blocking progress
     * dialog until the reply arrives.
     */
    private void sendDiamonds(int amount) {
        if (!isLiving()) {
            return;
        }

        if (utkActivity.currentUser == null) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be dismissed by the user; the callback closes it, and Ion is also
        // given it through progressDialog.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Sending diamonds...");
        progressDialog.show();

        Ion.with(getActivity())
                .load(String.format(API.URL_SEND_DIAMONDS, user.getUid()))
                .progressDialog(progressDialog)
                .setMultipartParameter("amount", Integer.toString(amount))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override public void onCompleted(Exception e, String result) {
                        if (!isLiving()) {
                            return;
                        }

                        // The dialog is closed only while it is still showing, before any result
                        // is reported.
                        if ((progressDialog != null) && (progressDialog.isShowing())) {
                            progressDialog.cancel();
                        }
                        // A transport error or an empty body shows an error alert with the
                        // exception message, or a fixed text when there is none.
                        if ((e != null) || TextUtils.isEmpty(result)) {
                            LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", e);
                            Helper.showErrorAlert(getActivity(),
                                                  (e != null? e.getMessage(): "No Error Message."),
                                                  e,
                                                  true);
                        } else {
                            try {
                                JSONObject json = new JSONObject(result);
                                // Success needs both success 1 and code 200. Otherwise the
                                // server's message and code are shown, and a missing key there
                                // throws into the catch below.
                                if ((json.getInt("success") == 1) && (json.getInt("code") == 200)) {
                                    Toast.makeText(getActivity(), "Diamonds sent!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Helper.showErrorAlert(getActivity(),
                                            json.getString("message") + "\n\nCode: " + json.getString("code"),
                                            null,
                                            true);
                                }
                            } catch (JSONException jsonex) {
                                LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", jsonex);
                                Helper.showErrorAlert(getActivity(), jsonex.getLocalizedMessage(), jsonex, true);
                            }
                        }
                    }
                });
    }

    /**
     * Chooses the account that signs a rank change from those holding permission 9. None gives a
     * toast, one is used directly, and several are listed by name for the user to pick.
     */
    private void changeRank() {
        if (!isLiving()) {
            return;
        }

        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(
                utkActivity, 9);

        if (allowedToChange.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to change the rank.",
                           Toast.LENGTH_LONG).show();
        } else if (allowedToChange.size() == 1) {
            changeRank(allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            // userNames keeps the list order, so the dialog's which index selects the matching
            // account.
            final String[] userNames = new String[allowedToChange.size()];
            for (int i = 0; i < allowedToChange.size(); i++) {
                userNames[i] = allowedToChange.get(i).getName();
            }

            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, userNames),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (!isLiving()) {
                                return;
                            }

                            // The chosen account only signs the request. The rank target is
                            // still the viewed user read inside changeRank.
                            changeRank(allowedToChange.get(which));
                        }
                    })
                    .show();
        }
    }

    /**
     * Lists every rank as its name plus its 1-based number, then sends the chosen rank for the
     * viewed user, signed with the given account's uid and token.
     */
    private void changeRank(final LoggedInUser loggedInUser) {
        if (!isLiving()) {
            return;
        }

        String[] ranksRaw = getResources().getStringArray(R.array.ranks_names);
        final ArrayList<String> ranks = new ArrayList<>();
        // Labels pair each name with its number: the third entry shows as name (3).
        for (int i = 0; i < ranksRaw.length; i++) {
            ranks.add(ranksRaw[i] + " (" + (i + 1) + ")");
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Pick new rank")
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ranks),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int rankId) {
                        if (!isLiving()) {
                            return;
                        }

                        // The button stays disabled while the request runs, and the callback
                        // re-enables it whatever the outcome, as long as the fragment is still
                        // living.
                        btnChangeRank.setEnabled(false);
                        // The list position starts at 0 and ranks start at 1, so picking the third
                        // row sends rank 3.
                        final int finalRankId = rankId + 1;
                        Ion.with(getActivity())
                                .load(String.format(API.URL_USER_SET_RANK, user.getUid()))
                                .setMultipartParameter("rank", Integer.toString(finalRankId))
                                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                                .setMultipartParameter("token", loggedInUser.getToken())
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override public void onCompleted(Exception e, String result) {
                                        if (!isLiving()) {
                                            return;
                                        }

                                        btnChangeRank.setEnabled(true);
                                        if ((e != null) || TextUtils.isEmpty(result)) {
                                            Helper.showErrorAlert(getActivity(), "Failed to change " +
                                                    "rank", e, true);
                                        } else {
                                            try {
                                                JSONObject json = new JSONObject(result);
                                                // As in sendDiamonds, only success 1 with code 200
                                                // counts; otherwise the server's message and code
                                                // are shown.
                                                if ((json.getInt("success") == 1) && (json.getInt("code") == 200)) {
                                                    Toast.makeText(getActivity(),
                                                                   "Rank changed",
                                                                   Toast.LENGTH_LONG).show();
                                                } else {
                                                    Helper.showErrorAlert(getActivity(),
                                                            json.getString("message") + "\n\nCode: " + json.getString("code"),
                                                            null,
                                                            true);
                                                }
                                            } catch (JSONException jsonex) {
                                                Helper.showErrorAlert(getActivity(), "Failed to change " +
                                                        "rank", jsonex, true);
                                            }
                                        }
                                    }
                                });
                    }
                }).show();
    }

    private void loadUserDetailedDetails() {
    }

    /**
     * Picks the signing account for a suspension in the same way as changeRank: none gives a
     * toast, one is used directly, several go to a non-cancelable picker.
     */
    private void suspendUser(final int duration, final String message) {
        if (!isLiving()) {
            return;
        }

        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(
                utkActivity, 9);

        if (allowedToChange.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to suspend the user.",
                           Toast.LENGTH_LONG).show();
        } else if (allowedToChange.size() == 1) {
            suspendUser(duration, message, allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            // Names are listed in the same order as allowedToChange, so which maps straight to an
            // account.
            final String[] userNames = new String[allowedToChange.size()];
            for (int i = 0; i < allowedToChange.size(); i++) {
                userNames[i] = allowedToChange.get(i).getName();
            }

            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, userNames),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (!isLiving()) {
                                        return;
                                    }

                                    suspendUser(duration, message, allowedToChange.get(which));
                                }
                            })
                    .show();
        }
    }

    /**
     * Posts the duration code (1, 2 or 3), the reason text and the signer's credentials for the
     * viewed user's uid. It makes no isLiving check before sending, only in the callback.
     */
    private void suspendUser(final int duration, final String message, final LoggedInUser loggedInUser) {
        Ion.with(getActivity())
                .load(String.format(API.URL_USER_SUSPEND, user.getUid()))
                .setMultipartParameter("duration", Integer.toString(duration))
                .setMultipartParameter("message", message)
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override public void onCompleted(Exception e, String result) {
                        if (!isLiving()) {
                            return;
                        }

                        // A transport error or an empty body gets the generic failure alert with
                        // the exception attached.
                        if ((e != null) || TextUtils.isEmpty(result)) {
                            Helper.showErrorAlert(getActivity(), "Failed to suspend user", e, true);
                        } else {
                            try {
                                JSONObject json = new JSONObject(result);
                                // Success again needs success 1 and code 200. Unlike the rank and
                                // diamond replies, any other reply shows only the fixed failure
                                // text, without the server's message.
                                if ((json.getInt("success") == 1) && (json.getInt("code") == 200)) {
                                    Toast.makeText(getActivity(), "User suspended!", Toast.LENGTH_LONG).show();
                                } else {
                                    Helper.showErrorAlert(getActivity(), "Failed to suspend user", null, true);
                                }
                            } catch (JSONException jsonex) {
                                Helper.showErrorAlert(getActivity(), "Failed to suspend user", jsonex, true);
                            }
                        }
                    }
                });
    }

}
