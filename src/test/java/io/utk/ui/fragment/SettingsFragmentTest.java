/*
 * Checks that the settings fragment's image quality picker and language override change the
 * running activity. It also checks that a higher quality value makes the drawer request a narrower
 * avatar picture. The width test finds the avatar URL in Picasso's request log and downloads it
 * with ImageIO to measure it.
 */
package io.utk.ui.fragment;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import io.utk.AppTestCase;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;

public class SettingsFragmentTest extends AppTestCase {

    @Test
    public void imageQualityAndLanguageApplyToTheApp() {
        UTKActivity activity = startMain();
        SettingsFragment settings = new SettingsFragment();
        activity.switchFragments(settings);
        idle();
        // The default image quality is 1.
        assertEquals(1, activity.imageQuality);

        // The preference's click listener is called directly to open the number picker dialog,
        // rather than going through the preference list.
        settings.getPreferenceScreen().findPreference("image_quality").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("image_quality"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(3);
        // button1 is the dialog's positive button, and the chosen value reaches the activity at
        // once.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(3, activity.imageQuality);

        // The language is written straight to preferences and takes effect when back leaves the
        // settings screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("override_language", "de").commit();
        activity.onBackPressed();
        idle();
        assertEquals(new Locale("de"), activity.getResources().getConfiguration().locale);
    }

    @Test
    public void aHigherImageQualityLoadsANarrowerPicture() throws Exception {
        signIn("player", "player-password");
        // The assertions show the width as screen width divided by quality: 320 / 1 = 320 and 320
        // / 4 = 80.
        assertEquals(320, avatarWidth(1)); // the screen is 320 px wide
        assertEquals(80, avatarWidth(4));
    }

    /** The width of the avatar picture the opened drawer asks the stand-in for, with that image quality. */
    private static int avatarWidth(int quality) throws Exception {
        // The quality is saved before startMain so the new activity reads it.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "image_quality", quality);
        Picasso.with(RuntimeEnvironment.getApplication()).setLoggingEnabled(true); // logs each request's url
        // Clearing the log ensures the match comes from this activity's request, not from an
        // earlier one.
        ShadowLog.clear();
        startMain().drawerLayout.openDrawer(Gravity.START);
        // Captures the first run of non-space characters after "Request{" that contains /avatar.
        // The matcher is reset for each log message.
        final Matcher url = Pattern.compile("Request\\{(\\S+/avatar\\S*)").matcher("");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Picasso")) if (url.reset(item.msg).find()) return true;
                return false;
            }
        });
        // After waitUntil returns, the matcher still holds its successful find, so group(1) is the
        // requested URL.
        return ImageIO.read(new URL(url.group(1))).getWidth();
    }
}
