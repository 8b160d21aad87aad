/*
 * Lets a user view and edit their own account. load() fetches the profile and shows its avatar and
 * banner, and onClick sends image taps to an external picker and text buttons to edit dialogs. A
 * picked image goes through onActivityResult to showImageCropper, which stores the upload URL,
 * form key and target view id in pickAndCropBundle. The crop result comes back through
 * onActivityResult to handleCroppedImage, which reads and clears that bundle, previews the file
 * and uploads it. Text edits are checked inside a dialog and posted as multipart form data. Each
 * upload also sends the user id as "me" and authToken as "token", and counts a JSON reply with
 * success 1 and code 200 as success, then leaves the screen.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.creator.texturepack.R;
import io.utk.model.User;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Edit screen hosted by BaseFragment, which supplies lifecycle hooks such as init, load, isLiving,
 * showProgress, showMain, showError and utkActivity; it also handles every clickable view in the
 * layout itself.
 */
public class EditAccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Profile returned by GetContent; showDialog reads it to prefill the email and bio fields, so
     * it is null until loadUserDetails succeeds.
     */
    private User user;
    /**
     * Account whose details are loaded and which every update request names in the "me" parameter.
     */
    private long userId;
    private String authToken;
    /**
     * Carries the upload URL, form key and target view id from showImageCropper to
     * handleCroppedImage, because the crop result Intent returns only the cropped image; it is
     * null when no crop is pending.
     */
    private Bundle pickAndCropBundle;

    private File newAvatar, newBanner;
    private ImageView ivAvatar, ivBanner;
    private Button btnName, btnEmail, btnBio, btnChangePassword;

    /**
     * Sets the fields directly rather than through arguments, so onSaveInstanceState and onCreate
     * must carry userId and authToken across a recreation.
     */
    public static EditAccountFragment newInstance(long userId, String authToken) {
        EditAccountFragment instance = new EditAccountFragment();
        instance.userId = userId;
        instance.authToken = authToken;
        return instance;
    }

    @Override
    public void addMenuItems(Menu menu) {
    }

    @Override
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.X;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_MAIN;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Edit Account";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when both keys are present; otherwise the values set by newInstance stay
        // in place.
        if (savedInstanceState != null && savedInstanceState.containsKey("EditAccountFragment:UserId") &&
                savedInstanceState.containsKey("EditAccountFragment:AuthToken")) {
            this.userId = savedInstanceState.getLong("EditAccountFragment:UserId");
            this.authToken = savedInstanceState.getString("EditAccountFragment:AuthToken");
        }
    }

    /**
     * Inflates the edit layout, keeps references to its six controls and routes all of their
     * clicks to onClick.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.layout_account_edit, container, false);
        ivAvatar = (ImageView) content.findViewById(R.id.layout_account_edit_avatar);
        ivBanner = (ImageView) content.findViewById(R.id.layout_account_edit_banner);
        btnName = (Button) content.findViewById(R.id.layout_account_edit_name);
        btnEmail = (Button) content.findViewById(R.id.layout_account_edit_email);
        btnBio = (Button) content.findViewById(R.id.layout_account_edit_bio);
        btnChangePassword = (Button) content.findViewById(R.id.layout_account_edit_password);
        ViewUtils.ripple(ivAvatar).setOnClickListener(this);
        ViewUtils.ripple(ivBanner).setOnClickListener(this);
        ViewUtils.ripple(btnName).setOnClickListener(this);
        ViewUtils.ripple(btnEmail).setOnClickListener(this);
        ViewUtils.ripple(btnBio).setOnClickListener(this);
        ViewUtils.ripple(btnChangePassword).setOnClickListener(this);
        return content;
    }

    @Override
    public void load() {
        loadUserDetails();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Avatar and banner taps launch the picker; every other id goes to showDialog, which
        // ignores ids it does not know.
        int id = v.getId();
        if (id == R.id.layout_account_edit_avatar || id == R.id.layout_account_edit_banner) {
            // The picker is started by action string and given the theme colour; its reply is
            // expected to carry the chosen file path in the "single_path" extra.
            Intent i = new Intent("luminous.ACTION_PICK");
            i.putExtra("color", Constants.COLOR_MAIN);
            // 1357 = avatar pick, 1358 = banner pick
            startActivityForResult(i, id == R.id.layout_account_edit_avatar ? 1357 : 1358);
        } else {
            showDialog(v.getId());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("EditAccountFragment:UserId", userId);
        outState.putString("EditAccountFragment:AuthToken", authToken);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving after the fragment is no longer living are dropped, so no detached
        // views are touched.
        if (!isLiving()) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A pick reply without a "single_path" extra falls through both branches and does
            // nothing.
            if ((requestCode == 1357 || requestCode == 1358) && data.hasExtra("single_path")) {
                File image = new File(data.getStringExtra("single_path"));
                ImageView target;
                String requestUrl;
                String key;
                switch (requestCode) {
                    case 1357:
                        newAvatar = image;
                        target = ivAvatar;
                        requestUrl = API.URL_USER_UPDATE_AVATAR;
                        key = "avatar";
                        break;
                    case 1358:
                        newBanner = image;
                        target = ivBanner;
                        requestUrl = API.URL_USER_UPDATE_BANNER;
                        key = "banner";
                        break;
                    default:
                        // Should never happen
                        Toast.makeText(getActivity(), "Were should we display this? o.O", Toast.LENGTH_SHORT).show();
                        return;
                }
                // Request code 1357 asks for a square crop for the avatar; 1358 asks for a 16:9
                // crop for the banner.
                showImageCropper(image, requestCode == 1357, target, requestUrl, key);
            } else if (requestCode == Crop.REQUEST_CROP) {
                LogUtils.log(EditAccountFragment.class, "Cropped image, " + data.toString());
                handleCroppedImage(data);
            }
        }
    }

    /**
     * With no auth token it shows an error straight away; otherwise it loads both images and
     * fetches the user, switching from the progress view to the main view, or to the empty or
     * error view.
     */
    private void loadUserDetails() {
        if (TextUtils.isEmpty(authToken)) {
            showError(true, "Can't find your Auth Token.");
        } else {
            showProgress(true);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // The avatar and banner URLs are built by formatting the user id into the API
            // templates, so they are known before the profile request returns.
            String avatarUrl = String.format(API.URL_USER_AVATAR, userId);
            String bannerUrl = String.format(API.URL_USER_BANNER, userId);
            // The requested width is the screen width divided by the activity's image quality; for
            // example 1080 pixels with a quality of 2 asks for 540.
            Picasso.with(getActivity()).load(Helper.getCroppedScreenieUrl(avatarUrl, metrics.widthPixels / utkActivity.imageQuality, 0))
                    .placeholder(R.drawable.ic_launcher_actionbar).centerInside().fit().into(ivAvatar);
            Picasso.with(getActivity()).load(Helper.getCroppedScreenieUrl(bannerUrl, metrics.widthPixels / utkActivity.imageQuality, 0))
                    .placeholder(R.drawable.bg_blur_1).centerCrop().fit().into(ivBanner);
            new GetContent().setLoadListener(new GetContentListener() {
                @Override
                public void loadFinished(Exception error, Object result) {
                    // The fields are filled only while the fragment is living; a result that is
                    // not a User is treated as a bad server response.
                    if (isLiving()) {
                        if (result instanceof User) {
                            user = (User) result;
                            btnName.setText(user.getDisplayName());
                            btnEmail.setText(user.getEmail());
                            // An empty bio shows the prompt text instead of a blank button.
                            btnBio.setText(TextUtils.isEmpty(user.getBio()) ? "Add a Bio" : user.getBio());
                            showMain(true);
                        } else {
                            showError(true, "Invalid Server Response received.");
                        }
                    }
                }

                @Override
                public void empty() {
                    showEmpty(true);
                }

                @Override
                public void error(Exception error, int code, String message) {
                    showError(true, message);
                }
            }).getUser(getActivity(), userId, userId, authToken);
        }
    }

    /**
     * Builds the dialog for the clicked button, picking its endpoint, form key and input view,
     * then posts the entered value on Save.
     */
    private void showDialog(int which) {
        String requestUrl = null, key = null, title = null;
        View customView = null;
        switch (which) {
            case R.id.layout_account_edit_name:
                title = "Edit Username";
                break;
            case R.id.layout_account_edit_email:
                requestUrl = API.URL_USER_UPDATE_EMAIL;
                key = "email";
                title = "Edit Email";
                customView = new FloatLabeledEditText(getActivity());
                ((FloatLabeledEditText) customView).setHint("Email");
                ((FloatLabeledEditText) customView).setText(user.getEmail());
                break;
            case R.id.layout_account_edit_bio:
                requestUrl = API.URL_USER_UPDATE_BIO;
                key = "bio";
                title = "Update your Bio";
                customView = new FloatLabeledEditText(getActivity());
                ((FloatLabeledEditText) customView).setHint("Bio");
                ((FloatLabeledEditText) customView).setText(user.getBio());
                break;
            case R.id.layout_account_edit_password:
                requestUrl = API.URL_USER_UPDATE_PASSWORD;
                key = "password";
                title = "Change your Password";
                customView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_account_edit_password, null, false);
                break;
            default:
                break;
        }
        // A dialog is shown only when a case set both a title and an input view; any other id
        // returns here.
        if (title == null || customView == null) {
            return;
        }

        // Final copies are made so the anonymous click listener below can capture them.
        final String finalKey = key;
        final View finalCustomView = customView;
        final String finalRequestUrl = requestUrl;
        CustomDialog dialog = new CustomDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveText("Save")
                .setPositiveColor(Constants.COLOR_MAIN)
                .setNegativeText("Cancel")
                .build();
        dialog.setCustomView(customView);
        dialog.setClickListener(new CustomDialog.ClickListener() {
            @Override
            public void onConfirmClick(CustomDialog customDialog) {
                HashMap<String, List<String>> data = new HashMap<String, List<String>>();
                // The password dialog needs all three fields filled and the two new entries equal;
                // a blank field shows the same mismatch message, and the dialog code sends only
                // the old and new values.
                if (which == R.id.layout_account_edit_password) {
                    String oldPassword = ((FloatLabeledEditText) finalCustomView.findViewById(R.id.layout_account_edit_password_old))
                            .getText().toString().trim();
                    String newPassword = ((FloatLabeledEditText) finalCustomView.findViewById(R.id.layout_account_edit_password_new))
                            .getText().toString().trim();
                    String newPasswordRepeat = ((FloatLabeledEditText) finalCustomView.findViewById(R.id.layout_account_edit_password_repeat))
                            .getText().toString().trim();
                    if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPasswordRepeat) ||
                            !newPassword.equals(newPasswordRepeat)) {
                        Toast.makeText(getActivity(), "Passwords don't match", Toast.LENGTH_LONG).show();
                        return;
                    }
                    data.put("oldPassword", Arrays.asList(oldPassword));
                    data.put("newPassword", Arrays.asList(newPassword));
                } else {
                    FloatLabeledEditText editText = (FloatLabeledEditText) finalCustomView;
                    // Email and bio entries must be non-empty and pass Helper.checkLength with
                    // bounds 4 and 1000, so a two-letter bio such as "hi" is turned away; email
                    // must also pass Helper.isValidEmail.
                    if (Helper.isEmpty(editText)) {
                        Toast.makeText(getActivity(), "Field may not be empty", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!Helper.checkLength(editText.getTextString(), 4, 1000)) {
                        Toast.makeText(getActivity(), "Length must be between 4 and 1000 characters", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (which == R.id.layout_account_edit_email) {
                        if (!Helper.isValidEmail(editText.getText().toString().trim())) {
                            Toast.makeText(getActivity(), "Invalid Email", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The trimmed text is sent under the case's key, so "email" or "bio" becomes
                    // the form field name.
                    String value = editText.getText().toString().trim();
                    data.put(finalKey, Arrays.asList(value));
                }

                // The progress dialog cannot be cancelled, so the user waits until the request
                // completes or fails.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Updating " + finalKey);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.show();

                // Posts the fields as multipart form data with caching off and a 60 second
                // timeout, adding the user id and token to every request.
                Ion.with(getActivity())
                        .load(finalRequestUrl)
                        .progressDialog(progressDialog)
                        .noCache()
                        .setTimeout(60 * 1000)
                        .setMultipartParameters(data)
                        .setMultipartParameter("me", Long.toString(userId))
                        .setMultipartParameter("token", authToken)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // Once the fragment is no longer living the reply is ignored and
                                // the progress dialog is left as is.
                                if (!isLiving()) return;
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                                // A non-empty reply that does not start with an HTML doctype is
                                // parsed as JSON; an HTML reply is shown as an error page, and
                                // anything else, such as a network exception or an empty body,
                                // gets a generic alert.
                                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                    try {
                                        JSONObject response = new JSONObject(result);
                                        // Success requires both success 1 and code 200; any other
                                        // JSON shows the server's message and code, and a missing
                                        // field raises JSONException, which is caught below.
                                        if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                            Toast.makeText(getActivity(), "Updated your " + finalKey, Toast.LENGTH_LONG).show();
                                            // Going back after a successful save closes this
                                            // screen instead of refreshing its fields.
                                            utkActivity.onBackPressed();
                                        } else {
                                            Helper.showErrorAlert(getActivity(),
                                                    response.getString("message") + "\n" + "\n" + "Error Code: " + response.getInt("code"),
                                                    null, true);
                                        }
                                    } catch (JSONException jsonex) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                    }
                                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    Helper.showErrorPage(getActivity(), finalRequestUrl, result);
                                } else {
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                }
                            }
                        });
            }

            @Override
            public void onCancelClick(CustomDialog dialog) {
                Toast.makeText(getActivity(), "Nothing changed", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Starts the crop from the picked file and keeps the details handleCroppedImage will need,
     * since the crop result only names the output file.
     */
    private void showImageCropper(File image, boolean square, ImageView target, String requestUrl, String key) {
        Uri source = Uri.fromFile(image);
        // The cropped copy goes into the external cache directory under the picked file's name
        // with "-cropped" appended.
        Uri destination = Uri.fromFile(new File(getActivity().getExternalCacheDir(), image.getName() + "-cropped"));
        pickAndCropBundle = new Bundle();
        pickAndCropBundle.putString("requestUrl", requestUrl);
        pickAndCropBundle.putString("key", key);
        pickAndCropBundle.putInt("imageViewId", target.getId());
        // A square request gives an aspect of 1 by 1, otherwise 16 by 9.
        new Crop(source).output(destination).withAspect(square ? 1 : 16, square ? 1 : 9).start(getActivity());
    }

    /**
     * Uploads the cropped file only when the crop reported no error, produced an output and a
     * pending bundle exists; otherwise it logs and shows the crop error.
     */
    private void handleCroppedImage(Intent result) {
        if (isLiving()) {
            Throwable error = Crop.getError(result);
            Uri output = Crop.getOutput(result);
            if (error == null && output != null && pickAndCropBundle != null) {
                String requestUrl = pickAndCropBundle.getString("requestUrl");
                String key = pickAndCropBundle.getString("key");
                int imageViewId = pickAndCropBundle.getInt("imageViewId");
                // The target view is found again by the stored id in the current view tree rather
                // than through a saved reference.
                ImageView target = (ImageView) getView().findViewById(imageViewId);
                // Clearing the bundle means a second crop result without a new pick takes the
                // error branch.
                pickAndCropBundle = null;

                // The cropped file is previewed in the target view before the upload finishes.
                Picasso.with(getActivity())
                        .load(output)
                        .placeholder(R.drawable.utk_img_placeholder_small)
                        .centerInside()
                        .fit()
                        .into(target);
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Uploading...");
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.show();
                // The cropped file is sent under the stored key ("avatar" or "banner") with the
                // user id and token, and Ion moves the progress dialog with the upload; no timeout
                // is set here, unlike the text updates.
                Ion.with(getActivity())
                        .load(requestUrl)
                        .uploadProgressDialog(progressDialog)
                        .noCache()
                        .setMultipartFile(key, new File(output.getPath()))
                        .setMultipartParameter("me", Long.toString(userId))
                        .setMultipartParameter("token", authToken)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (!isLiving()) return;
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                                // The reply is judged by the same rules as text updates: JSON
                                // success 1 with code 200 closes the screen, and HTML or an empty
                                // body gets an error page or alert.
                                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                    try {
                                        JSONObject response = new JSONObject(result);
                                        if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                            Toast.makeText(getActivity(), "Updated.", Toast.LENGTH_LONG).show();
                                            utkActivity.onBackPressed();
                                        } else {
                                            Helper.showErrorAlert(getActivity(),
                                                    response.getString("message") + "\n" + "\n" + "Error Code: " + response.getInt("code"),
                                                    null, true);
                                        }
                                    } catch (JSONException jsonex) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                    }
                                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    Helper.showErrorPage(getActivity(), requestUrl, result);
                                } else {
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                }
                            }
                        });
            } else {
                // The crop library's error text is added to the message when there is one.
                String message = "Failed to crop image.";
                if (error != null) {
                    message += "\n" + error.getLocalizedMessage();
                }
                LogUtils.log(EditAccountFragment.class, message, error);
                Helper.showErrorAlert(getActivity(), message, error, true);
            }
        }
    }

}
