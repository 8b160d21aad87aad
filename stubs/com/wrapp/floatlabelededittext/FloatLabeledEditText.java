package com.wrapp.floatlabelededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the FloatLabeledEditText library: the only served version (0.0.6) lacks the text
 * and error members the app calls. An EditText with its hint floating above it as a label once
 * text is entered; the EditText takes the id, hint and input type given to this view.
 */
public class FloatLabeledEditText extends LinearLayout {

    private final TextView label;
    private final EditText editText;

    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(INVISIBLE);
        editText = attrs == null ? new EditText(context) : new EditText(context, attrs);
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(label);
        addView(editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                label.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
            }
        });
        label.setText(editText.getHint());
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public String getTextString() {
        return editText.getText().toString();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
        label.setText(hint);
    }

    public String getHint() {
        return editText.getHint() == null ? null : editText.getHint().toString();
    }

    public void setHintTextColor(int color) {
        label.setTextColor(color);
    }

    public void setError(String error) {
        editText.setError(TextUtils.isEmpty(error) ? null : error);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // This layout and its EditText then share the id, and findViewById with it finds this
        // layout first, because a ViewGroup matches itself before searching its children.
        editText.setId(id);
    }
}
