package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Replacement for the MaterialMenu library (not served): draws the toolbar icon of each state as lines. */
public class MaterialMenuDrawable extends Drawable {
    public enum IconState { BURGER, ARROW, X, CHECK }

    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);
        final int dp;
        Stroke(int dp) { this.dp = dp; }
    }

    /** Line segments (x1, y1, x2, y2, ...) in a unit box, per IconState. */
    private static final float[][] LINES = {
            {0, .2f, 1, .2f, 0, .5f, 1, .5f, 0, .8f, 1, .8f},
            {0, .5f, 1, .5f, 0, .5f, .45f, .05f, 0, .5f, .45f, .95f},
            {.1f, .1f, .9f, .9f, .9f, .1f, .1f, .9f},
            {.05f, .55f, .35f, .85f, .35f, .85f, .95f, .2f}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(24 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
        paint.setColor(color);
    }

    public IconState getIconState() { return iconState; }

    public void setIconState(IconState state) {
        iconState = state;
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * Draws the current state as fixed straight segments in a box 70% the size of the shorter
     * side; for example, 48 by 48 bounds give a 33.6 px box. The MaterialMenu library instead
     * draws its own icon geometry and can morph between states, so no in-between frames exist
     * here.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float box = Math.min(b.width(), b.height()) * .7f;
        float left = b.exactCenterX() - box / 2, top = b.exactCenterY() - box / 2;
        float[] unit = LINES[iconState.ordinal()], pts = new float[unit.length];
        for (int i = 0; i < unit.length; i++)
            pts[i] = (i % 2 == 0 ? left : top) + unit[i] * box;
        canvas.drawLines(pts, paint);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
