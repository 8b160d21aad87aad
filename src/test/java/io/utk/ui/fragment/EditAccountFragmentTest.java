/*
 * Tests the account edit screen reached from the user's own profile: bio, email and password edits
 * with their local checks and server errors, and an avatar picked by another app, cropped and
 * uploaded. The edit helper opens the profile and Edit, then waits for the form to fill. Each
 * successful save returns to the profile, so tests call edit again before the next field. Results
 * are confirmed on screen or by reading the account back through the API.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EditAccountFragmentTest extends AppTestCase {

    /** Opens the own profile, its Edit screen, and waits for the account's details. */
    static UTKActivity edit(JSONObject me) throws Exception {
        final UTKActivity activity = startMain();
        // UserAccountFragmentTest.open shows the profile for this uid, and its Edit button leads
        // to EditAccountFragment.
        UserAccountFragmentTest.open(activity, me.getLong("uid"));
        activity.findViewById(R.id.layout_account_btn_edit).performClick();
        // The name button reads Change Name until the account details arrive, so any other text
        // means the form holds the loaded account.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity) instanceof EditAccountFragment && top(activity).getView() != null
                        && !((Button) activity.findViewById(R.id.layout_account_edit_name)).getText().toString().equals("Change Name");
            }
        });
        return activity;
    }

    /**
     * Sets text on a FloatLabeledEditText found in the current window, which is how the password
     * dialog's three fields are filled.
     */
    static void field(int id, String text) {
        ((FloatLabeledEditText) window().findViewById(id)).setText(text);
    }

    /**
     * A successful save leaves the Edit screen for the profile, so this waits for
     * UserAccountFragment on top.
     */
    static void waitForProfile(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return top(activity) instanceof UserAccountFragment; }
        });
    }

    @Test
    public void theBioEmailAndPasswordAreCheckedAndSaved() throws Exception {
        JSONObject me = account("eaf_me", "eaf-password");
        UTKActivity activity = edit(me);
        activity.findViewById(R.id.layout_account_edit_bio).performClick();
        // "abc" has 3 characters, one short of the 4 to 1000 range, so the toast rejects it.
        type("abc");
        press("Save");
        assertEquals("Length must be between 4 and 1000 characters", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_account_edit_bio).performClick();
        type("I build [b]castles[/b]");
        press("Save");
        waitForToast("Updated your bio");
        waitForProfile(activity);
        UserAccountFragmentTest.shown(activity);
        // The bio is saved with [b] markup, but the profile shows only the words, so the tags are
        // rendered rather than printed.
        assertEquals("I build castles", UserAccountFragmentTest.text(activity, R.id.layout_account_bio));

        // The save went back to the profile, so Edit is opened again for the email.
        activity = edit(me);
        activity.findViewById(R.id.layout_account_edit_email).performClick();
        type("not-an-email");
        press("Save");
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_account_edit_email).performClick();
        type("eaf_new@mail.example");
        press("Save");
        waitForToast("Updated your email");

        activity = edit(me);
        activity.findViewById(R.id.layout_account_edit_password).performClick();
        field(R.id.layout_account_edit_password_old, "eaf-password");
        field(R.id.layout_account_edit_password_new, "eaf-password-2");
        // New and repeated passwords differ, so the form refuses before anything is sent.
        field(R.id.layout_account_edit_password_repeat, "eaf-password-3");
        press("Save");
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_account_edit_password).performClick();
        // A wrong old password passes the local checks, but the server refuses it with 403, which
        // appears in an alert.
        field(R.id.layout_account_edit_password_old, "wrong-password");
        field(R.id.layout_account_edit_password_new, "eaf-password-2");
        field(R.id.layout_account_edit_password_repeat, "eaf-password-2");
        press("Save");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return alert().contains("Error Code: 403"); }
        });
        activity.findViewById(R.id.layout_account_edit_password).performClick();
        field(R.id.layout_account_edit_password_old, "eaf-password");
        field(R.id.layout_account_edit_password_new, "eaf-password-2");
        field(R.id.layout_account_edit_password_repeat, "eaf-password-2");
        press("Save");
        waitForToast("Updated your password");
        // Reads the account back with uid and token to confirm the new email, then logs in with
        // the new password; success 1 shows the change took effect.
        JSONObject info = call("http://api.portal.example/user/" + me.getLong("uid") + "/info", "me", me.getLong("uid"), "token", me.getString("token"))
                .getJSONArray("user").getJSONObject(0);
        assertEquals("eaf_new@mail.example", info.getString("email"));
        assertEquals(1, call("http://api.portal.example/nocache/user/login", "name", "eaf_me", "password", "eaf-password-2").getInt("success"));
    }

    @Test
    public void theAvatarIsPickedByAnotherAppCroppedAndUploaded() throws Exception {
        UTKActivity activity = edit(account("eaf_face", "eaf-password"));
        activity.findViewById(R.id.layout_account_edit_avatar).performClick();
        // The avatar button starts a picker by the luminous.ACTION_PICK action and expects a
        // result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("luminous.ACTION_PICK", pick.intent.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        // The picked image is 300 by 200, not square, and is returned by its path in the
        // single_path extra.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", picked.getPath()));
        idle();

        // The cropper (another activity) answers with the square it wrote.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The pick is handed to CropImageActivity under Crop.REQUEST_CROP, and its EXTRA_OUTPUT
        // tells where the square goes.
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // After the crop result the avatar is uploaded, the toast reads Updated. and the screen
        // returns to the profile.
        waitForToast("Updated.");
        waitForProfile(activity);
    }
}
