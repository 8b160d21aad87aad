/*
 * Shows the app's preference screen from R.xml.preferences and keeps the hosting UTKActivity in
 * step with it. onCreate fills the language list and wires an image-quality dialog with a number
 * picker. The dialog saves the value and tells the activity to reload its preferences, and onPause
 * repeats that reload for every other change. onResume styles the list and the activity's action
 * bar, and onCreateAnimation calls onResume again when the entry animation ends. The options menu
 * is cleared so no items show over the settings.
 */
package io.utk.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.TintedStatusBarApi;
import io.utk.util.ViewUtils;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Shows list of application settings
 */
public class SettingsFragment extends PreferenceFragment {

    private ListPreference languagePreference;
    /**
     * Cached in onCreate and used in later callbacks. The host activity must be a UTKActivity or
     * the cast fails.
     */
    UTKActivity utkActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        utkActivity = (UTKActivity) getActivity();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Language List
        languagePreference = (ListPreference) findPreference("override_language");
        initLanguageList();

        // Image Quality
        findPreference("image_quality").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // NumberPicker needs API 11. Returning false leaves the click unhandled, so
                // nothing is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    /* Don't run if sdk version is < 11. We're showing a NumberPicker. */
                    return false;
                }

                /** Here we show a dialog with a number picker **/
                final NumberPicker picker = new NumberPicker(getActivity());
                picker.setMinValue(1);
                picker.setMaxValue(6);
                // Starts at the saved value, or at 1 when none is saved.
                picker.setValue(PreferenceUtils.getSavedInt(getActivity(), "image_quality", 1));
                CustomDialog dialog = new CustomDialog.Builder(getActivity())
                        .setTitle("Image Quality")
                        .setContent("1 - Best | 6 - Worst")
                        .setPositiveText("Done")
                        .setPositiveColor(Constants.COLOR_MAIN)
                        .setNegativeText("Cancel")
                        .build();
                dialog.setCustomView(picker).setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        // The picker keeps the value within the 1 to 6 range set above.
                        int newQuality = picker.getValue();
                        LogUtils.log(SettingsFragment.class, "New ImageQuality: " + newQuality);
                        PreferenceUtils.save(getActivity(), "image_quality", newQuality);
                        // Applies the new quality to the activity at once instead of waiting for
                        // onPause.
                        utkActivity.initPreferences(false);
                    }

                    @Override
                    public void onCancelClick(CustomDialog dialog) {
                    }
                });

                dialog.show();
                return true;
            }
        });

        findPreference("check_update_manual").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Consumes the click and does nothing else.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume is also called from the animation listener, which may run after the fragment
        // has been removed, so the styling runs only while the fragment is still attached.
        if (isAdded() && !isDetached() && !isRemoving()) {
            getListView().setCacheColorHint(0);
            getListView().setBackgroundColor(getResources().getColor(R.color.layout_background));
            utkActivity.setActionBarTitle("Settings", null);
            utkActivity.setActionBarIcon(MaterialMenuDrawable.IconState.ARROW);
            utkActivity.getDummyActionBar().setBackgroundColor(Constants.COLOR_MAIN);
            ViewUtils.expand(utkActivity.getDummyActionBar());
            TintedStatusBarApi.setColor(Constants.COLOR_MAIN, utkActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reloads preferences on leaving, so changes made through the plain preference widgets
        // reach the activity.
        utkActivity.initPreferences(false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass gives no animation but a resource was requested, it is loaded here
        // so the end listener can still be attached.
        if (anim == null && nextAnim != 0)
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Applies the list, action bar and status bar styling again once the
                    // transition has finished.
                    SettingsFragment.this.onResume();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return anim;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing before the superclass call removes every item added by the activity or by other
        // fragments.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    private void initLanguageList() {
        // Entries are the names shown and entry values are the codes stored, matched by index. The
        // two arrays must therefore be in the same order and of the same length.
        languagePreference.setEntries(getResources().getStringArray(R.array.available_languages));
        languagePreference.setEntryValues(getResources().getStringArray(R.array.available_languages_codes));
    }
}
