/*
 * A fragment screen for editing one texture pack held in a CreateTexturePack: it shows the pack's
 * name and resolution, opens part lists by category, and exports, applies or shares the pack as a
 * zip. Each slow operation (extracting, saving, changing the resolution, exporting) runs in its
 * own AsyncTask inner class. All of them share one non-cancelable progress dialog and report back
 * a "success" string or the exception's message. The lifecycle drives saving: pausing saves, and
 * resuming saves and then calls load(), which starts extraction only while the pack is not loaded
 * yet. Clicks do nothing until the pack is loaded, and flipping the low-memory switch saves the
 * pack and reloads it.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.content.model.TexturePack;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * The fragment is its own click and checked-change listener, so onClick and onCheckedChanged tell
 * the views apart by comparing ids against the fields set in init().
 */
public class TexturePackCreatorFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The one progress dialog reused by all four tasks; each task sets its own message before
     * showing it, and init() makes it non-cancelable so the back key can't dismiss it mid-task.
     */
    private ProgressDialog progressDialog;
    private Button btnExport, btnUpload, btnApply, btnShare, btnBlocks, btnItems, btnArmor, btnMobs, btnArt, btnGui, btnVarious;
    private TextView tvName, tvResolution;
    private SwitchCompat lowMemorySwitch;
    private ViewGroup partsContainer;

    /**
     * The pack being edited; only newInstance assigns it, so a fragment built any other way keeps
     * it null, and then the title falls back to a fixed text and the guarded handlers do nothing.
     */
    private CreateTexturePack currentTexturePack;

    private static final int PIXEL_EDITOR_REQUEST_CODE = Double.valueOf((Math.sin(System.currentTimeMillis()) + System.currentTimeMillis())).intValue();

    /**
     * Only wraps the name and file in a new CreateTexturePack; nothing is extracted here, that
     * starts from load() once the fragment is resumed.
     */
    public static TexturePackCreatorFragment newInstance(String name, File texturePack) {
        TexturePackCreatorFragment instance = new TexturePackCreatorFragment();
        instance.currentTexturePack = new CreateTexturePack(name, texturePack);
        return instance;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_TEXTUREPACKS;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Falls back to a generic title while no pack is attached, otherwise shows the pack's
        // current name.
        return currentTexturePack == null ? "Create Texture Pack" : currentTexturePack.getName();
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
        View main = inflater.inflate(R.layout.layout_create_texturepack, container, false);

        btnExport = (Button) main.findViewById(R.id.layout_create_texturepack_export);
        btnUpload = (Button) main.findViewById(R.id.layout_create_texturepack_upload);
        btnApply = (Button) main.findViewById(R.id.layout_create_texturepack_apply);
        btnShare = (Button) main.findViewById(R.id.layout_create_texturepack_share);

        btnBlocks = (Button) main.findViewById(R.id.layout_create_texturepack_blocks);
        btnItems = (Button) main.findViewById(R.id.layout_create_texturepack_items);
        btnArmor = (Button) main.findViewById(R.id.layout_create_texturepack_armor);
        btnMobs = (Button) main.findViewById(R.id.layout_create_texturepack_mobs);
        btnArt = (Button) main.findViewById(R.id.layout_create_texturepack_art);
        btnGui = (Button) main.findViewById(R.id.layout_create_texturepack_gui);
        btnVarious = (Button) main.findViewById(R.id.layout_create_texturepack_various);

        partsContainer = (ViewGroup) main.findViewById(R.id.layout_create_texturepack_parts_container);

        tvName = (TextView) main.findViewById(R.id.layout_create_texturepack_name);
        tvResolution = (TextView) main.findViewById(R.id.layout_create_texturepack_resolution);

        lowMemorySwitch = (SwitchCompat) main.findViewById(R.id.layout_create_texturepack_low_memory_switch);

        // Built from the host activity on each init(), so the tasks always show the dialog made
        // for the current view.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        ViewUtils.ripple(btnExport).setOnClickListener(this);
        ViewUtils.ripple(btnUpload).setOnClickListener(this);
        ViewUtils.ripple(btnApply).setOnClickListener(this);
        ViewUtils.ripple(btnShare).setOnClickListener(this);

        ViewUtils.ripple(btnBlocks).setOnClickListener(this);
        ViewUtils.ripple(btnItems).setOnClickListener(this);
        ViewUtils.ripple(btnArmor).setOnClickListener(this);
        ViewUtils.ripple(btnMobs).setOnClickListener(this);
        ViewUtils.ripple(btnArt).setOnClickListener(this);
        ViewUtils.ripple(btnGui).setOnClickListener(this);
        ViewUtils.ripple(btnVarious).setOnClickListener(this);
        ViewUtils.ripple(tvName).setOnClickListener(this);
        ViewUtils.ripple(tvResolution).setOnClickListener(this);
        // The switch also gets the click listener, but onClick has no branch for its id, so only
        // onCheckedChanged acts on it.
        ViewUtils.ripple(lowMemorySwitch).setOnClickListener(this);

        lowMemorySwitch.setOnCheckedChangeListener(this);

        return main;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes pending edits back before the fragment leaves the screen, for example when a part
        // list replaces it.
        save();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The save is queued before load(); tasks started with AsyncTask.execute run one after
        // another on the default serial executor, so a reload started here runs after the save.
        save();
        load();
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first; after that nothing happens unless a pack exists
        // and isLoaded() reports it extracted.
        super.onClick(view);
        if (currentTexturePack != null && currentTexturePack.isLoaded()) {
            // Each category button opens PartListFragment with this same pack object and an index
            // in button order: 0 for blocks, 1 items, 2 armor, 3 mobs, 4 art, 5 gui, 6 various.
            final int viewId = view.getId();
            // Upload does no work here; it only shows an alert pointing the user to a separate
            // app.
            if (viewId == btnUpload.getId()) Helper.showErrorAlert(getActivity(), "You need the ExampleHub app to upload your Texture Pack to the community. <br><br>You can <a href=\"https://play.google.com/store/apps/details?id=com.example.hub\">download the app from Google Play</a>", null, true);
            else if (viewId == btnExport.getId()) {
                // Edit field for the export dialog, prefilled with the pack's current name.
                final FloatLabeledEditText et = new FloatLabeledEditText(getActivity());
                et.setHint(".zip Name");
                et.setText(currentTexturePack.getName());
                CustomDialog dialog = new CustomDialog.Builder(getActivity()).setTitle("Export Texture Pack").setContent("Which name should the Texture Pack file have?").setPositiveColor(Constants.COLOR_MAIN).setPositiveText("Export").setNegativeText("Cancel").setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        // The input is trimmed before the check, so a name of only spaces such as
                        // "   " counts as empty and gets a toast instead of an export.
                        if (TextUtils.isEmpty(et.getTextString().trim()))
                            Toast.makeText(getActivity(), "The name can't be empty", Toast.LENGTH_LONG).show();
                        else {
                            // The trimmed name goes through Helper.clean and gets ".zip" appended,
                            // so the zip always lands in ContentUtil.TEXTUREPACK_DIRECTORY
                            // whatever the user typed.
                            String name = Helper.clean(et.getTextString().trim());
                            File target = new File(ContentUtil.TEXTUREPACK_DIRECTORY, name + ".zip");

                            new ExportTexturePack().execute(target);
                        }
                    }

                    @Override
                    public void onCancelClick(CustomDialog dialog) {
                    }
                }).build();
                dialog.setCustomView(et);
                dialog.show();
            } else if (viewId == btnApply.getId()) {
                // Ads are shown on every Apply tap, before checking whether there is anything to
                // apply.
                AdUtils.showSomeAds(getActivity(), 3);

                // Applying needs an exported zip; any exception from installTexturePack is caught
                // and shown in an error alert.
                if (currentTexturePack.getExportedFile() == null) Toast.makeText(getActivity(), "You have to export the Texture Pack in order to apply it.", Toast.LENGTH_LONG).show();
                else try {
                    TexturePack.installTexturePack(getActivity(), currentTexturePack.getExportedFile());
                } catch (Exception e) {
                    Helper.showErrorAlert(getActivity(), "Failed to install texture pack", e, true);
                }
            } else if (viewId == btnShare.getId()) {
                if (currentTexturePack.getExportedFile() == null) Toast.makeText(getActivity(), "You have to export the Texture Pack in order to share it.", Toast.LENGTH_LONG).show();
                else try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Shares the exported zip as a file Uri with the application/zip type; when no
                    // app accepts the intent, ActivityNotFoundException is turned into a short
                    // toast.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentTexturePack.getExportedFile()));
                    shareIntent.setType("application/zip");
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                }
            } else if (viewId == btnBlocks.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 0));
            else if (viewId == btnItems.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 1));
            else if (viewId == btnArmor.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 2));
            else if (viewId == btnMobs.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 3));
            else if (viewId == btnArt.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 4));
            else if (viewId == btnGui.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 5));
            else if (viewId == btnVarious.getId()) utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 6));
            else if (viewId == tvName.getId()) {
                // Renaming is handled entirely by the pack's own dialog.
                currentTexturePack.showNameChangeDialog(getActivity());
            } else if (viewId == tvResolution.getId()) {
                final FloatLabeledEditText et = new FloatLabeledEditText(getActivity());
                et.setHint("New Texture Pack resolution");
                // The dialog starts with the current resolution, and the number input type keeps
                // the keyboard to digits.
                et.setText(Integer.toString(currentTexturePack.getResolution(true)));
                et.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                CustomDialog dialog = new CustomDialog.Builder(getActivity()).setTitle("Change Resolution").setContent("Enter the new resolution as a plain number (16/32/64/...). It is NOT recommended to pick a resolution higher than 64 because saving the Texture Pack may fail and all your work will be destroyed.").setPositiveText("Change").setPositiveColor(Constants.COLOR_MAIN).setNegativeText("Cancel").setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        try {
                            // An empty or non-numeric entry such as "" or "abc" throws
                            // NumberFormatException and falls through to the alert below.
                            int newResolution = Integer.parseInt(et.getTextString());
                            // Accepts only powers of two from 8 to 512: 48 fails the power-of-two
                            // test, 4 is below 8, 1024 is above 512, while 16, 64 and 512 start a
                            // ChangeResolution task.
                            if (!NumberUtils.isPower2(newResolution) || newResolution < 8 || newResolution > 512)
                                Helper.showErrorAlert(getActivity(), "Invalid number entered, must be a power of 2 like 16 or 32 and between 8 and 512", null, true);
                            else new ChangeResolution().execute(newResolution);
                        } catch (NumberFormatException e) {
                            Helper.showErrorAlert(getActivity(), "The entered value (" + et.getTextString() + ") is not a valid number", null, true);
                        }
                    }

                    @Override
                    public void onCancelClick(CustomDialog dialog) {
                    }
                }).build();
                dialog.setCustomView(et);
                dialog.show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        // isLiving() keeps the handler from touching the pack after the fragment's view is gone.
        if (isLiving() && currentTexturePack != null) {
            if (compoundButton.getId() == lowMemorySwitch.getId()) {
                // The mode is changed on the pack before saving and reloading, so the reload below
                // already runs in the new mode.
                currentTexturePack.enableLowMemoryMode(enabled);
                // Switching low memory mode always reloads the pack so the new mode takes effect;
                // edits are saved first, as the reload drops them (the switch's restored state also
                // lands here when the screen comes back from a part).
                save();
                new LoadTexturePack().execute();
            }
        }
    }

    @Override
    public void load() {
        // Refreshes the labels from the pack; a resolution of 32 is shown as "32x32 - Change
        // resolution".
        if (isLiving() && currentTexturePack != null) {
            tvName.setText(currentTexturePack.getName());
            int resolution = currentTexturePack.getResolution(true);
            tvResolution.setText(resolution + "x" + resolution + " - Change resolution");

            // Extraction runs only while the pack is not loaded; on success LoadTexturePack calls
            // load() again to refresh the labels.
            if (!currentTexturePack.isLoaded()) new LoadTexturePack().execute();
        }
    }

    private void save() {
        // Saving goes through a background task, so this returns right away and errors surface
        // later as an alert.
        if (isLiving() && currentTexturePack != null) new SaveTexturePack().execute();
    }

    /**
     * Extracts the pack off the UI thread; the String parameters and progress values are unused,
     * and the result is "success" or the error text.
     */
    private class LoadTexturePack extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading (extracting) Texture Pack...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String result;
            try {
                // Any Exception is caught here, so a failed extraction reaches the user as an
                // alert rather than ending the task.
                currentTexturePack.load();
                result = "success";
            } catch (Exception e) {
                LogUtils.log(LoadTexturePack.class, "Failed to load Texture Pack (extract)", e);
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The isShowing check lets two overlapping tasks each cancel the shared dialog without
            // failing.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (!"success".equals(result)) {
            	Helper.showErrorAlert(getActivity(), "Failed to load Texture Pack, " + result, null, true);
            } else load(); // measures the resolution on the extracted files
        }
    }

    /**
     * Writes the pack's current state to storage in the background, with the same "success" or
     * message protocol as the other tasks.
     */
    private class SaveTexturePack extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Saving Texture Pack...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String result;
            try {
                // Only IOException is caught here, unlike the load task, which catches every
                // Exception.
                currentTexturePack.save();
                result = "success";
            } catch (IOException ioex) {
                LogUtils.log(LoadTexturePack.class, "Failed to save Texture Pack", ioex);
                result = ioex.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if ("success".equals(result)) LogUtils.log(SaveTexturePack.class, "Saved Texture Pack");
            else Helper.showErrorAlert(getActivity(), "Failed to save Texture Pack, " + result, null, true);
        }
    }

    /**
     * Rescales the pack to the validated resolution off the UI thread.
     */
    private class ChangeResolution extends AsyncTask<Integer, String, String> {
        int resolution;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Changing Resolution...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... args) {
            String result;
            // Kept in a field because onPostExecute only receives the result string but still
            // needs the resolution.
            resolution = args[0];
            try {
                currentTexturePack.setResolution(resolution);
                result = "success";
            } catch (IOException | NullPointerException e) {
                LogUtils.log(ChangeResolution.class, "Failed to change resolution to " + resolution, e);
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            // The screen was left while the task ran, so there is nothing to show the result on.
            if (getActivity() == null) return;

            if ("success".equals(result)) {
                // From 32 upward the low-memory switch is turned on; setChecked only calls
                // onCheckedChanged when the state really changes, which then saves and reloads,
                // while an already checked switch causes no reload.
                if (resolution >= 32) lowMemorySwitch.setChecked(true);
                Toast.makeText(getActivity(), "Resolution changed successfully!", Toast.LENGTH_LONG).show();
                // Re-reads the resolution so the label shows the new size.
                load();
            } else {
            	Helper.showErrorAlert(getActivity(), "Failed to change resolution, " + result, null, true);
            }
        }
    }

    /**
     * Writes the pack to the zip chosen in the export dialog.
     */
    private class ExportTexturePack extends AsyncTask<File, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Exporting Texture Pack...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... args) {
            String result;
            try {
                // args[0] is the target built in onConfirmClick; only ZipException is caught and
                // turned into a failure message.
                currentTexturePack.export(args[0]);
                result = "success";
            } catch (ZipException zipex) {
                LogUtils.log(LoadTexturePack.class, "Failed to export Texture Pack", zipex);
                result = zipex.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            // As in ChangeResolution, a task that finishes after the fragment is detached only
            // closes the dialog.
            if (getActivity() == null) return;
            // The toast reads the path from getExportedFile() on the pack, not from the target
            // passed to the task.
            if ("success".equals(result))
                Toast.makeText(getActivity(), "Texture Pack exported to " + currentTexturePack.getExportedFile().getAbsolutePath(), Toast.LENGTH_LONG).show();
            else {
            	Helper.showErrorAlert(getActivity(), "Failed to export Texture Pack, " + result, null, true);
            }
        }
    }
}
