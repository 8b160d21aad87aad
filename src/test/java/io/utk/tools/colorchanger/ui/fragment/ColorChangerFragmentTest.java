/*
 * Checks the colour changer screen opened from the home button against an options file written
 * with OptionsEditorTabsTest's helpers. Typing before a mode is chosen shows a dialog and saves
 * nothing, and the map-name mode is not available. The username mode loads mp_username, inserts a
 * colour code at the cursor and writes it back, leaving other lines untouched.
 */
package io.utk.tools.colorchanger.ui.fragment;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabsTest.readOptions;
import static io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabsTest.writeOptions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ColorChangerFragmentTest extends AppTestCase {

    @Test
    public void colourCodesGoIntoTheUsernameWithAPreview() throws Exception {
        writeOptions("mp_username:Alex\ngfx_gamma:1\n");
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_color_changer).performClick();
        idle();
        EditText text = (EditText) activity.findViewById(R.id.layout_color_changer_et_text);

        // Without a mode, nothing is saved.
        text.setText("Nobody");
        // Typing with no mode chosen opens a dialog instead of writing the file, which stays byte
        // for byte as written.
        assertTrue(((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        assertEquals("mp_username:Alex\ngfx_gamma:1\n", readOptions());

        activity.findViewById(R.id.layout_color_changer_btn_map_name).performClick();
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.layout_color_changer_btn_username).performClick();
        assertEquals("Alex", text.getText().toString());
        // With the cursor at 0, button 13's code goes in front of the name. The title keeps
        // showing the name without the code.
        text.setSelection(0);
        activity.findViewById(R.id.layout_color_changer_btn_color_13).performClick();
        assertEquals("mp_username:\u00a7cAlex\ngfx_gamma:1\n", readOptions());
        assertEquals("Alex", ((TextView) activity.findViewById(R.id.layout_color_changer_tv_title)).getText().toString());
    }
}
