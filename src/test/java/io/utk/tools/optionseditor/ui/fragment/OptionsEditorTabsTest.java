/*
 * Exercises the game options editor against a real options file. writeOptions and readOptions set
 * and read that file in one piece, and the tests check that each change made in the editor is
 * written back at once. One test opens the editor from home with four options, flips switches on
 * the quick tab, edits a text and a boolean option on the manual tab, then resets. The other
 * removes the file and expects the error screen.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.util.Scanner;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsEditorTabsTest extends AppTestCase {

    public static void writeOptions(String text) throws Exception {
        // Creates the folder first so the write works on empty test storage. FileWriter replaces
        // any earlier content.
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(Option.MCPE_OPTIONS)) {
            writer.write(text);
        }
    }

    public static String readOptions() throws Exception {
        // The \A delimiter matches only at the start of input, so a single next() returns the
        // whole file.
        try (Scanner scanner = new Scanner(Option.MCPE_OPTIONS).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    @Test
    public void bothTabsChangeTheGameOptions() throws Exception {
        // Four lines give four options in file order: row 0 is the player name and row 3 is the
        // third-person flag.
        writeOptions("mp_username:Steve\ngfx_gamma:1\ngame_lastcustomskinnew:Standard_Custom\ngame_thirdperson:0\n");
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_mcpe_settings).performClick();
        idle();
        OptionsEditorTabs tabs = (OptionsEditorTabs) top(activity);
        assertEquals(4, tabs.options.size());

        ((SwitchCompat) activity.findViewById(R.id.layout_mcpe_settings_editor_night_vision)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.layout_mcpe_settings_editor_skinny_arms)).setChecked(true);
        // Each switch writes through at once. Night vision sets gfx_gamma to 500 and skinny arms
        // appends Slim to the skin name, leaving the other lines as they were.
        assertEquals("mp_username:Steve\ngfx_gamma:500\ngame_lastcustomskinnew:Standard_CustomSlim\ngame_thirdperson:0\n", readOptions());

        ListView list = null;
        // The manual tab is found by type among the tabs' child fragments, since its position is
        // not assumed.
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof ManualEditorFragment) list = (ListView) page.getView().findViewById(android.R.id.list);
        }
        // A text option is edited in a text field, a boolean one with a switch.
        list.performItemClick(list, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The name is typed with spaces around it, and both the file and the model end up holding
        // it trimmed.
        find(dialog.getWindow().getDecorView(), FloatLabeledEditText.class).setText(" Alex ");
        dialog.findViewById(android.R.id.button1).performClick();
        // Row 3 is a boolean option, so its dialog offers a switch instead of a text field, and
        // checking it writes 1.
        list.performItemClick(list, 3, 3);
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), SwitchCompat.class).setChecked(true);
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("mp_username:Alex\ngfx_gamma:500\ngame_lastcustomskinnew:Standard_CustomSlim\ngame_thirdperson:1\n", readOptions());
        assertEquals("Alex", tabs.options.get(0).getValue());

        // Reset deletes the whole file.
        activity.findViewById(R.id.layout_mcpe_settings_editor_reset).performClick();
        assertFalse(Option.MCPE_OPTIONS.exists());
    }

    @Test
    public void aMissingOptionsFileIsReported() {
        // Deleting the file before the editor opens makes it show its error view instead of the
        // tabs.
        Option.MCPE_OPTIONS.delete();
        UTKActivity activity = startMain();
        activity.switchFragments(new OptionsEditorTabs());
        idle();
        assertTrue(((android.widget.TextView) top(activity).getView().findViewById(R.id.layout_error_text)).getText().toString()
                .startsWith("Options file doesn't exist"));
    }

}
