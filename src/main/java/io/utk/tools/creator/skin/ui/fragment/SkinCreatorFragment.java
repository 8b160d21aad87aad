/*
 * Edits a skin split into body parts. One CreateSkin, built by newInstance, is the only shared
 * state. load draws the front face of each part into image views, and taps are routed through
 * onClick: a part opens a pixel editor on its six faces, Apply hands the skin to another screen,
 * and Share saves it and offers the file to other apps. onPause saves the skin to a file, and
 * onResume saves it and then redraws every view from it. If the skin could not be built, the field
 * stays null and every action, save and redraw is skipped.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.Part;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.PixelEditorFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.SkinPreView;

import java.io.File;
import java.io.IOException;

public class SkinCreatorFragment extends BaseFragment {

    // Request code derived from the class load time
    private static final int PIXEL_EDITOR_REQUEST_CODE = Double.valueOf(Math.sqrt(System.currentTimeMillis())).intValue();
    /**
     * Action buttons; onClick tells them apart by view id.
     */
    private Button btnUpload;
    private Button btnApply;
    private Button btnShare;

    private SkinPreView skinPreView;

    /**
     * Whole-limb previews, each showing the front face of the first part of its limb.
     */
    private ImageView ivFullHead;
    private ImageView ivFullBody;
    private ImageView ivFullRightArm;
    private ImageView ivFullLeftArm;
    private ImageView ivFullRightLeg;
    private ImageView ivFullLeftLeg;

    /**
     * Per-part previews. Their parent containers, not the images, receive the taps.
     */
    private ImageView ivPartHead;
    private ImageView ivPartHat;
    private ImageView ivPartBody;
    private ImageView ivPartJacket;
    private ImageView ivPartRightArm1;
    private ImageView ivPartRightArm2;
    private ImageView ivPartLeftArm1;
    private ImageView ivPartLeftArm2;
    private ImageView ivPartRightLeg1;
    private ImageView ivPartRightLeg2;
    private ImageView ivPartLeftLeg1;
    private ImageView ivPartLeftLeg2;

    /**
     * Set only by newInstance. It stays null if the bitmap was rejected or the fragment was
     * created through the no-argument constructor.
     */
    private CreateSkin currentSkin;

    /**
     * A fragment created through this constructor has no skin, so it shows the default title and
     * ignores every action until a skin is set.
     */
    public SkinCreatorFragment() {

    }

    public static SkinCreatorFragment newInstance(String name, Bitmap skin) {
        SkinCreatorFragment skinCreatorFragment = new SkinCreatorFragment();

        // CreateSkin may throw on a bitmap it cannot split into parts. The error is logged and
        // shown, and the fragment is still returned with a null skin.
        try {
            skinCreatorFragment.currentSkin = new CreateSkin(name, skin);
        } catch (Exception e) {
            LogUtils.log(SkinCreatorFragment.class, "Seems like " + name + " is not a valid skin.");
            skinCreatorFragment.showError(true, name + " is not a valid Skin (" + e.getLocalizedMessage() + ").");
        }

        return skinCreatorFragment;
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SKINS;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Falls back to a fixed title when no skin was built.
        return currentSkin == null ? "Create Skin" : currentSkin.getName();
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
        // The view is not attached to the container here; the caller attaches the returned root.
        View root = inflater.inflate(R.layout.layout_create_skin, container, false);

        btnUpload = (Button) root.findViewById(R.id.layout_create_skin_upload);
        btnApply = (Button) root.findViewById(R.id.layout_create_skin_apply);
        btnShare = (Button) root.findViewById(R.id.layout_create_skin_share);

        skinPreView = (SkinPreView) root.findViewById(R.id.layout_create_skin_preview);

        ivFullHead = (ImageView) root.findViewById(R.id.layout_create_skin_full_head);
        ivFullBody = (ImageView) root.findViewById(R.id.layout_create_skin_full_body);
        ivFullRightArm = (ImageView) root.findViewById(R.id.layout_create_skin_full_arm_right);
        ivFullLeftArm = (ImageView) root.findViewById(R.id.layout_create_skin_full_arm_left);
        ivFullRightLeg = (ImageView) root.findViewById(R.id.layout_create_skin_full_leg_right);
        ivFullLeftLeg = (ImageView) root.findViewById(R.id.layout_create_skin_full_leg_left);

        ivPartHead = (ImageView) root.findViewById(R.id.layout_create_skin_part_head);
        ivPartHat = (ImageView) root.findViewById(R.id.layout_create_skin_part_hat);
        ivPartBody = (ImageView) root.findViewById(R.id.layout_create_skin_part_body);
        ivPartJacket = (ImageView) root.findViewById(R.id.layout_create_skin_part_jacket);
        ivPartRightArm1 = (ImageView) root.findViewById(R.id.layout_create_skin_part_arm_right_1);
        ivPartRightArm2 = (ImageView) root.findViewById(R.id.layout_create_skin_part_arm_right_2);
        ivPartLeftArm1 = (ImageView) root.findViewById(R.id.layout_create_skin_part_arm_left_1);
        ivPartLeftArm2 = (ImageView) root.findViewById(R.id.layout_create_skin_part_arm_left_2);
        ivPartRightLeg1 = (ImageView) root.findViewById(R.id.layout_create_skin_part_leg_right_1);
        ivPartRightLeg2 = (ImageView) root.findViewById(R.id.layout_create_skin_part_leg_right_2);
        ivPartLeftLeg1 = (ImageView) root.findViewById(R.id.layout_create_skin_part_leg_left_1);
        ivPartLeftLeg2 = (ImageView) root.findViewById(R.id.layout_create_skin_part_leg_left_2);

        // ripple returns the same view it wrapped, so the listener can be set in one chain; this
        // fragment handles every click.
        ripple(btnUpload).setOnClickListener(this);
        ripple(btnApply).setOnClickListener(this);
        ripple(btnShare).setOnClickListener(this);

        ripple(ivFullHead).setOnClickListener(this);
        ripple(ivFullBody).setOnClickListener(this);
        ripple(ivFullRightArm).setOnClickListener(this);
        ripple(ivFullLeftArm).setOnClickListener(this);
        ripple(ivFullRightLeg).setOnClickListener(this);
        ripple(ivFullLeftLeg).setOnClickListener(this);

        // getParent returns a ViewParent, which is why ripple takes an Object and casts it. The
        // container around each part image is the tap target, and onClick matches against that
        // parent's id.
        ripple(ivPartHead.getParent()).setOnClickListener(this);
        ripple(ivPartHat.getParent()).setOnClickListener(this);
        ripple(ivPartBody.getParent()).setOnClickListener(this);
        ripple(ivPartJacket.getParent()).setOnClickListener(this);
        ripple(ivPartRightArm1.getParent()).setOnClickListener(this);
        ripple(ivPartRightArm2.getParent()).setOnClickListener(this);
        ripple(ivPartLeftArm1.getParent()).setOnClickListener(this);
        ripple(ivPartLeftArm2.getParent()).setOnClickListener(this);
        ripple(ivPartRightLeg1.getParent()).setOnClickListener(this);
        ripple(ivPartRightLeg2.getParent()).setOnClickListener(this);
        ripple(ivPartLeftLeg1.getParent()).setOnClickListener(this);
        ripple(ivPartLeftLeg2.getParent()).setOnClickListener(this);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saving before load means the file holds the same state that load then draws into every
        // preview.
        save();
        load();
    }

    @Override
    public void onClick(View v) {
        // Runs the base handler first, then dispatches on the id of the tapped view. The id checks
        // read ids from the views bound in init, so init must have run before any click.
        super.onClick(v);

        int id = v.getId();

        if (id == btnUpload.getId()) {
            if (currentSkin == null) {
                return;
            }

            // Upload does not send anything; it only shows an alert that points the user to a
            // separate app.
            Helper.showErrorAlert(getActivity(), "You need the Skinshare app to upload your Skin to the community. <br><br>You can <a href=\"https://play.google.com/store/apps/details?id=com.example.skinshare\">download the app from Google Play</a>", null, true);

        } else if (id == btnApply.getId()) {
            if (currentSkin != null) {
                utkActivity.switchFragments(SkinApplyFragment.newInstance(currentSkin.getName(), currentSkin));
            }

        } else if (id == btnShare.getId()) {
            if (currentSkin != null) {
                File savedFile;

                try {
                    // Each share writes the skin again. If saving fails, the user gets an alert
                    // and no share is started.
                    savedFile = currentSkin.save();
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save " + currentSkin.getName(), ioex, true);
                    return;
                }

                // If no regular file exists after saving, the tap does nothing and shows no
                // message.
                if (savedFile != null && savedFile.exists() && savedFile.isFile()) {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The file is shared as a plain file Uri, with a generic image MIME type.
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
                        share.setType("image/*");

                        startActivity(share);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } else if (currentSkin == null) {
            // Any other tap needs a skin to read a part from.
            return;

        } else {
            Part part;

            // A whole-limb preview and the matching first-part preview open the same Part; for
            // example, both head views map to getHead1.
            if (id == ivFullHead.getId()) {
                part = currentSkin.getHead1();

            } else if (id == ivFullBody.getId()) {
                part = currentSkin.getBody1();

            } else if (id == ivFullRightArm.getId()) {
                part = currentSkin.getRightArm1();

            } else if (id == ivFullLeftArm.getId()) {
                part = currentSkin.getLeftArm1();

            } else if (id == ivFullRightLeg.getId()) {
                part = currentSkin.getRightLeg1();

            } else if (id == ivFullLeftLeg.getId()) {
                part = currentSkin.getLeftLeg1();


            } else if (id == ((View) ivPartHead.getParent()).getId()) {
                part = currentSkin.getHead1();

            } else if (id == ((View) ivPartHat.getParent()).getId()) {
                // The second part of each limb (hat, jacket, and the second arm and leg parts) can
                // only be reached through the per-part previews.
                part = currentSkin.getHead2();

            } else if (id == ((View) ivPartBody.getParent()).getId()) {
                part = currentSkin.getBody1();

            } else if (id == ((View) ivPartJacket.getParent()).getId()) {
                part = currentSkin.getBody2();

            } else if (id == ((View) ivPartRightArm1.getParent()).getId()) {
                part = currentSkin.getRightArm1();

            } else if (id == ((View) ivPartRightArm2.getParent()).getId()) {
                part = currentSkin.getRightArm2();

            } else if (id == ((View) ivPartLeftArm1.getParent()).getId()) {
                part = currentSkin.getLeftArm1();

            } else if (id == ((View) ivPartLeftArm2.getParent()).getId()) {
                part = currentSkin.getLeftArm2();

            } else if (id == ((View) ivPartRightLeg1.getParent()).getId()) {
                part = currentSkin.getRightLeg1();

            } else if (id == ((View) ivPartRightLeg2.getParent()).getId()) {
                part = currentSkin.getRightLeg2();

            } else if (id == ((View) ivPartLeftLeg1.getParent()).getId()) {
                part = currentSkin.getLeftLeg1();

            } else if (id == ((View) ivPartLeftLeg2.getParent()).getId()) {
                part = currentSkin.getLeftLeg2();

            } else {
                // A tap on a view that matches none of these ids opens no editor.
                return;
            }

            // The face order in this array must match the titles below index for index, so index 0
            // is the top and index 5 the left face.
            Bitmap[] bitmaps = {part.getTop(), part.getBottom(), part.getFront(), part.getBack(), part.getRight(), part.getLeft()};
            String[] titles = {"Top", "Bottom", "Front", "Back", "Right", "Left"};
            PixelEditorFragment pixelEditorFragment = PixelEditorFragment.newInstance(bitmaps, titles);
            // Registers this fragment with the editor as its target, under
            // PIXEL_EDITOR_REQUEST_CODE.
            pixelEditorFragment.setTargetFragment(this, PIXEL_EDITOR_REQUEST_CODE);
            utkActivity.switchFragments(pixelEditorFragment);
        }
    }

    @Override
    public void load() {
        // Does nothing if the fragment is not living or has no skin, so it is harmless when
        // onResume runs before a skin exists.
        if (isLiving() && currentSkin != null) {
            showProgress(true);

            // The preview widget gets the child fragment manager along with the skin.
            skinPreView.setSkin(getChildFragmentManager(), currentSkin);

            // Each whole-limb image shows only the front face of the first part of its limb.
            CreateSkin.setToImageView(ivFullHead, currentSkin.getHead1().getFront());
            CreateSkin.setToImageView(ivFullBody, currentSkin.getBody1().getFront());
            CreateSkin.setToImageView(ivFullRightArm, currentSkin.getRightArm1().getFront());
            CreateSkin.setToImageView(ivFullLeftArm, currentSkin.getLeftArm1().getFront());
            CreateSkin.setToImageView(ivFullRightLeg, currentSkin.getRightLeg1().getFront());
            CreateSkin.setToImageView(ivFullLeftLeg, currentSkin.getLeftLeg1().getFront());

            // Each part image shows that part's front face; the other five faces are seen only in
            // the pixel editor.
            CreateSkin.setToImageView(ivPartHead, currentSkin.getHead1().getFront());
            CreateSkin.setToImageView(ivPartHat, currentSkin.getHead2().getFront());
            CreateSkin.setToImageView(ivPartBody, currentSkin.getBody1().getFront());
            CreateSkin.setToImageView(ivPartJacket, currentSkin.getBody2().getFront());
            CreateSkin.setToImageView(ivPartRightArm1, currentSkin.getRightArm1().getFront());
            CreateSkin.setToImageView(ivPartRightArm2, currentSkin.getRightArm2().getFront());
            CreateSkin.setToImageView(ivPartLeftArm1, currentSkin.getLeftArm1().getFront());
            CreateSkin.setToImageView(ivPartLeftArm2, currentSkin.getLeftArm2().getFront());
            CreateSkin.setToImageView(ivPartRightLeg1, currentSkin.getRightLeg1().getFront());
            CreateSkin.setToImageView(ivPartRightLeg2, currentSkin.getRightLeg2().getFront());
            CreateSkin.setToImageView(ivPartLeftLeg1, currentSkin.getLeftLeg1().getFront());
            CreateSkin.setToImageView(ivPartLeftLeg2, currentSkin.getLeftLeg2().getFront());

            // Switches from the progress state shown at the start of load to the main content.
            showMain(true);
            
            // Refreshes the action bar, whose title comes from the skin's name.
            initActionBar();
        }
    }

    private void save() {
        // Uses the same living and non-null guard as load, so calling it from onPause or onResume
        // without a skin does nothing.
        if (isLiving() && currentSkin != null) {
            try {
                currentSkin.save();
            } catch (IOException ioex) {
                // A failed save shows an alert but does not stop the lifecycle call that triggered
                // it.
                Helper.showErrorAlert(getActivity(), "Failed to save " + currentSkin.getName(), ioex, true);
            }
        }
    }

    // Applies the ripple effect; returns null if the given object is not a View
    private View ripple(Object view) {
        return view instanceof View ? ViewUtils.ripple((View) view) : null;
    }


}
