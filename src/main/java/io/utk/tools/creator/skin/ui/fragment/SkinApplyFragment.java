/*
 * Offers three ways to put a created skin to use, chosen by which button is tapped. newInstance
 * stores the name and skin, init inflates the buttons and a non-cancelable progress dialog, and
 * load shows or hides a notice depending on whether the launcher app is installed. Every click
 * first saves the skin to a file, stops on a save error and shows ads. It then exports the skin to
 * the game's custom skin file, uploads it to Imgur and opens the returned link through the
 * skin-import web page, or hands the file to the launcher app with an intent.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.Constants;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinApplyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only by newInstance and held as plain fields; onClick and load both return early while
     * the skin is null.
     */
    private String name;
    private CreateSkin skin;
    private Button btnBlockLauncher, btnMinecraftPe, btnMinecraftNet;
    private TextView tvBlockLauncherMissing;
    /**
     * Created in init and reused for every upload; setCancelable(false) keeps it up until the
     * upload callback cancels it.
     */
    private ProgressDialog progressDialog;

    /**
     * The factory fills the fields directly rather than going through an arguments Bundle.
     */
    public static SkinApplyFragment newInstance(String name, CreateSkin skin) {
        final SkinApplyFragment fragment = new SkinApplyFragment();
        fragment.name = name;
        fragment.skin = skin;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SKINS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Apply " + name;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_apply_skin, container, false);

        tvBlockLauncherMissing = (TextView) rootView.findViewById(R.id.layout_apply_skin_blocklauncher_not_found);
        btnBlockLauncher = (Button) rootView.findViewById(R.id.layout_apply_skin_btn_blocklauncher);
        btnMinecraftPe = (Button) rootView.findViewById(R.id.layout_apply_skin_btn_minecraftpe);
        btnMinecraftNet = (Button) rootView.findViewById(R.id.layout_apply_skin_btn_minecraftnet);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        ViewUtils.ripple(btnBlockLauncher).setOnClickListener(this);
        ViewUtils.ripple(btnMinecraftPe).setOnClickListener(this);
        ViewUtils.ripple(btnMinecraftNet).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        // Returns early when the fragment is gone or has no skin; the save below must happen
        // before the switch because every branch relies on the saved file.
        if (!isLiving() || skin == null)
            return;

        final File skinFile;
        try {
            skinFile = skin.save();
        } catch (IOException ioex) {
            Helper.showErrorAlert(getActivity(), "Failed to save "+skin.getName(), ioex, true);
            return;
        }

        AdUtils.showSomeAds(getActivity(), 2);

        switch (clickedView.getId()) {
            case R.id.layout_apply_skin_btn_minecraftpe:
                if (!AppUtils.isMinecraftInstalled(getActivity())) {
                    Toast.makeText(getActivity(), "Minecraft PE is not installed on your device!", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Export runs before enabling, so an IOException during export skips the
                    // switch to the custom skin and shows an error instead.
                    skin.export(LocalSkin.CUSTOM_SKIN_FILE, true);
                    LocalSkin.enableCustomSkin();
                    Toast.makeText(getActivity(), "Imported. Enjoy your new Skin!", Toast.LENGTH_LONG).show();
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save Skin to "+LocalSkin.CUSTOM_SKIN_FILE, ioex, true);
                }
                break;
            case R.id.layout_apply_skin_btn_minecraftnet:
                final String imgurApiUrl = "https://api.imgur.com/3/image.json";
                final String imgurClientId = "YOUR_IMGUR_CLIENT_ID";

                progressDialog.setMessage("Uploading Skin...");
                progressDialog.setIndeterminate(false);
                // Shown before the request starts; Ion also drives it as the upload progress
                // dialog, and the callback closes it.
                progressDialog.show();

                // Sends the saved PNG as the multipart field "image" with a Client-ID
                // authorization header and reads the reply as a string; the callback runs later,
                // possibly after the fragment has been closed.
                Ion.with(getActivity()) /* Initialize Ion with the Context */
                        .load(imgurApiUrl) /* Load the request with the Imgur API in mind */
                        .uploadProgressDialog(progressDialog) /* Display the given dialog while uploading */
                        .addHeader(
                                "Authorization",
                                "Client-ID " + imgurClientId) /* Add the header required by Imgur */
                        .setMultipartFile("image", skinFile).asString() /* Add the image file to the multipart */
                        .setCallback(new FutureCallback<String>() { /* set the callback for executing */
                            @Override
                            public void onCompleted(Exception exception, String responseString) {
                                /* Only react if the fragment is still living */
                                if (isLiving()) {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.cancel();
                                    // An HTML page in place of JSON counts as a failure, along
                                    // with a network error or an empty body; in those two body
                                    // cases exception is null.
                                    if (exception != null || TextUtils.isEmpty(responseString) || responseString.startsWith("<!DOCTYPE html>")) {
                                        Helper.showErrorAlert(getActivity(), "Something went wrong.", exception, true);
                                        return;
                                    }
                                    try {
                                        final JSONObject responseJsonObject = new JSONObject(responseString);
                                        // Both the success flag and status 200 are required,
                                        // otherwise nothing is shown; getBoolean and getInt throw
                                        // JSONException when a key is missing, which lands in the
                                        // catch below.
                                        if (responseJsonObject.getBoolean("success")
                                                && responseJsonObject.getInt("status") == 200) {
                                            LogUtils.log(SkinApplyFragment.class, "Skin uploaded! raw: " + responseString);
                                            Toast.makeText(getActivity(), "Skin successfully uploaded! Opening browser now", Toast.LENGTH_SHORT).show();
                                            final JSONObject dataJson = responseJsonObject.getJSONObject("data");
                                            // Without a link field the success toast has already
                                            // been shown, but no browser opens.
                                            if (dataJson.has("link")) {
                                                try {
                                                    // Puts the uploaded image link into the import
                                                    // page's url parameter exactly as returned, without
                                                    // URL encoding.
                                                    final String urlToApply = String.format(
                                                            "https://minecraft.net/profile/skin/remote?url=%1$s",
                                                            dataJson.getString("link")
                                                    );
                                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(urlToApply));
                                                    getActivity().startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(getActivity(), "No app found to handle the request", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } catch (JSONException jsonex) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
                                    }
                                }
                            }
                        });
                break;
            case R.id.layout_apply_skin_btn_blocklauncher:
                if (!AppUtils.isBlockLauncherInstalled(getActivity())) {
                    Toast.makeText(getActivity(), "BlockLauncher is not installed on your device!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Hands the saved file to the launcher app through a custom action, with the raw
                // absolute path (no file scheme) as data and PNG as the type;
                // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
                final Intent applyIntent = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_SKIN");
                applyIntent.setDataAndType(Uri.parse(skinFile.getAbsolutePath()), "image/png");
                applyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(applyIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void load() {
        super.load();

        // Returns before touching any views when the fragment is detached or was created without a
        // name or skin.
        if (!isAdded() || name == null || skin == null)
            return;

        // The notice is visible only while the launcher app is missing, and this is re-checked on
        // every load.
        if (AppUtils.isBlockLauncherInstalled(getActivity()))
            tvBlockLauncherMissing.setVisibility(View.GONE);
        else
            tvBlockLauncherMissing.setVisibility(View.VISIBLE);
    }
}
