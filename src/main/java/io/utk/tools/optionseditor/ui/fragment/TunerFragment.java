/*
 * Offers shortcut controls over the options file: a night-vision switch tied to gfx_gamma, a
 * slim-arms switch tied to game_lastcustomskinnew, a reset button that deletes the file, and a
 * button that opens the colour changer. load() sets the switches from the host's shared option
 * list. Toggling a switch writes the matching key through OptionUtils. After a write or click, the
 * host rereads the file and refreshes both tabs. load() and both listeners do nothing until the
 * host holds a non-empty list.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import io.utk.creator.texturepack.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.IOException;

public class TunerFragment extends Fragment
                           implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static TunerFragment newInstance (UTKActivity utkActivity, OptionsEditorTabs optionsEditor) {
        TunerFragment fragment = new TunerFragment();
        fragment.utkActivity = utkActivity;
        fragment.optionsEditor = optionsEditor;
        return fragment;
    }

    private UTKActivity utkActivity;
    private OptionsEditorTabs optionsEditor;

    private Button
        btnReset,
        btnColorChanger;
    private SwitchCompat
        switchNightVision,
        switchSkinnyArms;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_mcpe_options_editor, container, false);
        btnReset = (Button) rootView.findViewById(R.id.layout_mcpe_settings_editor_reset);
        btnColorChanger = (Button) rootView.findViewById(R.id.layout_mcpe_settings_editor_color_changer);
        switchNightVision = (SwitchCompat) rootView.findViewById(R.id.layout_mcpe_settings_editor_night_vision);
        switchSkinnyArms = (SwitchCompat) rootView.findViewById(R.id.layout_mcpe_settings_editor_skinny_arms);
        // The switches also get this click listener, but their clicks fall to the default case in
        // onClick; onCheckedChanged writes their values.
        ViewUtils.ripple(btnReset).setOnClickListener(this);
        ViewUtils.ripple(btnColorChanger).setOnClickListener(this);
        ViewUtils.ripple(switchNightVision).setOnClickListener(this);
        ViewUtils.ripple(switchSkinnyArms).setOnClickListener(this);
        switchNightVision.setOnCheckedChangeListener(this);
        switchSkinnyArms.setOnCheckedChangeListener(this);
        return rootView;
    }

    @Override
    public void onResume () {
        super.onResume();
        load();
    }

    public void load () {
        if (isAdded() && optionsEditor != null && optionsEditor.options != null && !optionsEditor.options.isEmpty()) {
            Option gammaOption = OptionUtils.getOption(optionsEditor.options, "gfx_gamma");
            if (gammaOption != null && !TextUtils.isEmpty(gammaOption.getValue())) {
                try {
                    double dValue = Double.parseDouble(gammaOption.getValue());
                    // Night vision counts as on from 500 up: "500" or "800.0" turn it on, while
                    // "1" or "0.5" leave it off. setChecked fires onCheckedChanged only when the
                    // state changes, and that callback writes 500 or 1 and reloads once more.
                    switchNightVision.setChecked(dValue >= 500 ? true : false);
                } catch (NumberFormatException nfex) {
                    Helper.showErrorAlert(getActivity(), "Invalid gamma value (" + gammaOption.getValue() + ")", nfex, true);
                }
            }
            Option skinOption = OptionUtils.getOption(optionsEditor.options, "game_lastcustomskinnew");
            if (skinOption != null) {
                String skinType = skinOption.getValue();
                // A missing value becomes empty text, so equals never runs on null. Only the exact
                // text Standard_CustomSlim turns the switch on.
                if (TextUtils.isEmpty(skinType)) skinType = "";
                boolean checked = skinType.equals("Standard_CustomSlim");
                switchSkinnyArms.setChecked(checked);
            }
        }
    }

    @Override
    public void onClick (View v) {
        if (isAdded() && optionsEditor != null && optionsEditor.options != null && !optionsEditor.options.isEmpty()) {
            switch (v.getId()) {
                case R.id.layout_mcpe_settings_editor_reset:
                    // When the file does not exist, deletion is skipped and success is still
                    // reported. A failed delete shows an alert and returns before the reload.
                    if (Option.MCPE_OPTIONS.exists() && !Option.MCPE_OPTIONS.delete()) {
                        Helper.showErrorAlert(getActivity(), "Failed to delete options file (" + Option.MCPE_OPTIONS.getAbsolutePath() + ")", null, true);
                        return;
                    }
                    Toast.makeText(getActivity(), "Options deleted", Toast.LENGTH_SHORT).show();
                    // The game is opened only when AppUtils finds Minecraft installed.
                    if (AppUtils.isMinecraftInstalled(getActivity())) {
                        Toast.makeText(getActivity(), "Go to the Minecraft settings to get the default options back", Toast.LENGTH_LONG).show();
                        AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                    }
                    break;
                case R.id.layout_mcpe_settings_editor_color_changer:
                    utkActivity.switchFragments(new ColorChangerFragment());
                    break;
                default:
                    break;
            }
            // Runs for every click that reaches this point, including the switch clicks handled in
            // onCheckedChanged.
            optionsEditor.load();
        }
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        // If options is not loaded yet, the switch still flips on screen but nothing is written.
        if (isAdded() && optionsEditor != null && optionsEditor.options != null && !optionsEditor.options.isEmpty()) {
            if (buttonView.getId() == switchNightVision.getId()) {
                // On writes 500 and off writes 1, which load() reads back as on and off across its
                // 500 threshold.
                int iValue = isChecked ? 500 : 1;
                String sValue = Integer.toString(iValue);
                try {
                    OptionUtils.setOption("gfx_gamma", sValue);
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save option.", ioex, true);
                }
            } else if (buttonView.getId() == switchSkinnyArms.getId()) {
                // Off stores Standard_Custom and on stores Standard_CustomSlim, the exact value
                // load() checks for.
                String value = "Standard_Custom";
                if (isChecked) {
                    value = "Standard_CustomSlim";
                }
                try {
                    OptionUtils.setOption("game_lastcustomskinnew", value);
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save option.", ioex, true);
                }
            }
            // The reload runs even after a failed write, so load() resets the switch from the
            // file's contents.
            optionsEditor.load();
        }
    }
}
