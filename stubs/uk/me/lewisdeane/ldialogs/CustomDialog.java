/*
 * Builds a dialog without a window title bar, stacking an optional bold title, optional text, a
 * holder for one custom view and an end-aligned row of cancel and confirm buttons; either button
 * calls the matching listener method if a listener is set, then always dismisses the dialog.
 */
package uk.me.lewisdeane.ldialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Replacement for L-Dialogs' CustomDialog (not served): title, text, custom view and two buttons. */
public class CustomDialog extends Dialog {
    public interface ClickListener {
        void onConfirmClick(CustomDialog dialog);

        void onCancelClick(CustomDialog dialog);
    }

    public static class Builder {
        private final Context context;
        private String title, content, positiveText, negativeText;
        private Integer positiveColor;
        private ClickListener listener;

        public Builder(Context context) { this.context = context; }

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setContent(String content) { this.content = content; return this; }
        public Builder setPositiveText(String text) { positiveText = text; return this; }
        public Builder setNegativeText(String text) { negativeText = text; return this; }
        public Builder setPositiveColor(int color) { positiveColor = color; return this; }
        public Builder setClickListener(ClickListener listener) { this.listener = listener; return this; }

        public CustomDialog build() { return new CustomDialog(this); }
    }

    private final FrameLayout customViewHolder;
    private ClickListener listener;

    private CustomDialog(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listener = b.listener;
        Context ctx = b.context;
        int dp = Math.round(ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24 * dp, 20 * dp, 16 * dp, 8 * dp);
        if (b.title != null) {
            TextView title = new TextView(ctx);
            title.setText(b.title);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
        }
        if (b.content != null) {
            TextView content = new TextView(ctx);
            content.setText(b.content);
            content.setPadding(0, 12 * dp, 8 * dp, 0);
            root.addView(content);
        }
        customViewHolder = new FrameLayout(ctx);
        customViewHolder.setPadding(0, 8 * dp, 8 * dp, 0);
        root.addView(customViewHolder);
        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setGravity(Gravity.END);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addButton(buttons, b.negativeText, null, false);
        addButton(buttons, b.positiveText, b.positiveColor, true);
        setContentView(root);
    }

    private void addButton(LinearLayout row, String text, Integer color, final boolean positive) {
        if (text == null) return;
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setId(positive ? android.R.id.button1 : android.R.id.button2);
        if (color != null) button.setTextColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (positive) listener.onConfirmClick(CustomDialog.this);
                    else listener.onCancelClick(CustomDialog.this);
                }
                dismiss();
            }
        });
        row.addView(button);
    }

    public CustomDialog setCustomView(View view) {
        customViewHolder.removeAllViews();
        customViewHolder.addView(view);
        return this;
    }

    public CustomDialog setClickListener(ClickListener listener) {
        this.listener = listener;
        return this;
    }
}
