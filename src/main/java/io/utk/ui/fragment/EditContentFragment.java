/*
 * Lets the user change one Content's name, description, video link, server banner and screenshots,
 * sending each change to the server as its own multipart request through Ion. Text fields are
 * edited in a one-field dialog built by showDialog. Images come from an external picker that is
 * started through the parent fragment, and the parent hands the result back to onActivityResult
 * here. Every request sends the user's uid as "me" and the token, and drives the shared
 * progressDialog. A JSON reply with success 1 and code 200 shows a toast and leaves the screen
 * through utkActivity. Instances must come from newInstance, and onCreateView must run before
 * onStart fills the views.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * This Fragment is used for showing Edit options of a particular {@link io.utk.content.model.Content}
 */
public class EditContentFragment extends Fragment implements View.OnClickListener {

    /**
     * Held for the upload callbacks, which call onBackPressed on it after a successful update.
     */
    private UTKActivity utkActivity;
    private UnderlinePageIndicator indicator;
    /**
     * Set only in newInstance, so an instance made through the empty constructor has a null
     * content. populateViews, the dialogs and every request URL read it.
     */
    private Content content;
    /**
     * Also set only in newInstance. Its uid and token are sent as the "me" and "token" parts of
     * every request.
     */
    private LoggedInUser user;
    private Button btnName, btnDescription, btnVideo, btnChooseBanner, btnChooseScreenshot;
    private ViewGroup serverLayout, screenshotLayout;
    private ImageView ivBanner;
    private ViewPager viewPager;
    /**
     * Holds the files from the latest multi-pick. It is cleared and refilled on each accepted
     * pick, sent as the pics[] parts, and read by the pager adapter for its page count and pages.
     */
    private List<File> screeniesList;
    /**
     * One dialog is shared by all uploads. Ion reports upload progress into it, and each callback
     * cancels it when it is still showing.
     */
    private ProgressDialog progressDialog;

    public EditContentFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment and sets content and user on the new instance. The fragment depends on
     * both values, so callers should create it through this method rather than the empty
     * constructor.
     */
    public static EditContentFragment newInstance(Content content, LoggedInUser user) {
        EditContentFragment fragment = new EditContentFragment();
        fragment.content = content;
        fragment.user = user;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every onCreate, so the callbacks use this instance's activity.
        utkActivity = (UTKActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_content_edit, container, false);
        btnName = (Button) rootView.findViewById(R.id.layout_edit_content_name);
        btnDescription = (Button) rootView.findViewById(R.id.layout_edit_content_description);
        btnVideo = (Button) rootView.findViewById(R.id.layout_edit_content_video);
        btnChooseBanner = (Button) rootView.findViewById(R.id.layout_edit_content_choose_server_banner);
        btnChooseScreenshot = (Button) rootView.findViewById(R.id.layout_edit_content_screenshot);
        ivBanner = (ImageView) rootView.findViewById(R.id.layout_edit_content_server_banner);
        serverLayout = (ViewGroup) rootView.findViewById(R.id.layout_edit_content_server_layout);
        screenshotLayout = (ViewGroup) rootView.findViewById(R.id.layout_edit_content_screenshot_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.layout_edit_content_screenshot_viewpager);
        indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.layout_edit_content_screenshot_indicator);
        // The dialog cannot be cancelled, so the user can't close it while an upload runs. It is
        // determinate and starts at 0, so the Ion progress binding can fill it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // The click listener is set on the view that ViewUtils.ripple returns. All five buttons
        // send their clicks to this fragment's onClick.
        ViewUtils.ripple(btnName).setOnClickListener(this);
        ViewUtils.ripple(btnDescription).setOnClickListener(this);
        ViewUtils.ripple(btnVideo).setOnClickListener(this);
        ViewUtils.ripple(btnChooseBanner).setOnClickListener(this);
        ViewUtils.ripple(btnChooseScreenshot).setOnClickListener(this);
        // The list is created with the view, so a new view starts with an empty selection.
        screeniesList = new ArrayList<File>();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the name and description buttons are refilled from content each
        // time the fragment becomes visible. It needs the views that onCreateView looked up.
        populateViews();
    }

    @Override
    public void onClick(final View clickedView) {
        switch (clickedView.getId()) {
            case R.id.layout_edit_content_screenshot:
                // The picker result is delivered to the parent fragment, which forwards it to its children
                Intent pickScreenshotsIntent = new Intent("luminous.ACTION_MULTIPLE_PICK");
                pickScreenshotsIntent.putExtra("color", BaseFragment.getColor(content.getContentType()));
                // Request code 1258 is matched in onActivityResult, which expects the chosen paths
                // in the "all_path" string-array extra.
                getParentFragment().startActivityForResult(pickScreenshotsIntent, 1258);
                break;
            case R.id.layout_edit_content_choose_server_banner:
                Intent pickBannerIntent = new Intent("luminous.ACTION_PICK");
                // The banner picker always uses the servers color, whatever the content type. Its
                // request code 1257 is answered with one path in the "single_path" extra.
                pickBannerIntent.putExtra("color", Constants.COLOR_SERVERS);
                getParentFragment().startActivityForResult(pickBannerIntent, 1257);
                break;
            default:
                // The name, description and video buttons go to showDialog. It returns without
                // doing anything for any other id.
                showDialog(clickedView.getId());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parent passes every result to all of its children, so the request code and extra
        // checks pick out the results meant for this fragment. Cancelled picks, null data and
        // results that arrive after the fragment has left its activity are dropped without a
        // message.
        if (isAdded() && resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1258 && data.hasExtra("all_path")) {
                String[] screenshotFileArray = data.getStringArrayExtra("all_path");
                // An empty selection does nothing. More than 20 paths only shows an alert and
                // keeps the previous list and pager. For example, 21 paths are rejected and 20 are
                // accepted.
                if (screenshotFileArray.length > 0) {
                    if (screenshotFileArray.length > 20) {
                        Helper.showErrorAlert(getActivity(), "You can't choose more than 20 Images at the moment.", null, true);
                    } else {
                        // Clearing first makes a new pick replace the old selection instead of
                        // adding to it.
                        if (screeniesList.size() != 0) {
                            screeniesList.clear();
                        }
                        for (String singleScreenie : screenshotFileArray) {
                            screeniesList.add(new File(singleScreenie));
                        }
                        screenshotLayout.setVisibility(View.VISIBLE);
                        // A fresh adapter is set on each pick. Because its getItemPosition returns
                        // POSITION_NONE, no page from the previous selection is reused.
                        viewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager()));
                        // The offscreen limit equals the number of files, so every screenshot page
                        // stays alive. For example, 5 pictures keep up to 5 pages on each side.
                        viewPager.setOffscreenPageLimit(screeniesList.size());
                        indicator.setViewPager(viewPager);

                        progressDialog.setMessage("Uploading screenshots...");
                        progressDialog.show();

                        // The URL template is filled with the content type first and the id
                        // second. The banner upload and showDialog use the same order.
                        final String requestUrl = String.format(API.URL_CONTENT_UPDATE_SCREENSHOTS, content.getContentType(), content.getId());
                        // Ion writes upload progress into progressDialog, and the request times
                        // out after 60 * 1000 = 60000 ms.
                        Builders.Any.B builder = Ion.with(getActivity()).load(requestUrl).progressDialog(progressDialog).setTimeout(60 * 1000);
                        for (File screenshot : screeniesList) {
                            // Each file goes under the same "pics[]" name, so the server receives
                            // them as one array in the order they were picked.
                            builder.setMultipartFile("pics[]", screenshot);
                        }
                        Builders.Any.M ionLoadConfig = builder
                                .setMultipartParameter("me", Long.toString(user.getUid()))
                                .setMultipartParameter("token", user.getToken());
                        ionLoadConfig.asString().setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception exception, String responseString) {
                                // The reply can arrive after the user has left the screen. These
                                // checks skip all dialogs, toasts and navigation unless the
                                // fragment is still attached and not being removed.
                                if (isAdded() && !isDetached() && !isRemoving()) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                    // Three cases count as failure: an exception, an empty body,
                                    // or a body that starts as an HTML page. An HTML page is shown
                                    // in full with its URL. Otherwise a generic alert is shown,
                                    // carrying the exception, which is null when only the body was
                                    // empty.
                                    if (exception != null || TextUtils.isEmpty(responseString) || responseString.startsWith("<!DOCTYPE html>")) {
                                        if (!TextUtils.isEmpty(responseString) && responseString.startsWith("<!DOCTYPE html>")) {
                                            Helper.showErrorPage(getActivity(), requestUrl, responseString);
                                        } else {
                                            Helper.showErrorAlert(getActivity(), "Something went wrong.", exception, true);
                                        }
                                    } else {
                                        try {
                                            JSONObject responseJsonObject = new JSONObject(responseString);
                                            // Both success == 1 and code == 200 are needed.
                                            // Otherwise the server's message and code are shown. A
                                            // reply without these keys throws JSONException, which
                                            // is reported as a parse failure.
                                            if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 200) {
                                                Toast.makeText(getActivity(), "Updated Screenshots", Toast.LENGTH_LONG).show();
                                                // Going back closes the edit screen once the change
                                                // is saved.
                                                utkActivity.onBackPressed();
                                            } else {
                                                Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nError Code: " + responseJsonObject.getInt("code"), null, true);
                                            }
                                        } catch (JSONException jsonex) {
                                            Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (requestCode == 1257 && data.hasExtra("single_path")) {
                // The picked image is previewed in ivBanner straight away, centre-cropped to fit,
                // before the upload starts.
                File banner = new File(data.getStringExtra("single_path"));
                Picasso.with(getActivity()).load(banner).placeholder(R.drawable.utk_img_placeholder_small).centerCrop().fit().into(ivBanner);
                ivBanner.setVisibility(View.VISIBLE);
                progressDialog.setMessage("Uploading banner...");
                progressDialog.show();
                final String requestUrl = String.format(API.URL_CONTENT_UPDATE_BANNER, content.getContentType(), content.getId());
                Builders.Any.B builder = Ion.with(getActivity()).load(requestUrl).progressDialog(progressDialog).setTimeout(60 * 1000);
                // Sends a single "banner" file part plus the same me and token pair. The callback
                // handles the reply the same way the screenshot upload does.
                builder.setMultipartFile("banner", banner)
                        .setMultipartParameter("me", Long.toString(user.getUid()))
                        .setMultipartParameter("token", user.getToken()).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String responseString) {
                        if (isAdded() && !isDetached() && !isRemoving()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            if (exception != null || TextUtils.isEmpty(responseString) || responseString.startsWith("<!DOCTYPE html>")) {
                                if (!TextUtils.isEmpty(responseString) && responseString.startsWith("<!DOCTYPE html>")) {
                                    Helper.showErrorPage(getActivity(), requestUrl, responseString);
                                } else {
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", exception, true);
                                }
                            } else {
                                try {
                                    JSONObject responseJsonObject = new JSONObject(responseString);
                                    if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 200) {
                                        // The toast and the return to the previous screen happen
                                        // only after the server confirms with success 1 and code
                                        // 200.
                                        Toast.makeText(getActivity(), "Updated banner", Toast.LENGTH_LONG).show();
                                        utkActivity.onBackPressed();
                                    } else {
                                        Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nError Code: " + responseJsonObject.getInt("code"), null, true);
                                    }
                                } catch (JSONException jsonex) {
                                    Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs the views from onCreateView and a non-null content. Only content type 4 shows the
     * banner section; for any other type that section keeps its visibility from the layout.
     */
    private void populateViews() {
        btnName.setText(content.getName());
        btnDescription.setText(content.getDescription());
        if (content.getContentType() == 4) {
            serverLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an edit dialog for name, description or video. The clicked id chooses the URL
     * template, the form key, the title and the prefilled text. The video field starts empty,
     * while name and description are prefilled from content.
     */
    private void showDialog(final int viewId) {
        // These values stay null only until a case assigns them. The default case returns before
        // String.format can run on a null template.
        String url = null, key = null, title = null;
        // Every case that does not return assigns editText exactly once. Being final lets the
        // dialog's click listener read it.
        final FloatLabeledEditText editText;
        switch (viewId) {
            case R.id.layout_edit_content_name:
                url = API.URL_CONTENT_UPDATE_NAME;
                key = "name";
                title = "Edit Name";
                editText = new FloatLabeledEditText(getActivity());
                editText.setHint("Name");
                editText.setText(content.getName());
                break;
            case R.id.layout_edit_content_description:
                url = API.URL_CONTENT_UPDATE_DESCRIPTION;
                key = "description";
                title = "Edit Description";
                editText = new FloatLabeledEditText(getActivity());
                editText.setHint("Description");
                editText.setText(content.getDescription());
                break;
            case R.id.layout_edit_content_video:
                url = API.URL_CONTENT_UPDATE_VIDEO;
                key = "video_id";
                title = "Edit Video";
                editText = new FloatLabeledEditText(getActivity());
                editText.setHint("YouTube link");
                break;
            default:
                return;
        }
        // Fills the chosen template with the content type and id, as the image uploads do.
        url = String.format(url, content.getContentType(), content.getId());
        final String finalKey = key;
        final String requestUrl = url;
        // The Save button is tinted with the color for the content's type.
        CustomDialog alert = new CustomDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveText("Save")
                .setPositiveColor(BaseFragment.getColor(content.getContentType()))
                .setNegativeText("Cancel")
                .build();
        alert.setCustomView(editText).setClickListener(new CustomDialog.ClickListener() {
            @Override
            public void onConfirmClick(CustomDialog dialog) {
                HashMap<String, List<String>> params = new HashMap<>();
                // When Helper.isEmpty reports the field as empty, only a toast is shown and
                // nothing is sent.
                if (Helper.isEmpty(editText)) {
                    Toast.makeText(getActivity(), "Field may not be empty", Toast.LENGTH_LONG).show();
                } else {
                    // The value is trimmed before sending. For example, "  My Pack " is sent as
                    // "My Pack".
                    String value = editText.getText().toString().trim();
                    // The map sends one multipart field named by finalKey. For example, the video
                    // dialog sends the raw text under "video_id".
                    params.put(finalKey, Arrays.asList(value));
                    // The message uses the raw form key, for example "Updating video_id".
                    progressDialog.setMessage("Updating " + finalKey);
                    progressDialog.show();
                    Builders.Any.M ionLoadConfig = Ion
                            .with(getActivity())
                            .load(requestUrl)
                            .progressDialog(progressDialog).setTimeout(60 * 1000)
                            .setMultipartParameters(params)
                            .setMultipartParameter("me", Long.toString(user.getUid()))
                            .setMultipartParameter("token", user.getToken());
                    ionLoadConfig.asString().setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception exception, String responseString) {
                            // The same attachment check as in the uploads keeps a late reply from
                            // touching a fragment that has already gone.
                            if (isAdded() && !isDetached() && !isRemoving()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                                if (exception != null || TextUtils.isEmpty(responseString) || responseString.startsWith("<!DOCTYPE html>")) {
                                    if (!TextUtils.isEmpty(responseString) && responseString.startsWith("<!DOCTYPE html>")) {
                                        Helper.showErrorPage(getActivity(), requestUrl, responseString);
                                    } else {
                                        Helper.showErrorAlert(getActivity(), "Something went wrong.", exception, true);
                                    }
                                } else {
                                    try {
                                        JSONObject responseJsonObject = new JSONObject(responseString);
                                        if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 200) {
                                            // On success the toast names the key, for example
                                            // "Updated description", and the screen closes as it
                                            // does for the image uploads.
                                            Toast.makeText(getActivity(), "Updated " + finalKey, Toast.LENGTH_LONG).show();
                                            utkActivity.onBackPressed();
                                        } else {
                                            Helper.showErrorAlert(getActivity(), responseJsonObject.getString("message") + "\n\nError Code: " + responseJsonObject.getInt("code"), null, true);
                                        }
                                    } catch (JSONException jsonex) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelClick(CustomDialog dialog) {
                // Cancelling sends nothing and only shows a short toast.
                Toast.makeText(getActivity(), "Nothing changed", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    /**
     * Extend {@link FragmentStatePagerAdapter} specifically for showing Screenshots if user chooses it
     */
    private class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ScreenshotsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows screeniesList, which is refilled before each new adapter is
            // set.
            return screeniesList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop every existing page and rebuild it from getItem.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a PickScreenshotFragment built from the file path at that position.
            return PickScreenshotFragment.newInstance(screeniesList.get(position).getPath());
        }
    }
}
