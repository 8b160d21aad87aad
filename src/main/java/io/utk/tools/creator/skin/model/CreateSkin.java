/*
 * Models an editable character skin. A bitmap is validated and, if it uses the 64x32 layout,
 * widened to 64x64 by convertOldToNew. It is then cut on demand into twelve Part objects: a base
 * and an overlay layer for the head, the body, and each arm and leg. The list order built by
 * parseParts is what the getHead1 to getLeftArm2 getters index into. getFullFront, getFullBack,
 * getFullRight, getFullLeft and export redraw those parts, either as flat previews or at the same
 * offsets they were cut from for writing through Helper.saveBitmap. save and setName build the
 * same file path (cleaned name plus ".png" in ContentUtil.SKIN_DIRECTORY), so a rename only
 * succeeds once that file has been written.
 */
package io.utk.tools.creator.skin.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Holds one skin image plus its display name. The cut parts are a cache derived from that image.
 */
public class CreateSkin {

    /**
     * Display name. It is passed through Helper.clean whenever it becomes a file name, so it may
     * hold characters that never reach the disk.
     */
    private String name;
    /**
     * Always 64x64 once construction finishes, because checkSkinBitmap converts or rejects
     * anything else.
     */
    private Bitmap fullSkin;
    /**
     * Stays null until the first getParts call, then holds exactly twelve parts in the fixed order
     * set by parseParts.
     */
    private ArrayList<Part> parts;

    /**
     * Uses the file name, with every ".png" occurrence removed, as the skin name. If decodeFile
     * cannot read the file it yields null, which checkSkinBitmap turns into an
     * InvalidObjectException.
     */
    public CreateSkin(File src) throws InvalidObjectException {
        this(src.getName().replace(".png", ""), BitmapFactory.decodeFile(src.getAbsolutePath()));
    }

    /**
     * Fails with InvalidObjectException for a null bitmap or any size other than 64x32 or 64x64. A
     * 64x32 input is stored in its converted 64x64 form.
     */
    public CreateSkin(String name, Bitmap src) throws InvalidObjectException {
        this.name = name;
        this.fullSkin = checkSkinBitmap(src);
    }

    /**
     * Builds a 64x64 bitmap from a 64x32 one. The head, hat, body, leg and arm faces are copied
     * back to their own offsets. The single leg and arm are then duplicated into the lower-half
     * limb slots, which the 64x32 image has no room for.
     */
    public static Bitmap convertOldToNew(Bitmap old) {
        Bitmap newFormat = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newFormat);

        // Each crop is (x, y, width, height) on the source image. The faces follow the same
        // argument order parseParts uses, and id 0 marks these parts as temporary. Example: the
        // head front is the 8x8 block starting at (8, 8).
        Part head = new Part(0, Helper.cropBitmap(old, 8, 0, 8, 8),
                Helper.cropBitmap(old, 16, 0, 8, 8),
                Helper.cropBitmap(old, 8, 8, 8, 8),
                Helper.cropBitmap(old, 24, 8, 8, 8),
                Helper.cropBitmap(old, 0, 8, 8, 8),
                Helper.cropBitmap(old, 16, 8, 8, 8));
        Part hat = new Part(0, Helper.cropBitmap(old, 40, 0, 8, 8),
                Helper.cropBitmap(old, 48, 0, 8, 8),
                Helper.cropBitmap(old, 40, 8, 8, 8),
                Helper.cropBitmap(old, 56, 8, 8, 8),
                Helper.cropBitmap(old, 32, 8, 8, 8),
                Helper.cropBitmap(old, 48, 8, 8, 8));

        // Body faces are 8 wide by 4 deep by 12 tall. Top and bottom are 8x4, front and back 8x12,
        // and the two sides 4x12.
        Part body = new Part(0, Helper.cropBitmap(old, 20, 16, 8, 4),
                Helper.cropBitmap(old, 28, 16, 8, 4),
                Helper.cropBitmap(old, 20, 20, 8, 12),
                Helper.cropBitmap(old, 32, 20, 8, 12),
                Helper.cropBitmap(old, 16, 20, 4, 12),
                Helper.cropBitmap(old, 28, 20, 4, 12));

        // The strip at (8, 20) is passed in the slot where parseParts passes its left face, and
        // the strip at (0, 20) where it passes its right face. The draws below compensate by
        // swapping the getters.
        Part leg = new Part(0, Helper.cropBitmap(old, 4, 16, 4, 4),
                Helper.cropBitmap(old, 8, 16, 4, 4),
                Helper.cropBitmap(old, 4, 20, 4, 12),
                Helper.cropBitmap(old, 12, 20, 4, 12),
                Helper.cropBitmap(old, 8, 20, 4, 12),
                Helper.cropBitmap(old, 0, 20, 4, 12));

        Part arm = new Part(0, Helper.cropBitmap(old, 44, 16, 4, 4),
                Helper.cropBitmap(old, 48, 16, 4, 4),
                Helper.cropBitmap(old, 44, 20, 4, 12),
                Helper.cropBitmap(old, 52, 20, 4, 12),
                Helper.cropBitmap(old, 48, 20, 4, 12),
                Helper.cropBitmap(old, 40, 20, 4, 12));

        // Copies every face back to the coordinates it was cropped from, so the top 32 rows of the
        // result match the input.
        canvas.drawBitmap(head.getTop(), 8, 0, null);
        canvas.drawBitmap(head.getBottom(), 16, 0, null);
        canvas.drawBitmap(head.getFront(), 8, 8, null);
        canvas.drawBitmap(head.getBack(), 24, 8, null);
        canvas.drawBitmap(head.getRight(), 0, 8, null);
        canvas.drawBitmap(head.getLeft(), 16, 8, null);


        canvas.drawBitmap(hat.getTop(), 40, 0, null);
        canvas.drawBitmap(hat.getBottom(), 48, 0, null);
        canvas.drawBitmap(hat.getFront(), 40, 8, null);
        canvas.drawBitmap(hat.getBack(), 56, 8, null);
        canvas.drawBitmap(hat.getRight(), 32, 8, null);
        canvas.drawBitmap(hat.getLeft(), 48, 8, null);


        canvas.drawBitmap(body.getTop(), 20, 16, null);
        canvas.drawBitmap(body.getBottom(), 28, 16, null);
        canvas.drawBitmap(body.getFront(), 20, 20, null);
        canvas.drawBitmap(body.getBack(), 32, 20, null);
        canvas.drawBitmap(body.getRight(), 16, 20, null);
        canvas.drawBitmap(body.getLeft(), 28, 20, null);


        // Upper leg copy: getLeft and getRight are drawn at 0 and 8, which returns each strip to
        // the spot it came from.
        canvas.drawBitmap(leg.getTop(), 4, 16, null);
        canvas.drawBitmap(leg.getBottom(), 8, 16, null);
        canvas.drawBitmap(leg.getFront(), 4, 20, null);
        canvas.drawBitmap(leg.getBack(), 12, 20, null);
        canvas.drawBitmap(leg.getLeft(), 0, 20, null);
        canvas.drawBitmap(leg.getRight(), 8, 20, null);
        // Second leg copy for the lower-half slot at x 16 to 31, y 48 to 63, which the 64x32
        // layout lacks.
        canvas.drawBitmap(leg.getTop(), 20, 48, null);
        canvas.drawBitmap(leg.getBottom(), 24, 48, null);
        // Front and back go through Helper.mirrorBitmap before landing in the lower slot. The
        // sides are swapped instead: the strip from (8, 20) ends at (16, 52) and the one from (0,
        // 20) at (24, 52).
        canvas.drawBitmap(Helper.mirrorBitmap(leg.getFront()), 20, 52, null);
        canvas.drawBitmap(Helper.mirrorBitmap(leg.getBack()), 28, 52, null);
        canvas.drawBitmap(leg.getRight(), 16, 52, null);
        canvas.drawBitmap(leg.getLeft(), 24, 52, null);


        // The arm, like the leg, is constructed with its two side strips in swapped slots. Drawing
        // getLeft at 40 and getRight at 48 undoes that for the upper copy.
        canvas.drawBitmap(arm.getTop(), 44, 16, null);
        canvas.drawBitmap(arm.getBottom(), 48, 16, null);
        canvas.drawBitmap(arm.getFront(), 44, 20, null);
        canvas.drawBitmap(arm.getBack(), 52, 20, null);
        canvas.drawBitmap(arm.getLeft(), 40, 20, null);
        canvas.drawBitmap(arm.getRight(), 48, 20, null);
        // Lower arm copy at x 32 to 47, y 48 to 63, with front and back mirrored and sides
        // swapped. Example: the strip cropped at (48, 20) is drawn at (32, 52).
        canvas.drawBitmap(arm.getTop(), 36, 48, null);
        canvas.drawBitmap(arm.getBottom(), 40, 48, null);
        canvas.drawBitmap(Helper.mirrorBitmap(arm.getFront()), 36, 52, null);
        canvas.drawBitmap(Helper.mirrorBitmap(arm.getBack()), 44, 52, null);
        canvas.drawBitmap(arm.getRight(), 32, 52, null);
        canvas.drawBitmap(arm.getLeft(), 40, 52, null);
        // The body, limb and lower overlay regions are never drawn, so they keep the initial
        // transparent pixels of the new ARGB_8888 bitmap.
        return newFormat;
    }

    /**
     * Scales the bitmap to the view's laid-out size. The size is unknown until layout, so the work
     * waits for the first global layout callback.
     */
    public static void setToImageView(ImageView iv, Bitmap bitmap) {
        iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scale once the view has its final size.
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        int targetWidth = iv.getWidth();
                        int targetHeight = iv.getHeight();

                        // Skips a null or recycled bitmap and any view that still measures zero in
                        // either dimension. In those cases the ImageView keeps whatever it showed
                        // before.
                        if (bitmap != null && !bitmap.isRecycled() && targetWidth > 0 && targetHeight > 0) {
                            // filter is false, so scaling uses nearest-neighbour sampling. A 16x32
                            // preview scaled to 160x320 shows each pixel as a sharp 10x10 block
                            // instead of a blur.
                            Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                            iv.setImageBitmap(scaledBmp);
                        }
                    }
                });
                // Unregisters after the first callback so later layouts do not rescale again.
                // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN) onward; earlier
                // releases only have the older removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shows a rename dialog whose text field starts with the current name. Confirming routes the
     * cleaned text through setName.
     */
    public void showNameChangeDialog(final Context context) {
        final FloatLabeledEditText et = new FloatLabeledEditText(context);
        et.setHint("New project name");
        et.setText(getName());

        CustomDialog dialog = new CustomDialog.Builder(context)
                .setTitle("Rename project")
                .setContent("Enter the new project name below")
                .setPositiveText("Rename")
                .setPositiveColor(Constants.COLOR_MAIN)
                .setNegativeText("Cancel")
                .setClickListener(new CustomDialog.ClickListener() {

                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        // The input is cleaned here, and setName cleans it again when building the
                        // target path.
                        String newName = Helper.clean(et.getTextString());

                        try {
                            // Renames the saved file and updates name. The toast asks the user to
                            // reopen, because nothing already showing the old name is refreshed
                            // here.
                            CreateSkin.this.setName(newName);
                            Toast.makeText(context, "Name changed, reopen the project", Toast.LENGTH_LONG).show();
                        } catch (IOException ioex) {
                            // Every failure case in setName arrives here as an IOException, each
                            // with its own message.
                            Helper.showErrorAlert(context, "Failed to rename project", ioex, true);
                        }
                    }

                    @Override
                    public void onCancelClick(CustomDialog dialog) {

                    }
                })
                .build();
        dialog.setCustomView(et);
        dialog.show();
    }

    /**
     * Cuts fullSkin into twelve Parts, replacing any previous list. It relies on fullSkin being
     * 64x64; the crops in the lower half would not fit a 64x32 image.
     */
    private void parseParts() {
        // Initial capacity 12 matches the twelve parts added below. The count also has to match
        // the size check in getParts.
        parts = new ArrayList<>(12);

        /* Base layer parts end in 1, overlay parts in 2 */
        Part head1 = new Part(1, Helper.cropBitmap(fullSkin, 8, 0, 8, 8),
                Helper.cropBitmap(fullSkin, 16, 0, 8, 8),
                Helper.cropBitmap(fullSkin, 8, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 24, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 0, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 16, 8, 8, 8));

        Part head2 = new Part(2, Helper.cropBitmap(fullSkin, 40, 0, 8, 8),
                Helper.cropBitmap(fullSkin, 48, 0, 8, 8),
                Helper.cropBitmap(fullSkin, 40, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 56, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 32, 8, 8, 8),
                Helper.cropBitmap(fullSkin, 48, 8, 8, 8));

        // The ids run from 1 to 12 in the same order as the list. Lookups in this class use the
        // list index, not the id.
        Part body1 = new Part(3, Helper.cropBitmap(fullSkin, 20, 16, 8, 4),
                Helper.cropBitmap(fullSkin, 28, 16, 8, 4),
                Helper.cropBitmap(fullSkin, 20, 20, 8, 12),
                Helper.cropBitmap(fullSkin, 32, 20, 8, 12),
                Helper.cropBitmap(fullSkin, 16, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 28, 20, 4, 12));

        // The body overlay repeats body1's rectangles shifted down 16 rows. Example: the front
        // moves from (20, 20) to (20, 36).
        Part body2 = new Part(4, Helper.cropBitmap(fullSkin, 20, 32, 8, 4),
                Helper.cropBitmap(fullSkin, 28, 32, 8, 4),
                Helper.cropBitmap(fullSkin, 20, 36, 8, 12),
                Helper.cropBitmap(fullSkin, 32, 36, 8, 12),
                Helper.cropBitmap(fullSkin, 16, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 28, 36, 4, 12));

        // Side slots take the strip at (0, 20) as right and (8, 20) as left. export draws them
        // back to those same spots.
        Part rightLeg1 = new Part(5, Helper.cropBitmap(fullSkin, 4, 16, 4, 4),
                Helper.cropBitmap(fullSkin, 8, 16, 4, 4),
                Helper.cropBitmap(fullSkin, 4, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 12, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 0, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 8, 20, 4, 12));

        Part rightLeg2 = new Part(6, Helper.cropBitmap(fullSkin, 4, 32, 4, 4),
                Helper.cropBitmap(fullSkin, 8, 32, 4, 4),
                Helper.cropBitmap(fullSkin, 4, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 12, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 0, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 8, 36, 4, 12));

        // Base left leg lives only in the lower half, at x 16 to 31, y 48 to 63.
        Part leftLeg1 = new Part(7, Helper.cropBitmap(fullSkin, 20, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 24, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 20, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 28, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 16, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 24, 52, 4, 12));

        // The left leg overlay uses the right leg's x offsets, moved to rows 48 to 63.
        Part leftLeg2 = new Part(8, Helper.cropBitmap(fullSkin, 4, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 8, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 4, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 12, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 0, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 8, 52, 4, 12));


        Part rightArm1 = new Part(9, Helper.cropBitmap(fullSkin, 44, 16, 4, 4),
                Helper.cropBitmap(fullSkin, 48, 16, 4, 4),
                Helper.cropBitmap(fullSkin, 44, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 52, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 40, 20, 4, 12),
                Helper.cropBitmap(fullSkin, 48, 20, 4, 12));

        Part rightArm2 = new Part(10, Helper.cropBitmap(fullSkin, 44, 32, 4, 4),
                Helper.cropBitmap(fullSkin, 48, 32, 4, 4),
                Helper.cropBitmap(fullSkin, 44, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 52, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 40, 36, 4, 12),
                Helper.cropBitmap(fullSkin, 48, 36, 4, 12));


        // Base left arm lives in the lower half at x 32 to 47, y 48 to 63, next to the left leg.
        Part leftArm1 = new Part(11, Helper.cropBitmap(fullSkin, 36, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 40, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 36, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 44, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 32, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 40, 52, 4, 12));

        // The left arm overlay occupies the bottom-right 16x16 corner, x 48 to 63, y 48 to 63.
        Part leftArm2 = new Part(12, Helper.cropBitmap(fullSkin, 52, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 56, 48, 4, 4),
                Helper.cropBitmap(fullSkin, 52, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 60, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 48, 52, 4, 12),
                Helper.cropBitmap(fullSkin, 56, 52, 4, 12));

        // These indices are the contract every easy-access getter below relies on. Reordering
        // these adds would silently swap body parts in all previews and exports.
        this.parts.add(0, head1);
        this.parts.add(1, head2);
        this.parts.add(2, body1);
        this.parts.add(3, body2);
        this.parts.add(4, rightLeg1);
        this.parts.add(5, rightLeg2);
        this.parts.add(6, leftLeg1);
        this.parts.add(7, leftLeg2);
        this.parts.add(8, rightArm1);
        this.parts.add(9, rightArm2);
        this.parts.add(10, leftArm1);
        this.parts.add(11, leftArm2);
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the saved file from the old cleaned name to the new one, and only then adopts the
     * new name. Any failure leaves both the field and the disk untouched.
     */
    public void setName(String name) throws IOException {
        File currentFile = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(getName()) + ".png");
        // A skin that was never saved (or exported) to its default path cannot be renamed.
        if (!currentFile.exists()) {
            throw new IOException("The Skin has not been exported/saved yet, so it can't be renamed");
        }

        File newFile = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(name) + ".png");
        // Renaming to a name that cleans to the same string also lands here: newFile is then the
        // current file itself, which exists.
        if (newFile.exists()) {
            throw new IOException("The new Skin name is already in use by another Skin");
        }

        // renameTo reports failure only through its boolean result. The message names both
        // absolute paths.
        if (!currentFile.renameTo(newFile)) {
            throw new IOException("Failed to rename Skin (From " + currentFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + ")");
        }

        // Updated last, so the field never disagrees with the file name after a failed rename.
        this.name = name;
    }

    public ArrayList<Part> getParts() {
        // Re-parses when the cache is missing or does not hold exactly twelve entries. Because
        // fullSkin never changes, a valid cache is reused as is, and any edits made to those Part
        // objects carry into previews and exports.
        if ((this.parts == null) || (this.parts.size() < 12) || (this.parts.size() > 12)) {
            parseParts();
        }

        return this.parts;
    }

    /**
     * Flat 16x32 front view. The head sits at x 4 to 11, the body below it, arms 4 wide on each
     * side (0 to 3 and 12 to 15), and legs at x 4 and 8 from row 20. Rows total 8 + 12 + 12 = 32.
     */
    public Bitmap getFullFront(boolean withOverlay) {
        Bitmap bitmap = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(getHead1().getFront(), 4f, 0f, null);
        canvas.drawBitmap(getBody1().getFront(), 4f, 8f, null);
        canvas.drawBitmap(getRightArm1().getFront(), 0f, 8f, null);
        canvas.drawBitmap(getLeftArm1().getFront(), 12f, 8f, null);
        canvas.drawBitmap(getRightLeg1().getFront(), 4f, 20f, null);
        canvas.drawBitmap(getLeftLeg1().getFront(), 8f, 20f, null);

        // Overlay faces are drawn after the base, at identical offsets. With a null Paint,
        // transparent overlay pixels let the base show through.
        if (withOverlay) {
            canvas.drawBitmap(getHead2().getFront(), 4f, 0f, null);
            canvas.drawBitmap(getBody2().getFront(), 4f, 8f, null);
            canvas.drawBitmap(getRightArm2().getFront(), 0f, 8f, null);
            canvas.drawBitmap(getLeftArm2().getFront(), 12f, 8f, null);
            canvas.drawBitmap(getRightLeg2().getFront(), 4f, 20f, null);
            canvas.drawBitmap(getLeftLeg2().getFront(), 8f, 20f, null);
        }


        return bitmap;
    }

    /**
     * Same 16x32 frame seen from behind, so sides trade places: the right arm goes to x 12 and the
     * left arm to x 0; the right leg to x 8 and the left leg to x 4.
     */
    public Bitmap getFullBack(boolean withOverlay) {
        Bitmap bitmap = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(getHead1().getBack(), 4f, 0f, null);
        canvas.drawBitmap(getBody1().getBack(), 4f, 8f, null);
        canvas.drawBitmap(getRightArm1().getBack(), 12f, 8f, null);
        canvas.drawBitmap(getLeftArm1().getBack(), 0f, 8f, null);
        canvas.drawBitmap(getRightLeg1().getBack(), 8f, 20f, null);
        canvas.drawBitmap(getLeftLeg1().getBack(), 4f, 20f, null);

        if (withOverlay) {
            canvas.drawBitmap(getHead2().getBack(), 4f, 0f, null);
            canvas.drawBitmap(getBody2().getBack(), 4f, 8f, null);
            canvas.drawBitmap(getRightArm2().getBack(), 12f, 8f, null);
            canvas.drawBitmap(getLeftArm2().getBack(), 0f, 8f, null);
            canvas.drawBitmap(getRightLeg2().getBack(), 8f, 20f, null);
            canvas.drawBitmap(getLeftLeg2().getBack(), 4f, 20f, null);
        }

        return bitmap;
    }

    /**
     * 8x32 profile from the right. The 8-wide head side fills the top; the 4-wide arm and leg
     * sides are centred at x 2 to 5. The body side is not drawn.
     */
    public Bitmap getFullRight(boolean withOverlay) {
        Bitmap bitmap = Bitmap.createBitmap(8, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(getHead1().getRight(), 0f, 0f, null);
        // The arm covers rows 8 to 19 and the leg rows 20 to 31, stacking directly under the 8-row
        // head.
        canvas.drawBitmap(getRightArm1().getRight(), 2f, 8f, null);
        canvas.drawBitmap(getRightLeg1().getRight(), 2f, 20f, null);

        if (withOverlay) {
            canvas.drawBitmap(getHead2().getRight(), 0f, 0f, null);
            canvas.drawBitmap(getRightArm2().getRight(), 2f, 8f, null);
            canvas.drawBitmap(getRightLeg2().getRight(), 2f, 20f, null);
        }

        return bitmap;
    }

    /**
     * Mirror of getFullRight, built from the left faces of the head, left arm and left leg at the
     * same offsets.
     */
    public Bitmap getFullLeft(boolean withOverlay) {
        Bitmap bitmap = Bitmap.createBitmap(8, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(getHead1().getLeft(), 0f, 0f, null);
        canvas.drawBitmap(getLeftArm1().getLeft(), 2f, 8f, null);
        canvas.drawBitmap(getLeftLeg1().getLeft(), 2f, 20f, null);

        if (withOverlay) {
            canvas.drawBitmap(getHead2().getLeft(), 0f, 0f, null);
            canvas.drawBitmap(getLeftArm2().getLeft(), 2f, 8f, null);
            canvas.drawBitmap(getLeftLeg2().getLeft(), 2f, 20f, null);
        }

        return bitmap;
    }

    /* Easy access getter */

    public Part getHead1() {
        // Each getter goes through getParts, so the first call on a new instance triggers
        // parseParts.
        return getParts().get(0);
    }

    public Part getHead2() {
        return getParts().get(1);
    }

    public Part getBody1() {
        return getParts().get(2);
    }

    public Part getBody2() {
        return getParts().get(3);
    }

    public Part getRightLeg1() {
        return getParts().get(4);
    }

    public Part getRightLeg2() {
        return getParts().get(5);
    }

    public Part getLeftLeg1() {
        return getParts().get(6);
    }

    public Part getLeftLeg2() {
        return getParts().get(7);
    }

    public Part getRightArm1() {
        return getParts().get(8);
    }

    public Part getRightArm2() {
        return getParts().get(9);
    }

    public Part getLeftArm1() {
        return getParts().get(10);
    }

    public Part getLeftArm2() {
        return getParts().get(11);
    }

    /**
     * Always writes the 64x64 layout to the path that setName later looks for. It returns that
     * file so callers can use the path.
     */
    public File save() throws IOException {
        File target = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(name) + ".png");
        this.export(target, true);
        return target;
    }

    /**
     * Redraws the parts into a fresh skin image and writes it with Helper.saveBitmap. A target
     * with no parent directory makes getParentFile return null, hence the declared
     * NullPointerException.
     */
    public void export(File target, boolean newFormat) throws IOException, NullPointerException {
        LogUtils.log(CreateSkin.class, "Exporting " + name + " to " + target.getAbsolutePath());

        // mkdirs returns false both on failure and when the directory already exists. The
        // isDirectory check lets the existing-directory case through.
        if (!target.getParentFile().mkdirs() && (!target.getParentFile().isDirectory())) {
            throw new IOException("Failed to create directory (" + target.getParentFile() + ") Is the storage mounted and not plugged into a computer?");
        }

        Bitmap parsedSkin;

        // The 64x64 layout places all twelve parts at the exact offsets parseParts cut them from,
        // so exporting an unedited skin reproduces fullSkin's part areas.
        if (newFormat) {
            parsedSkin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(parsedSkin);
            canvas.drawBitmap(getHead1().getTop(), 8f, 0f, null);
            canvas.drawBitmap(getHead1().getBottom(), 16f, 0f, null);
            canvas.drawBitmap(getHead1().getFront(), 8f, 8f, null);
            canvas.drawBitmap(getHead1().getBack(), 24f, 8f, null);
            canvas.drawBitmap(getHead1().getRight(), 0f, 8f, null);
            canvas.drawBitmap(getHead1().getLeft(), 16f, 8f, null);
                    /* HEAD (PART 2) */
            canvas.drawBitmap(getHead2().getTop(), 40f, 0f, null);
            canvas.drawBitmap(getHead2().getBottom(), 48f, 0f, null);
            canvas.drawBitmap(getHead2().getFront(), 40f, 8f, null);
            canvas.drawBitmap(getHead2().getBack(), 56f, 8f, null);
            canvas.drawBitmap(getHead2().getRight(), 32f, 8f, null);
            canvas.drawBitmap(getHead2().getLeft(), 48f, 8f, null);
                    /* BODY (PART 1) */
            canvas.drawBitmap(getBody1().getTop(), 20f, 16f, null);
            canvas.drawBitmap(getBody1().getBottom(), 28f, 16f, null);
            canvas.drawBitmap(getBody1().getFront(), 20f, 20f, null);
            canvas.drawBitmap(getBody1().getBack(), 32f, 20f, null);
            canvas.drawBitmap(getBody1().getRight(), 16f, 20f, null);
            canvas.drawBitmap(getBody1().getLeft(), 28f, 20f, null);
                    /* BODY (PART 2) */
            canvas.drawBitmap(getBody2().getTop(), 20f, 32f, null);
            canvas.drawBitmap(getBody2().getBottom(), 28f, 32f, null);
            canvas.drawBitmap(getBody2().getFront(), 20f, 36f, null);
            canvas.drawBitmap(getBody2().getBack(), 32f, 36f, null);
            canvas.drawBitmap(getBody2().getRight(), 16f, 36f, null);
            canvas.drawBitmap(getBody2().getLeft(), 28f, 36f, null);
                    /* RIGHT LEG (PART 1) */
            canvas.drawBitmap(getRightLeg1().getTop(), 4f, 16f, null);
            canvas.drawBitmap(getRightLeg1().getBottom(), 8f, 16f, null);
            canvas.drawBitmap(getRightLeg1().getFront(), 4f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getBack(), 12f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getRight(), 0f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getLeft(), 8f, 20f, null);
                    /* RIGHT LEG (PART 2) */
            canvas.drawBitmap(getRightLeg2().getTop(), 4f, 32f, null);
            canvas.drawBitmap(getRightLeg2().getBottom(), 8f, 32f, null);
            canvas.drawBitmap(getRightLeg2().getFront(), 4f, 36f, null);
            canvas.drawBitmap(getRightLeg2().getBack(), 12f, 36f, null);
            canvas.drawBitmap(getRightLeg2().getRight(), 0f, 36f, null);
            canvas.drawBitmap(getRightLeg2().getLeft(), 8f, 36f, null);
                    /* LEFT LEG (PART 1) */
            canvas.drawBitmap(getLeftLeg1().getTop(), 20f, 48f, null);
            canvas.drawBitmap(getLeftLeg1().getBottom(), 24f, 48f, null);
            canvas.drawBitmap(getLeftLeg1().getFront(), 20f, 52f, null);
            canvas.drawBitmap(getLeftLeg1().getBack(), 28f, 52f, null);
            canvas.drawBitmap(getLeftLeg1().getRight(), 16f, 52f, null);
            canvas.drawBitmap(getLeftLeg1().getLeft(), 24f, 52f, null);
                    /* LEFT LEG (PART 2) */
            canvas.drawBitmap(getLeftLeg2().getTop(), 4f, 48f, null);
            canvas.drawBitmap(getLeftLeg2().getBottom(), 8f, 48f, null);
            canvas.drawBitmap(getLeftLeg2().getFront(), 4f, 52f, null);
            canvas.drawBitmap(getLeftLeg2().getBack(), 12f, 52f, null);
            canvas.drawBitmap(getLeftLeg2().getRight(), 0f, 52f, null);
            canvas.drawBitmap(getLeftLeg2().getLeft(), 8f, 52f, null);
                    /* RIGHT ARM (PART 1) */
            canvas.drawBitmap(getRightArm1().getTop(), 44f, 16f, null);
            canvas.drawBitmap(getRightArm1().getBottom(), 48f, 16f, null);
            canvas.drawBitmap(getRightArm1().getFront(), 44f, 20f, null);
            canvas.drawBitmap(getRightArm1().getBack(), 52f, 20f, null);
            canvas.drawBitmap(getRightArm1().getRight(), 40f, 20f, null);
            canvas.drawBitmap(getRightArm1().getLeft(), 48f, 20f, null);
                    /* RIGHT ARM (PART 2) */
            canvas.drawBitmap(getRightArm2().getTop(), 44f, 32f, null);
            canvas.drawBitmap(getRightArm2().getBottom(), 48f, 32f, null);
            canvas.drawBitmap(getRightArm2().getFront(), 44f, 36f, null);
            canvas.drawBitmap(getRightArm2().getBack(), 52f, 36f, null);
            canvas.drawBitmap(getRightArm2().getRight(), 40f, 36f, null);
            canvas.drawBitmap(getRightArm2().getLeft(), 48f, 36f, null);
                    /* LEFT ARM (PART 1) */
            canvas.drawBitmap(getLeftArm1().getTop(), 36f, 48f, null);
            canvas.drawBitmap(getLeftArm1().getBottom(), 40f, 48f, null);
            canvas.drawBitmap(getLeftArm1().getFront(), 36f, 52f, null);
            canvas.drawBitmap(getLeftArm1().getBack(), 44f, 52f, null);
            canvas.drawBitmap(getLeftArm1().getRight(), 32f, 52f, null);
            canvas.drawBitmap(getLeftArm1().getLeft(), 40f, 52f, null);
                    /* LEFT ARM (PART 2) */
            canvas.drawBitmap(getLeftArm2().getTop(), 52f, 48f, null);
            canvas.drawBitmap(getLeftArm2().getBottom(), 56f, 48f, null);
            canvas.drawBitmap(getLeftArm2().getFront(), 52f, 52f, null);
            canvas.drawBitmap(getLeftArm2().getBack(), 60f, 52f, null);
            canvas.drawBitmap(getLeftArm2().getRight(), 48f, 52f, null);
            canvas.drawBitmap(getLeftArm2().getLeft(), 56f, 52f, null);
        } else {
            // The 64x32 layout has room only for the head with its overlay, the base body, the
            // right leg and the right arm. The body overlay, the left limbs and every limb overlay
            // are left out of the written file.
            parsedSkin = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(parsedSkin);
            canvas.drawBitmap(getHead1().getTop(), 8f, 0f, null);
            canvas.drawBitmap(getHead1().getBottom(), 16f, 0f, null);
            canvas.drawBitmap(getHead1().getFront(), 8f, 8f, null);
            canvas.drawBitmap(getHead1().getBack(), 24f, 8f, null);
            canvas.drawBitmap(getHead1().getRight(), 0f, 8f, null);
            canvas.drawBitmap(getHead1().getLeft(), 16f, 8f, null);
                    /* HEAD (PART 2) */
            canvas.drawBitmap(getHead2().getTop(), 40f, 0f, null);
            canvas.drawBitmap(getHead2().getBottom(), 48f, 0f, null);
            canvas.drawBitmap(getHead2().getFront(), 40f, 8f, null);
            canvas.drawBitmap(getHead2().getBack(), 56f, 8f, null);
            canvas.drawBitmap(getHead2().getRight(), 32f, 8f, null);
            canvas.drawBitmap(getHead2().getLeft(), 48f, 8f, null);
                    /* BODY (PART 1) */
            canvas.drawBitmap(getBody1().getTop(), 20f, 16f, null);
            canvas.drawBitmap(getBody1().getBottom(), 28f, 16f, null);
            canvas.drawBitmap(getBody1().getFront(), 20f, 20f, null);
            canvas.drawBitmap(getBody1().getBack(), 32f, 20f, null);
            canvas.drawBitmap(getBody1().getRight(), 16f, 20f, null);
            canvas.drawBitmap(getBody1().getLeft(), 28f, 20f, null);
                /* RIGHT LEG (PART 1) */
            canvas.drawBitmap(getRightLeg1().getTop(), 4f, 16f, null);
            canvas.drawBitmap(getRightLeg1().getBottom(), 8f, 16f, null);
            canvas.drawBitmap(getRightLeg1().getFront(), 4f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getBack(), 12f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getRight(), 0f, 20f, null);
            canvas.drawBitmap(getRightLeg1().getLeft(), 8f, 20f, null);
                /* RIGHT ARM (PART 1) */
            canvas.drawBitmap(getRightArm1().getTop(), 44f, 16f, null);
            canvas.drawBitmap(getRightArm1().getBottom(), 48f, 16f, null);
            canvas.drawBitmap(getRightArm1().getFront(), 44f, 20f, null);
            canvas.drawBitmap(getRightArm1().getBack(), 52f, 20f, null);
            canvas.drawBitmap(getRightArm1().getRight(), 40f, 20f, null);
            canvas.drawBitmap(getRightArm1().getLeft(), 48f, 20f, null);
        }

        // Both branches converge here, so the directory check above applies to either layout.
        Helper.saveBitmap(parsedSkin, target);
    }

    @Override
    public String toString() {
        // parts prints as null until getParts has been called at least once.
        return "CreateSkin{" +
                "name='" + name + '\'' +
                ", fullSkin=" + fullSkin +
                ", parts=" + parts +
                '}';
    }

    /**
     * Accepts exactly two sizes. A 64x32 image is converted through convertOldToNew, 64x64 is
     * returned as is, and anything else throws with the actual size in the message.
     */
    private Bitmap checkSkinBitmap(Bitmap bitmap) throws InvalidObjectException {
        if (bitmap == null) {
            throw new InvalidObjectException("Skin file can't be opened as a bitmap.");
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Example: a 64x32 input is replaced by a new 64x64 bitmap, while a 128x128 input fails
        // with "Invalid skin file dimensions (128x128)".
        if ((width == 64) && (height == 32)) {
            LogUtils.log(CreateSkin.class, "Skin uses old format (64x32) converting now.");
            bitmap = convertOldToNew(bitmap);
        } else if ((width == 64) && (height == 64)) {
            LogUtils.log(CreateSkin.class, "Valid skin format (64x64).");
        } else {
            throw new InvalidObjectException("Invalid skin file dimensions (" + width + "x" + height + ")");
        }

        return bitmap;
    }
}
