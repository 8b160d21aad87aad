/*
 * Shows the shared option list from the host OptionsEditorTabs and lets the user edit one entry in
 * a dialog. On its first call, load() builds the list adapter and wires a click handler; on later
 * calls it pushes the host's current list into the existing adapter. Both onStart and the host
 * call load(). A click picks a switch or a text field from the option's type. Save writes the
 * value through OptionUtils and then asks the host to reread the file, which calls back into
 * load() to refresh the list.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.ui.adapter.OptionsAdapter;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.io.IOException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class ManualEditorFragment extends Fragment {

    /**
     * The factory stores both references in fields rather than in arguments, so a fragment that
     * the system recreates starts with both null, and load() then does nothing.
     */
    public static ManualEditorFragment newInstance (UTKActivity utkActivity, OptionsEditorTabs optionsEditor) {
        ManualEditorFragment fragment = new ManualEditorFragment();
        fragment.utkActivity = utkActivity;
        fragment.optionsEditor = optionsEditor;
        return fragment;
    }

    private UTKActivity utkActivity;
    private OptionsEditorTabs optionsEditor;

    private ListView listView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        // load() reads this field; onStart runs after onCreateView, so the first load() finds it
        // set.
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setBackgroundColor(getResources().getColor(R.color.layout_background));
        return rootView;
    }

    @Override
    public void onStart () {
        super.onStart();
        load();
    }

    public void load () {
        // Skips all work until the host holds a non-empty list, for example before the first read
        // or after a failed one.
        if (isAdded() && optionsEditor != null && optionsEditor.options != null && !optionsEditor.options.isEmpty()) {
            // An adapter already set means this is a refresh. It finds the OptionsAdapter, which
            // is wrapped when animations were on, and feeds it the new list instead of rebuilding.
            if (listView.getAdapter() != null && listView.getAdapter() instanceof BaseAdapter) {
                OptionsAdapter optionsAdapter;
                if (listView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                    SwingBottomInAnimationAdapter animatedAdapter = (SwingBottomInAnimationAdapter) listView.getAdapter();
                    optionsAdapter = (OptionsAdapter) animatedAdapter.getDecoratedBaseAdapter();
                } else if (listView.getAdapter() instanceof OptionsAdapter) {
                    optionsAdapter = (OptionsAdapter) listView.getAdapter();
                } else {
                    // Any other adapter type is left untouched.
                    return;
                }
                optionsAdapter.update(optionsEditor.options);
            } else {
                // First load: the animated wrapper is always built but is set only when
                // Constants.ENABLE_ANIMATIONS is true. The click handler reads from the unwrapped
                // adapter.
                final OptionsAdapter adapter = new OptionsAdapter(getActivity(), optionsEditor.options);
                SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
                animatedAdapter.setAbsListView(listView);
                listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                        // The item is looked up at click time, so it reflects the latest update()
                        // on this same adapter.
                        final Option option = adapter.getItem(position);
                        final View editorView; // Final so the dialog listener can read it
                        // Option types: 1 = string, 2 = boolean, 3 = integer, 4 = float
                        switch (option.getType()) {
                            case 2:
                                editorView = new SwitchCompat(getActivity());
                                ((SwitchCompat) editorView).setText(option.getKey());
                                // Booleans are stored as numbers: "1" turns the switch on, and "0"
                                // or any value below 1 leaves it off.
                                boolean checked = NumberUtils.parseInt(option.getValue()) < 1 ? false : true;
                                ((SwitchCompat) editorView).setChecked(checked);
                                break;
                            case 3:
                                // TYPE_CLASS_NUMBER without the signed or decimal flags gives a
                                // digits-only keyboard, for example for game_difficulty.
                                editorView = new FloatLabeledEditText(getActivity());
                                ((FloatLabeledEditText) editorView).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                                ((FloatLabeledEditText) editorView).setHint(option.getKey());
                                ((FloatLabeledEditText) editorView).setText(option.getValue());
                                break;
                            case 4:
                                // The decimal flag allows values such as 0.5 for keys like
                                // audio_sound.
                                editorView = new FloatLabeledEditText(getActivity());
                                ((FloatLabeledEditText) editorView).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                ((FloatLabeledEditText) editorView).setHint(option.getKey());
                                ((FloatLabeledEditText) editorView).setText(option.getValue());
                                break;
                            case 1:
                                editorView = new FloatLabeledEditText(getActivity());
                                ((FloatLabeledEditText) editorView).setHint(option.getKey());
                                ((FloatLabeledEditText) editorView).setText(option.getValue());
                                break;
                            default:
                                // An unknown type code opens no dialog.
                                return;
                        }
                        CustomDialog dialog = new CustomDialog.Builder(getActivity())
                                .setTitle("Edit")
                                .setPositiveColor(Constants.COLOR_MAIN)
                                .setPositiveText("Save")
                                .setNegativeText("Cancel")
                                .setClickListener(new CustomDialog.ClickListener() {
                                    @Override
                                    public void onConfirmClick (CustomDialog dialog) {
                                        // Text is trimmed before saving, so " 3 " is stored as
                                        // "3". A switch is saved as "1" or "0", the same form it
                                        // was read from.
                                        try {
                                            String value;
                                            if (editorView instanceof FloatLabeledEditText) {
                                                value = ((FloatLabeledEditText) editorView).getTextString().trim();
                                                OptionUtils.setOption(option, value);
                                            } else if (editorView instanceof SwitchCompat) {
                                                boolean checked = ((SwitchCompat) editorView).isChecked();
                                                value = Integer.toString(checked ? 1 : 0);
                                                OptionUtils.setOption(option, value);
                                            }
                                        } catch (IOException ioex) {
                                            // A failed write shows an alert and still falls
                                            // through to the reload below.
                                            Helper.showErrorAlert(getActivity(), "Failed to save options", ioex, true);
                                        }
                                        // Rereads the file and refreshes both tabs, so the list
                                        // shows what was actually written.
                                        optionsEditor.load();
                                    }

                                    @Override
                                    public void onCancelClick (CustomDialog dialog) {
                                    }
                                })
                                .build();
                        // The editor view built above becomes the dialog body, and onConfirmClick
                        // reads its state when Save is pressed.
                        dialog.setCustomView(editorView);
                        dialog.show();
                    }
                });
            }
        }
    }
}
