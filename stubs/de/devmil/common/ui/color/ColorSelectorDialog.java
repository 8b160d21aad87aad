package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/** Replacement for devmil's ColorSelectorDialog (not served): swatches plus hue/saturation/value bars. */
public class ColorSelectorDialog extends Dialog {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final int[] SWATCHES = {0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF, 0xFF795548, 0xFFFF0000, 0xFFFF9800,
            0xFFFFFF00, 0xFF8BC34A, 0xFF008000, 0xFF00FFFF, 0xFF0000FF, 0xFF9C27B0, 0xFFFF00FF};
    private static final int[] MAX = {360, 100, 100};

    private final float[] hsv = new float[3];
    private final SeekBar[] bars = new SeekBar[3];
    private final View preview;
    private int alpha;

    public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16 * dp, 8 * dp, 16 * dp, 8 * dp);
        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40 * dp));
        LinearLayout row = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(context);
                root.addView(row);
            }
            final int swatch = SWATCHES[i];
            View view = new View(context);
            view.setBackgroundColor(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(swatch);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 32 * dp, 1);
            params.setMargins(2 * dp, 4 * dp, 2 * dp, 0);
            row.addView(view, params);
        }
        for (int k = 0; k < 3; k++) {
            final int channel = k;
            bars[k] = new SeekBar(context);
            bars[k].setMax(MAX[k]);
            bars[k].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    // The hue bar runs 0 to 360 in degrees and the other two 0 to 100 in
                    // hundredths, so progress 50 on the saturation bar gives 0.5.
                    hsv[channel] = channel == 0 ? progress : progress / 100f;
                    preview.setBackgroundColor(getColor());
                }

                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            root.addView(bars[k], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40 * dp));
        }
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears only this final colour, not swatch taps or bar drags.
                listener.colorChanged(getColor());
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
        setColor(initialColor);
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void setColor(int color) {
        // The alpha comes only from the last colour set and no bar changes it, so 0x80FF0000 keeps
        // alpha 0x80 through any hue change.
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        for (int k = 0; k < 3; k++)
            bars[k].setProgress(Math.round(k == 0 ? hsv[0] : hsv[k] * 100));
        preview.setBackgroundColor(color);
    }
}
