/*
 * Shows the skin projects saved in ContentUtil.SKIN_DIRECTORY as a grid, newest first, and offers
 * several ways to start editing a skin in SkinCreatorFragment. Every resume calls load(), which
 * first moves files from an older exported folder into the skin directory and then either updates
 * the existing grid adapter or builds a new one. The New button offers three templates: a username
 * whose skin is downloaded with Ion, a built-in Base64 image, or a username chosen at random from
 * a downloaded text list. The Open button offers the system gallery (answered in onActivityResult
 * under request code 4491), a file picker, or an existing skin by name. Each path ends by passing
 * a name and a Bitmap to SkinCreatorFragment.newInstance through utkActivity.switchFragments.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.fragment.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.SocialBarView;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Fragment behind the "Created Skins" screen; it handles clicks on its own two buttons through
 * View.OnClickListener and keeps no state beyond the views bound in init.
 */
public class SkinCreatorListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Shown only when load() finds no skin files; load() hides it again and shows the grid when
     * files exist.
     */
    private TextView tvNothingFound;
    /**
     * Open starts showSkinPicker(); New shows the template dialog. onClick tells them apart by
     * view id.
     */
    private Button btnOpen, btnNew;
    /**
     * Bound in init only so it can be hidden; this screen never shows the social bar.
     */
    private SocialBarView socialBarView;
    /**
     * Grid of skin files; its adapter is built once in load() and updated in place on later calls.
     */
    private GridView gridView;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SKINS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Created Skins";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * Called by BaseFragment to build the view; the fields set here must exist before onResume
     * runs load(), which dereferences tvNothingFound and gridView.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_create_skin_list, container, false);

        tvNothingFound = (TextView) rootView.findViewById(R.id.layout_create_skin_list_tv_nothing_found);

        btnOpen = (Button) rootView.findViewById(R.id.layout_create_skin_list_open);
        btnNew = (Button) rootView.findViewById(R.id.layout_create_skin_list_new);

        socialBarView = (SocialBarView) rootView.findViewById(R.id.layout_create_skin_list_social_bar);
        gridView = (GridView) rootView.findViewById(R.id.gridView);

        // ViewUtils.ripple returns the view it is given, which allows the click listener to be
        // chained onto the same button.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);
        ViewUtils.ripple(btnNew).setOnClickListener(this);
        socialBarView.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Reloading on every resume refreshes the grid when the user returns from the editor, where
     * skins may have been saved or renamed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set up before load() so the title and color from the getters above
        // appear even if load() returns early with an empty list.
        initActionBar();
        load();
    }

    /**
     * A rotation or size change alters how many columns fit, so the grid layout is recomputed
     * through the shared helper used by other content lists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContentListFragment.fixLayout(SkinCreatorListFragment.this, gridView);
    }

    /**
     * Handles both buttons; the New branch builds a list dialog whose choice index picks the
     * template: 0 username, 1 Human, 2 Random.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        int id = clickedView.getId();
        // Ids are compared instead of view references, so any view carrying the Open button's id
        // is treated as the Open button.
        if (id == btnOpen.getId()) {
            showSkinPicker();
        } else if (id == btnNew.getId()) {
            // The order of this array fixes the meaning of "which" in the switch below, and
            // items[1] also becomes the default project name for the Human template.
            final String[] items = {"Minecraft Username", "Human", "Random"};
            new AlertDialog.Builder(getActivity())
                    .setTitle("Template")
                    .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The choice is ignored when isLiving() reports false, since the steps
                            // below need getActivity() and utkActivity.
                            if (isLiving()) {
                                switch (which) {
                                    case 0:
                                        // Single-line text field placed inside the custom dialog;
                                        // it is declared final so the confirm listener can read
                                        // it.
                                        final FloatLabeledEditText et = new FloatLabeledEditText(getActivity());
                                        et.setHint("Username");
                                        et.getEditText().setSingleLine();
                                        CustomDialog customDialog = new CustomDialog.Builder(getActivity())
                                                .setTitle("Enter a Minecraft Username")
                                                .setPositiveColor(Constants.COLOR_MAIN)
                                                .setPositiveText("Download")
                                                .setNegativeText("Cancel")
                                                .setClickListener(new CustomDialog.ClickListener() {
                                                    @Override
                                                    public void onConfirmClick(CustomDialog dialog) {
                                                        // Surrounding spaces are removed, so input made only
                                                        // of spaces counts as empty and is refused with a
                                                        // toast instead of starting a download.
                                                        String username = et.getTextString().trim();
                                                        if (TextUtils.isEmpty(username)) {
                                                            Toast.makeText(getActivity(), "The username can't be empty", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            loadUsernameSkin(username);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelClick(CustomDialog dialog) {

                                                    }
                                                })
                                                .build();
                                        // The field is attached after build() and the dialog is
                                        // shown in the same chain; the download starts only from
                                        // onConfirmClick.
                                        customDialog.setCustomView(et).show();
                                        break;
                                    case 1:
                                        // Embedded Base64 PNG data used as the starting image for
                                        // the Human template, so this choice needs no network or
                                        // file access.
                                        String template = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAAadEVYdFNvZnR3YXJlAFBhaW50Lk5FVCB2My41LjExR/NCNwAABnlJREFUeF7tmmurlFUUx+cD9Kn6JL4IoiTooqWQomAlKeblKCePpGSQBhFFKYovgkgRTBTxQoVBlkhXyze+281vO/+H1WLPrGfcz5xnRs/A5tmzr2v997rty+DQumcHk9KPx7amnz7ann49+U66++nunMhTdnNlc/pm5/Pp4p6X0vXDbzTp6sEN6dLel9OF3etTNH5KadBnmsg8xMMoCcZ/+/y9nMhTBjjnd72Yvtv3Srqxsil9/8Gb+QsYlAHMwgNw58RbmeE/vzqQ7p8+lNPfpw6mu5/sTLePb2+Yv/3htvTzxztyIg8Il/e/uvgA/HLy7XTvsz2PmD9z+FEa5ilDCq4sbciqAOOAQiKPJFC38BKAviP2rPqDs+/n9NeppUYN0PdxAFC38ABI/3//Ym9Wgz++3J8BQTIQdfSclSaPupDIIwFPhArICCIJ8gRiEka/ffeFBgSY/uHolob5hTCCQyKfmSSmMISxy8ZwpON8AYY6vADuDilA5DF+5Cn7esdz868CrBruDMOFWJNkydFtko0DMH5yg7g9EvUApHaMwZhyjVmNAG/oTahDkvjSt88YgLkHECpDh3GTr2fVqYMxiMUGkGjDN6vBsA0pq4ZhUIDk+qGa8FUcIQDpQ3nvAMCIt/JYfAgEABH+75nlJg4gDwhICszCFMYRD0EdeTEotaEM8NSGOecGAO/nIRLGtXIKgB6cO9LEAZQhGQAAM/T55+xKBgBG5SUUR1CeQRzGEbSlD317lwAFLhBkCQQA2QYBYAMhyqQG9IVptcvgjdwi49uxFUjNDwCjDY78O4SRR7yx5qwS4m5ByKHwCCAMnWyINkv0z/mRtyBvVQSgKcNj9C4B8vNiHMJwbzCvMBdJkHHUl7Jryxsb12fthYAARO0SkRZULW+mhsAoVO4dAHkBbXNZTcXyRHL4dgU4suiKAQCINpn5UYwgK69okP4AxRi4VNryVdzQOwA+CCLczRZ6tKNjBbXfbxPZ0T4DZfrb/4wxKXl6Bu4HfZZGSyt53z787ye0A0KoGNE32tyUmLWgdAGAaGQsgaE5QoZ9gwgATabvvAIgKa0GwKsA/1lVfSMA+lQB6JwaADo14a/T3XHiKsuu7bDaXVt+PVv9STaANnZctccIK1iSi5SIq1z67xdJ42ks+FHbEBDb2Lo6bwTtwacFTUYSxsS4xtR/iFFwRJlAEMHUw6SIVp561dl60an+dkHIq56+IQClCSzCdpU9g1ILwLl1ZPP/JoZgESLi9Z+2MrA6bxRI/r+nz0rrOADsAoUAdCUBHoASQx4Au3ISe8okLVpN6/pkjLUwkkDrqu1ChQDU2gAR4lXAEuptjFTASpe3HdLrcfRF7rS1W6wFwBICY5eXXmvCX4XEWmnqvBHUysnm2NWnrlZCQwmoncCKoJi3ZwiyJxJx2lirbb2ArL4F4XFtlDxHCECbCayuSmKkl94VwiBl/iaJMsu8jKCXAAiXNKxJwCimsGD7GMMbQb9YoQR0aQNYMamBpMCKs5cAH8B4DyCV4CSKVAqEbLxSctOtAFBH+7XIeos7zmLPwgbA+MMLJ3ISEKLNexf9l1rRPgTAH3TYQf22WNLipcYC1LUNYNW9BPBfUaKMrDXm1EliQgBqDyT85qjr8aLzAD9fyLBv0DXBXY9XAsCeB6wB4F6YPBUSYDdrvUuANYBtxX+uzgPaEj2u3cKfB9QCoFB4Yc8DagGQBCzseUAJgMfx7dOeB7QFfubnAV0B0Jah1W4XusV5A6DrQG0NgAiB1RbJaL65kICIyFnWP/UAdA1upAG9PlXvmtnSeKsOgL+fsxcW1EVM+0NXtr52zGn7R+07lwB7ymuJFxMRQTottveL9oZo2v5R+5kD4I/RIoI8APb8j23wtP2j9p0D4FUAAOwbg4ig0r3DXKtA6Y6udJFi7wpVb+2DVx17BF7zPiC6+KmWgNLFhN3ARFdv/lxf+m77eQCmeR8QvS+oBsBejZUuJqIVKAFgAax9HxD1rwagVgKi+/2SBAnokgrJiHoQ7f2B7V8NQK0NGHfPb2+fSm+Y2r4PiM4TegegVoIirxLVVwNQy8C0NkQGUV4lYjCqrwYgup2NjGAtgBGDUX01ALUMRPf7CqQUTPn3ARGDUX01ALVGsI0ETXofEDEY1c8MgNKbg9L7g9JrMnu/H70PiBiM6qsB8Csohsa9O/DvD6L7/eh9QMRgVP8fcmV3EnBuTuMAAAAASUVORK5CYII=";
                                        byte[] decodedBitmap = Base64.decode(template, Base64.DEFAULT);
                                        // BitmapFactory.decodeByteArray returns null if the bytes
                                        // do not decode to an image, and that null is what would
                                        // reach the editor.
                                        Bitmap skinBitmap = BitmapFactory.decodeByteArray(decodedBitmap, 0, decodedBitmap.length);
                                        String name = items[which];
                                        // A name that already exists as a PNG in the skin
                                        // directory gets the current time in milliseconds
                                        // appended, so "Human" becomes "Human-" followed by that
                                        // number and the earlier project file is not reused.
                                        if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                                            LogUtils.log(CreateSkin.class, "Skin with name " + name + " already exists, appending an ugly timestamp.");
                                            name = name + "-" + System.currentTimeMillis();
                                        }
                                        // Opens the editor with the decoded template and the
                                        // chosen name; nothing is written to disk here.
                                        utkActivity.switchFragments(SkinCreatorFragment.newInstance(name, skinBitmap));
                                        break;
                                    case 2:
                                        // The dialog cannot be dismissed by the user; it stays up
                                        // until the Ion callback cancels it.
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMessage("Loading username list...");
                                        progressDialog.show();
                                        // Fetches a plain text list of usernames as a String; the
                                        // callback runs when the request completes or fails.
                                        Ion.with(getActivity())
                                                .load("http://pastebin.com/raw.php?i=wT89pm9u")
                                                .progressDialog(progressDialog)
                                                .asString()
                                                .setCallback(new FutureCallback<String>() {
                                                    @Override
                                                    public void onCompleted(Exception exception, String responseString) {
                                                        // The result is dropped if the fragment is no longer
                                                        // living, because the dialogs and the editor switch
                                                        // below need a live activity.
                                                        if (isLiving()) {
                                                            // The dialog is closed before any other outcome is
                                                            // handled, so it never stays on screen after an
                                                            // error.
                                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                                progressDialog.cancel();
                                                            }
                                                            // Only a non-empty response without an exception is
                                                            // parsed; an empty body is treated like a failed
                                                            // load.
                                                            if (exception == null && !TextUtils.isEmpty(responseString)) {
                                                                // Splits on both Unix and Windows line endings, one
                                                                // username per line; "a\r\nb\n" gives ["a", "b"].
                                                                String[] usernames = responseString.split("\\r?\\n");
                                                                LogUtils.logv(SkinCreatorListFragment.class, "Loaded " + usernames.length + " usernames.");
                                                                // String.split drops trailing empty strings, so a
                                                                // body made only of line breaks yields an empty
                                                                // array and is reported here rather than reaching
                                                                // the random pick.
                                                                if (usernames.length <= 0) {
                                                                    Helper.showErrorAlert(getActivity(), "No usernames found :(", null, true);
                                                                    return;
                                                                }
                                                                // The bounds passed are 0 and the last index, for
                                                                // example randInt(0, 2) for three usernames, so the
                                                                // pick is meant to land on an existing entry.
                                                                int random = NumberUtils.randInt(0, usernames.length - 1);
                                                                String username = usernames[random];
                                                                LogUtils.log(SkinCreatorListFragment.class, "Random username: " + username);
                                                                Toast.makeText(getActivity(), "Picked username " + username, Toast.LENGTH_LONG).show();
                                                                // The random username then follows the same download
                                                                // path as a typed one, including the duplicate-name
                                                                // timestamp.
                                                                loadUsernameSkin(username);
                                                            } else {
                                                                Helper.showErrorAlert(getActivity(), "Failed to load username list.", exception, true);
                                                            }
                                                        }
                                                    }
                                                });
                                        break;

                                }
                            }
                        }
                    }).show();
        }
    }

    /**
     * Builds or refreshes the grid from the files in the skin directory; it does nothing when the
     * fragment is not living.
     */
    @Override
    public void load() {
        if (isLiving()) {
            // Moves every file from the older exported folder into the skin directory, keeping
            // each file name.
            try {
                // If the exported folder is missing, listFiles() returns null and the loop throws;
                // the empty catch makes that case a silent no-op, as it does for any other failure
                // in the move.
                for (File file : new File(Environment.getExternalStorageDirectory(), "UTK/creator/skins/exported/").listFiles()) {
                    File out = new File(ContentUtil.SKIN_DIRECTORY, file.getName());
                    // Creates the skin directory if needed so renameTo has somewhere to put the
                    // file.
                    out.getParentFile().mkdirs();
                    file.renameTo(out);
                }
            } catch (Exception e) {
            }

            // The checks run in order with short-circuit evaluation, so listFiles() is never
            // dereferenced when it returns null; a missing, non-directory or empty folder shows
            // the empty message and leaves the grid hidden.
            if (!ContentUtil.SKIN_DIRECTORY.exists() || !ContentUtil.SKIN_DIRECTORY.isDirectory() || ContentUtil.SKIN_DIRECTORY.listFiles() == null || ContentUtil.SKIN_DIRECTORY.listFiles().length <= 0) {
                LogUtils.log(SkinCreatorListFragment.class, "No skin projects found.");
                tvNothingFound.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                return;
            }
            LogUtils.log(SkinCreatorListFragment.class, "Found " + ContentUtil.SKIN_DIRECTORY.listFiles().length + " skin projects.");
            tvNothingFound.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // The listing is read again after the emptiness check, so the array sorted and shown
            // is the one taken here.
            File[] skins = ContentUtil.SKIN_DIRECTORY.listFiles();
            // The arguments are swapped, f2 before f1, which reverses Helper.compare's order on
            // lastModified, so the most recently changed file is meant to come first.
            Arrays.sort(skins, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Helper.compare(f2.lastModified(), f1.lastModified());
                }
            });

            // Recomputes the grid layout before the adapter is set or updated, the same call used
            // on configuration changes.
            ContentListFragment.fixLayout(SkinCreatorListFragment.this, gridView);
            // An adapter already on the grid is reused so scroll position and listeners stay in
            // place; it may be the animation wrapper or the raw SkinCreatorAdapter, depending on
            // Constants.ENABLE_ANIMATIONS.
            if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
                SkinCreatorAdapter adapter;
                if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                    // The wrapper holds the real adapter, so it is unwrapped through
                    // getDecoratedBaseAdapter before the new list is passed in.
                    adapter = (SkinCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
                } else if (gridView.getAdapter() instanceof SkinCreatorAdapter) {
                    adapter = (SkinCreatorAdapter) gridView.getAdapter();
                } else {
                    // Any other adapter type is left untouched and the refresh stops here.
                    return;
                }
                adapter.update(Arrays.asList(skins));
            } else {
                // First load: the adapter is final because the click listeners below read files
                // from it by position, and later loads update this same instance.
                final SkinCreatorAdapter adapter = new SkinCreatorAdapter(getActivity(), Arrays.asList(skins));
                // The wrapper is built and tied to the grid even when animations are off; only the
                // setAdapter call chooses which of the two the grid shows.
                SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
                // The animation wrapper needs the list view it runs in to drive its appearance
                // animations.
                animatedAdapter.setAbsListView(gridView);
                gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animatedAdapter : adapter);
                gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
                gridView.setDrawSelectorOnTop(true);
                gridView.setFastScrollEnabled(true);
                gridView.setVisibility(View.VISIBLE);
                // A tap opens the skin in the editor, using the file name without ".png" as the
                // project name and the decoded file as the bitmap.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        File skinFile = adapter.getItem(position);
                        // replace removes every ".png" in the name, not only a trailing one; for
                        // example "a.png.png" becomes "a".
                        utkActivity.switchFragments(SkinCreatorFragment.newInstance(skinFile.getName().replace(".png", ""), BitmapFactory.decodeFile(skinFile.getAbsolutePath())));
                    }
                });
                // A long press opens a Rename/Delete menu for the pressed item; returning true
                // marks the long press as consumed, so no normal click follows.
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The index of each entry here is the "which" value handled by the switch
                        // below.
                        final String[] actions = {"Rename", "Delete"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, actions), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                try {
                                                    // Rename wraps the file in a CreateSkin, whose
                                                    // constructor can throw InvalidObjectException; that
                                                    // is shown as an error alert instead of the name
                                                    // dialog.
                                                    CreateSkin createSkin = new CreateSkin(adapter.getItem(position));
                                                    createSkin.showNameChangeDialog(getActivity());
                                                } catch (InvalidObjectException e) {
                                                    Helper.showErrorAlert(getActivity(), "Failed to open Skin, " + e.getLocalizedMessage(), e, true);
                                                }
                                                break;
                                            case 1:
                                                // Delete is passed to the adapter with the item's
                                                // position; this method does nothing else for it.
                                                adapter.remove(position);
                                                break;
                                        }
                                    }
                                });
                        // show() returns the dialog, which is then made to close when the user
                        // touches outside it.
                        builder.show().setCanceledOnTouchOutside(true);
                        return true;
                    }
                });
            }
        }
    }


    /**
     * Receives the gallery result for request code 4491, the code showSkinPicker uses; other
     * codes, cancelled picks and results with no Uri are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4491 && resultCode == Activity.RESULT_OK)
            if (null != data && data.getData() != null) {
                Uri selectedImage = data.getData();
                try {
                    // MediaStore loads the full image from the content resolver and may throw
                    // IOException, which the catch below logs and shows.
                    Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                    if (bitmap == null) {
                        Helper.showErrorAlert(getActivity(), "Invalid image selected, failed to decode bitmap.", null, true);
                        return;
                    }
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();

                    // Only the two skin sizes named in the log messages are accepted, 64x64 and
                    // 64x32; anything else, such as 128x128, shows an alert naming the actual size
                    // and stops.
                    if (width == 64 && height == 64) {
                        //new skin
                        LogUtils.log(SkinCreatorListFragment.class, "Picked skin is in the new format");
                    } else if (width == 64 && height == 32) {
                        LogUtils.log(SkinCreatorListFragment.class, "Picked skin is in the old format");
                    } else {
                        Helper.showErrorAlert(getActivity(), "Invalid skin format, the skin should have a size of 64x64 or 64x32 instead of " + width + "x" + height, null, true);
                        return;
                    }
                    // A gallery pick always opens as "My-Skin"; unlike the username and template
                    // paths, no existing-name check is done here.
                    utkActivity.switchFragments(SkinCreatorFragment.newInstance("My-Skin", bitmap));
                } catch (IOException ioex) {
                    LogUtils.log(SkinCreatorListFragment.class, "Failed to pick Skin", ioex);
                    Helper.showErrorAlert(getActivity(), "Failed to pick Skin", ioex, true);
                }
            }
    }

    /**
     * Builds a one-level chooser: index 0 opens the system image picker, index 1 a file browser
     * rooted at external storage, and any later index opens the local skin at that position in the
     * list.
     */
    private void showSkinPicker() {
        final ArrayList<String> availableAssets = new ArrayList<>();
        // The dialog title uses the fifth entry of the shared content titles, giving "Select a "
        // followed by that title.
        String assetsTitle = AddContentTabs.CONTENT_TITLES[4];
        LocalSkin[] localSkins = ContentUtil.getSkins();
        if (localSkins.length == 0) {
        }

        // These two entries must stay first; the click handler below relies on indexes 0 and 1 and
        // treats every higher index as a skin name.
        availableAssets.add("Pick from Gallery");
        availableAssets.add("Pick from sdcard");
        for (LocalSkin skin : localSkins) {
            availableAssets.add(skin.getName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Select a " + assetsTitle)
                .setCancelable(true)
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableAssets), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isLiving()) {
                            if (which == 0) {
                                Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                pickerIntent.setType("image/*");

                                // The chooser result comes back in onActivityResult under 4491, so
                                // the two values must stay equal.
                                startActivityForResult(Intent.createChooser(pickerIntent, "Pick Skin"), 4491);
                            } else if (which == 1) {
                                PickContent pickContent = new PickContent();
                                pickContent.setListener(new PickContent.PickerListener() {
                                    @Override
                                    public void filePicked(File pickedSkin) {
                                        // A missing path or a directory is rejected before the
                                        // image size is read.
                                        if (!pickedSkin.exists() || !pickedSkin.isFile()) {
                                            Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                                        } else {
                                            // Reads the image dimensions from the file through
                                            // Helper; the pair holds width first, then height.
                                            Pair<Integer, Integer> size = Helper.getBitmapSizeFromFile(pickedSkin);
                                            // Accepts any size from 1 to 64 on each side, for
                                            // example 64x32 or 32x32, and refuses 0 or anything
                                            // above 64 with an alert naming the size.
                                            if (size.first > 64 || size.second > 64 || size.first <= 0 || size.second <= 0) {
                                                Helper.showErrorAlert(getActivity(), "Invalid image size (" + String.valueOf(size.first) + "x" + String.valueOf(size.second) + ")", null, true);
                                                return;
                                            }
                                            utkActivity.switchFragments(SkinCreatorFragment.newInstance(pickedSkin.getName().replace(".png", ""), BitmapFactory.decodeFile(pickedSkin.getAbsolutePath())));
                                        }
                                    }
                                });
                                // The browser starts at the root of external storage, and the
                                // listener above receives the chosen file.
                                pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                            } else {
                                // Each local skin was listed under its getName(), so the same
                                // string is joined to the skin directory to locate the file before
                                // it is decoded and opened.
                                File skin = new File(ContentUtil.SKIN_DIRECTORY, availableAssets.get(which));
                                utkActivity.switchFragments(SkinCreatorFragment.newInstance(skin.getName().replace(".png", ""), BitmapFactory.decodeFile(skin.getAbsolutePath())));
                            }
                        }
                    }
                });
        builder.show();
    }

    /**
     * Downloads the PNG skin for the given username with Ion and opens it in the editor; it is
     * called from the typed-username dialog and from the random-username path.
     */
    private void loadUsernameSkin(final String username) {
        LogUtils.log(SkinCreatorListFragment.class, "Loading skin from username: " + username);
        // The non-cancelable dialog is linked to Ion's request for progress and is closed in the
        // callback whatever the outcome.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Downloading Skin...");
        progressDialog.show();
        Ion.with(getActivity())
                .load("http://skins.minecraft.net/MinecraftSkins/" + username + ".png")
                .progressDialog(progressDialog)
                .noCache()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception exception, Bitmap bitmap) {
                        // The result is ignored once the fragment is no longer living, since the
                        // dialogs and fragment switch need a live activity.
                        if (isLiving()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            // A success needs both no exception and a decoded bitmap; the next two
                            // branches split failures into one carrying an exception and one with
                            // a null bitmap and no exception.
                            if (exception == null && bitmap != null) {
                                String name = username;
                                // Same collision rule as the Human template: if "name.png" already
                                // exists in the skin directory, the current time in milliseconds
                                // is appended to the name before the editor opens.
                                if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                                    LogUtils.log(CreateSkin.class, "Skin with name " + name + " already exists, appending an ugly timestamp.");
                                    name = name + "-" + System.currentTimeMillis();
                                }
                                utkActivity.switchFragments(SkinCreatorFragment.newInstance(name, bitmap));
                            } else if (exception != null) {
                                // The exception is passed along so the alert can include its
                                // details.
                                Helper.showErrorAlert(getActivity(), "Failed to download Skin", exception, true);
                            } else {
                                Helper.showErrorAlert(getActivity(), "Failed to download Skin, please try again later.", null, true);
                            }
                        }
                    }
                });
    }
}
