/*
 * Lets the user insert two-character color codes (a section sign followed by a code character)
 * into an editable text, shows the result as colored HTML in the title view, and writes the raw
 * coded text to a target picked by a numeric change mode. The username button sets mode 19 and
 * loads the stored "mp_username" option. Mode 20 goes through a map picker that reads a map's
 * level.dat and later rewrites its level name. Every edit to the text field, including text this
 * class sets itself, goes through CustomTextWatcher. The watcher refreshes the preview, stores the
 * raw string and saves it at once.
 */
package io.utk.tools.colorchanger.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.utk.Constants;
import io.utk.content.MapUtil;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.util.nbt.Level;
import io.utk.util.nbt.LevelDatUtils;
import io.utk.widget.KenBurnsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorChangerFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * Sixteen palette buttons. Each button's tag is a String whose first character is looked up in
     * getColorCodes.
     */
    private Button[] colorButtons;
    private TextView tvTitle;
    private EditText etText;
    private FrameLayout layoutSelection;
    private Button btnUsername, btnMapName;

    /**
     * Latest field text with its section-sign codes still in place. The watcher sets it before
     * every save, and saveColorizedString persists it.
     */
    private String rawColorizedString;
    /**
     * Last palette entry picked. It starts as the '0' entry and is only replaced when a tag's
     * character matches a known code.
     */
    private Pair<Integer, Character> currentColor = new Pair<>(0, '0');
    /**
     * Selects the save target: 19 is the username and 20 is the map name. It starts at 0, which
     * both letsDoSomeColorMagic and saveColorizedString treat as no mode.
     */
    private int currentChangeMode;
    /**
     * Map folder and its parsed level.dat. Both are set together only after a successful read in
     * the picker, and the map-mode save requires both.
     */
    private File currentMap;
    private Level currentMapLevel;

    /**
     * Builds a new list on every call, so callers can modify it freely. It holds 36 pairs of
     * (integer color value, code character), covering '0' to '9', 'a' to 'f' and then 'g' to 'z'.
     */
    public static ArrayList<Pair<Integer, Character>> getColorCodes() {
        ArrayList<Pair<Integer, Character>> colorCodes = new ArrayList<>();
        colorCodes.add(new Pair<>(0, '0'));
        colorCodes.add(new Pair<>(170, '1'));
        colorCodes.add(new Pair<>(43520, '2'));
        colorCodes.add(new Pair<>(43690, '3'));
        colorCodes.add(new Pair<>(11141120, '4'));
        colorCodes.add(new Pair<>(11141290, '5'));
        colorCodes.add(new Pair<>(16755200, '6'));
        colorCodes.add(new Pair<>(11184810, '7'));
        colorCodes.add(new Pair<>(5592405, '8'));
        colorCodes.add(new Pair<>(5592575, '9'));
        colorCodes.add(new Pair<>(5635925, 'a'));
        colorCodes.add(new Pair<>(5636095, 'b'));
        colorCodes.add(new Pair<>(16733525, 'c'));
        colorCodes.add(new Pair<>(16733695, 'd'));
        colorCodes.add(new Pair<>(16777045, 'e'));
        colorCodes.add(new Pair<>(16777215, 'f'));
        // The twenty entries 'g' to 'z' all carry the value 0, so toHtml still turns those codes
        // into a font tag with color "0".
        colorCodes.add(new Pair<>(0, 'g'));
        colorCodes.add(new Pair<>(0, 'h'));
        colorCodes.add(new Pair<>(0, 'i'));
        colorCodes.add(new Pair<>(0, 'j'));
        colorCodes.add(new Pair<>(0, 'k'));
        colorCodes.add(new Pair<>(0, 'l'));
        colorCodes.add(new Pair<>(0, 'm'));
        colorCodes.add(new Pair<>(0, 'n'));
        colorCodes.add(new Pair<>(0, 'o'));
        colorCodes.add(new Pair<>(0, 'p'));
        colorCodes.add(new Pair<>(0, 'q'));
        colorCodes.add(new Pair<>(0, 'r'));
        colorCodes.add(new Pair<>(0, 's'));
        colorCodes.add(new Pair<>(0, 't'));
        colorCodes.add(new Pair<>(0, 'u'));
        colorCodes.add(new Pair<>(0, 'v'));
        colorCodes.add(new Pair<>(0, 'w'));
        colorCodes.add(new Pair<>(0, 'x'));
        colorCodes.add(new Pair<>(0, 'y'));
        colorCodes.add(new Pair<>(0, 'z'));
        return colorCodes;
    }

    /**
     * Replaces each two-character code with a closing tag followed by an opening font tag carrying
     * the entry's integer value. For example, "§cHi" becomes "</font><font color=\"16733525\">Hi".
     * Because each code is a distinct two-character sequence, the replacements in list order
     * cannot overlap.
     */
    public static CharSequence toHtml(String s) {
        for (Pair<Integer, Character> colorCode : getColorCodes()) {
            s = s.replace("§" + String.valueOf(colorCode.second),"</font><font color=\"" + String.valueOf(colorCode.first) + "\">");
        }
        LogUtils.log(ColorChangerFragment.class, "Raw html: " + s);
        // The leading "<font>" pairs with the first inserted "</font>", and the trailing "</font>"
        // closes the last opened tag, so text with no codes is just wrapped once.
        return Html.fromHtml("<font>" + s + "</font>");
    }

    @Override
    public int actionBarColor() {
        return Constants.COLOR_SERVERS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Color Changer";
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
        View rootView = inflater.inflate(R.layout.layout_color_changer, container, false);

        // The array size matches the sixteen button ids below. handleColorButtonClick scans this
        // array to confirm that a clicked button belongs to the palette.
        this.colorButtons = new Button[16];
        colorButtons[0] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_1);
        colorButtons[1] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_2);
        colorButtons[2] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_3);
        colorButtons[3] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_4);
        colorButtons[4] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_5);
        colorButtons[5] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_6);
        colorButtons[6] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_7);
        colorButtons[7] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_8);
        colorButtons[8] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_9);
        colorButtons[9] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_10);
        colorButtons[10] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_11);
        colorButtons[11] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_12);
        colorButtons[12] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_13);
        colorButtons[13] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_14);
        colorButtons[14] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_15);
        colorButtons[15] = (Button) rootView.findViewById(R.id.layout_color_changer_btn_color_16);

        tvTitle = (TextView) rootView.findViewById(R.id.layout_color_changer_tv_title);
        etText = (EditText) rootView.findViewById(R.id.layout_color_changer_et_text);
        layoutSelection = (FrameLayout) rootView.findViewById(R.id.layout_color_changer_selection);

        btnUsername = (Button) rootView.findViewById(R.id.layout_color_changer_btn_username);
        btnMapName = (Button) rootView.findViewById(R.id.layout_color_changer_btn_map_name);

        // Every palette button and both mode buttons send their clicks to this fragment's onClick.
        for (Button button : colorButtons) {
            ViewUtils.ripple(button).setOnClickListener(this);
        }
        ViewUtils.ripple(btnUsername).setOnClickListener(this);
        ViewUtils.ripple(btnMapName).setOnClickListener(this);

        // Setup for DEFAULT MODE
        tvTitle.setText("");
        // The title doubles as the preview, and tapping it only shows a hint.
        tvTitle.setOnClickListener(this);

        // The watcher also fires for the setText calls made in letsDoSomeColorMagic, the map
        // picker and handleColorButtonClick, so each of those triggers a save.
        etText.addTextChangedListener(new CustomTextWatcher(etText));

        // Set up the background
        KenBurnsView kenBurnsBackground = (KenBurnsView) rootView.findViewById(R.id.bg_kenburns);
        kenBurnsBackground.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_2, R.drawable.bg_blur_3);

        return rootView;
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);

        // The title and the two mode buttons are matched by id. Any other clicked view is only
        // treated as a palette click if it is a Button, and handleColorButtonClick then checks
        // that it belongs to the palette.
        switch (clickedView.getId()) {

            case R.id.layout_color_changer_tv_title:
                Toast.makeText(getActivity(), "Pick one of the colors above", Toast.LENGTH_LONG).show();
                break;

            case R.id.layout_color_changer_btn_username:
                // Username mode
                currentChangeMode = 19;
                // The mode must be set before this call, because the method branches on it.
                letsDoSomeColorMagic();
                break;

            case R.id.layout_color_changer_btn_map_name:
                Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();
                break;

            default:
                // The cast to Button only happens after this type check.
                if (clickedView instanceof Button) {
                    handleColorButtonClick((Button) clickedView);
                }
                break;
        }
    }

    /**
     * Hides the mode selection and loads the current value for the active mode into the text
     * field. An unknown mode makes the selection visible again so the user can pick one.
     */
    private void letsDoSomeColorMagic() {
        layoutSelection.setVisibility(View.GONE);
        switch (currentChangeMode) {

            // Username mode
            case 19:
                try {
                    String username = OptionUtils.getOption("mp_username").getValue();
                    LogUtils.log(ColorChangerFragment.class, "Looks like the username is " + username);
                    // This setText runs the watcher, which immediately writes the loaded username
                    // back through saveColorizedString.
                    etText.setText(username);
                } catch (Exception e) {
                    Helper.showErrorAlert(getActivity(), "Failed to read Minecraft PE username, make sure to have started Minecraft PE at least once.", e, true);
                }
                break;

            // Map name mode
            case 20:
                // In this mode, text is loaded asynchronously once the user picks a map in the
                // dialog.
                showMapPicker();
                break;

            default:
                layoutSelection.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), "u wot m8?", Toast.LENGTH_SHORT).show();
        }
    }

    private void showMapPicker() {
        // The result is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and the remove call below would throw UnsupportedOperationException.
        final List<File> mapFiles = new ArrayList<>(Arrays.asList(MapUtil.MAP_DIRECTORY.listFiles()));
        final ArrayList<String> mapNames = new ArrayList<>();
        // Iterate over a copy so unusable maps can be dropped, keeping indices aligned with mapNames
        for (File mapFile : new ArrayList<>(mapFiles)) {
            File levelDat = new File(mapFile, "level.dat");
            try {
                // A map is kept only when its level.dat parses and has a non-empty name. A map
                // with an empty name or a failed read falls through to the removal below.
                Level level = LevelDatUtils.read(levelDat);
                if (!TextUtils.isEmpty(level.getLevelName())) {
                    mapNames.add(level.getLevelName());
                    continue;
                }
                LogUtils.log(ColorChangerFragment.class, "Map name is empty?? " + levelDat.getAbsolutePath());
            } catch (IOException ioex) {
                LogUtils.log(ColorChangerFragment.class, "Failed to read map name form " + levelDat.getAbsolutePath(), ioex);
            }
            mapFiles.remove(mapFile);
        }
        // The dialog cannot be dismissed, so it closes only when the user picks an entry.
        new AlertDialog.Builder(getActivity())
                .setTitle("Pick a map")
                .setCancelable(false)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mapNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Because unusable maps were removed, position which in mapNames is the
                        // same position in mapFiles.
                        File pickedMap = mapFiles.get(which);
                        LogUtils.log(ColorChangerFragment.class, "Picked map " + pickedMap.getAbsolutePath() + " with position " + which);
                        try {
                            // The level is read again rather than reusing the parse from the list.
                            // currentMap is assigned only after this read succeeds, which keeps
                            // the two fields consistent.
                            currentMapLevel = LevelDatUtils.read(new File(pickedMap, "level.dat"));
                            currentMap = pickedMap;
                            // Setting the name runs the watcher, which saves it straight back to
                            // this level.dat.
                            etText.setText(currentMapLevel.getLevelName());
                        } catch (IOException ioex) {
                            Helper.showErrorAlert(getActivity(), "Failed to read level.dat (" + new File(pickedMap, "level.dat").getAbsolutePath() + ")", ioex, true);
                        }
                    }
                }).show();
    }

    /**
     * Persists rawColorizedString to the target for currentChangeMode. It runs on every text
     * change, so each keystroke is a write.
     */
    private void saveColorizedString() {
        LogUtils.log(ColorChangerFragment.class, "Attempting to save colorized string (" + rawColorizedString + ") for change mode " + currentChangeMode);
        switch (currentChangeMode) {

            // Username mode
            case 19:
                try {
                    // The raw string is stored with its section-sign codes, not the HTML form.
                    OptionUtils.setOption("mp_username", rawColorizedString);
                    LogUtils.log(ColorChangerFragment.class, "Username (" + rawColorizedString + ") saved!");
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save username, make sure Minecraft PE was started at least once, so the options.txt file gets created.", ioex, true);
                }
                break;

            // Map name mode
            case 20:
                // Blocks map mode until the picker has loaded a map and its level.
                if (currentMapLevel == null || currentMap == null) {
                    Helper.showErrorAlert(getActivity(), "No map selected", null, true);
                    break;
                }
                try {
                    // Only the name is changed in memory, and then the whole parsed level is
                    // written back to the same level.dat.
                    currentMapLevel.setLevelName(rawColorizedString);
                    LevelDatUtils.write(currentMapLevel, new File(currentMap, "level.dat"));
                } catch (IOException ioex) {
                    Helper.showErrorAlert(getActivity(), "Failed to save map name to " + new File(currentMap, "level.dat").getAbsolutePath(), ioex, true);
                }
                break;

            default:
                // This branch is reached by any text change made while currentChangeMode is still
                // 0.
                Helper.showErrorAlert(getActivity(), "No change mode selected", null, true);
                break;
        }
    }

    /**
     * Handles clicks on the color palette buttons.
     *
     * @param button The button that was clicked
     */
    private void handleColorButtonClick(Button button) {
        // Is the clicked button one of the the color buttons?
        boolean found = false;
        // Matches by view id rather than by reference.
        for (Button btn : colorButtons) {
            if (button.getId() == btn.getId()) {
                found = true;
                break;
            }
        }
        if (found) {
            // Get the color code as a char from the clicked button's tag
            char colorCode = ((String) button.getTag()).charAt(0);
            // Get the color and char for the previously gotten color code
            Pair<Integer, Character> color = null;
            // Linear search by character. The first match wins, and the codes are unique.
            for (Pair<Integer, Character> cc : getColorCodes()) {
                if (cc.second == colorCode) {
                    color = cc;
                    break;
                }
            }
            // A tag character that is not in the list leaves currentColor and the text unchanged.
            if (color == null) {
                LogUtils.log(ColorChangerFragment.class, "No color code found for tag (" + colorCode + ")");
                return;
            }
            currentColor = color;
            // Codes go in at the cursor. Only positions up to the text length can be used for
            // insertion.
            int position = etText.getSelectionStart();
            String text = etText.getText().toString();
            // The cursor index is used only if it fits the text.
            if (position <= text.length()) {
                // For example, with text "Steve", the cursor at 2 and tag "c", this gives
                // "St§cve". The setText call then runs the watcher and saves the new text.
                text = new StringBuilder(text).insert(position, "§" + String.valueOf(currentColor.second)).toString();
                etText.setText(text);
                // Moves the cursor past the two inserted characters, the section sign and the
                // code, so it lands at 4 in the example.
                etText.setSelection(position + 2);
                LogUtils.log(ColorChangerFragment.class, "New color selected: " + String.valueOf(currentColor.first) + " and " + String.valueOf(currentColor.second));
                Toast.makeText(getActivity(), "New color selected", Toast.LENGTH_SHORT).show();
            } else {
                LogUtils.log(ColorChangerFragment.class, "Failed to change color, position: " + position + "; text length: " + text.length());
            }
        } else {
            LogUtils.log(ColorChangerFragment.class, "Clicked button is not a color button (" + button.toString() + ")");
        }
    }

    /**
     * Connects the text field to the preview and the save. Only onTextChanged does any work.
     */
    private class CustomTextWatcher implements TextWatcher {

        private EditText editText;

        public CustomTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // rawColorizedString must be assigned before saveColorizedString, because the save
            // reads that field rather than the text argument.
            tvTitle.setText(toHtml(s.toString()));
            rawColorizedString = s.toString();
            saveColorizedString();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
