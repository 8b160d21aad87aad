package io.utk.ui.fragment;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import io.utk.AppTestCase;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;

public class SettingsFragmentTest extends AppTestCase {

    @Test
    public void imageQualityAndLanguageApplyToTheApp() {
        UTKActivity activity = startMain();
        SettingsFragment settings = new SettingsFragment();
        activity.switchFragments(settings);
        idle();
        assertEquals(1, activity.imageQuality);

        settings.getPreferenceScreen().findPreference("image_quality").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("image_quality"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(3);
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(3, activity.imageQuality);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("override_language", "de").commit();
        activity.onBackPressed();
        idle();
        assertEquals(new Locale("de"), activity.getResources().getConfiguration().locale);
    }

}
