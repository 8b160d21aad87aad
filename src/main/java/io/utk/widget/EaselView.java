/*
 * Pixel editor that shows a small bitmap enlarged to fit the view and lets touches paint, erase,
 * fill by colour or pick a colour, with undo and redo snapshots. setBitmap is the hub. Once layout
 * sizes are known it calls update, which stores a full pixel snapshot in the history and puts a
 * scaled copy, optionally gridded, into the ImageView. Before layout it defers that work to a
 * one-shot global layout listener that first computes the scale factor. onTouch maps touches back
 * to bitmap pixels through that factor and edits the bitmap in place. goBack and goForward restore
 * snapshots with setPixels and then call setBitmap again.
 */
package io.utk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.utk.creator.texturepack.R;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class EaselView extends LinearLayout implements View.OnTouchListener {

    /**
     * onColorPicked gets the pixel under the touch in colour-pick mode. onBitmapChange gets the
     * edited source bitmap, not the scaled copy, whenever update is asked to fire it.
     */
    public interface Listener {
        void onColorPicked(int color);
        void onBitmapChange(Bitmap bitmap);
    }

    private Bitmap bitmap;
    private int color;
    private boolean drawGrid;
    private boolean drawSinglePixel;
    private boolean isErasing;
    private boolean fillBucket;
    private boolean colorPicking;

    private int viewWidth;
    private int viewHeight;
    /**
     * Screen pixels per bitmap pixel at the ImageView's fitted size; it is set only in the layout
     * listener and is 0 until then.
     */
    private float factor;
    private int targetBitmapWidth;
    private int targetBitmapHeight;

    /**
     * Full ARGB snapshots, oldest first, whose last entry matches the current bitmap; update keeps
     * at most 50 of them.
     */
    private ArrayList<int[]> historyStack;
    /** States undone, the last one is redone first; a new stroke drops them. */
    private ArrayList<int[]> forwardStack = new ArrayList<int[]>();
    private ImageView iv;
    private Listener listener;

    public EaselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);
        setOrientation(VERTICAL);
        setErasing(false);
        setColor(0xFF000000);
        setBackgroundResource(R.drawable.transparentbackrepeat);

        historyStack = new ArrayList<int[]>();

        iv = new ImageView(context);
        iv.setOnTouchListener(this);
        // Clickable, so it keeps a touch it did not draw on at once (single pixel, same colour).
        iv.setClickable(true);

        if (isInEditMode()) {
            iv.setImageResource(R.drawable.transparentbackrepeat);
        }

        addView(iv);
    }

    /**
     * The bitmap must be unrecycled and mutable, and x and y must be no larger than the last
     * column and row. Negative values are not checked here; onTouch filters them out before
     * calling.
     */
    private static boolean checkIfWeCanDrawOnThisBitmap(Bitmap bitmap, int x, int y) {
        boolean canDraw = false;

        int maxX = bitmap.getWidth() - 1;
        int maxY = bitmap.getHeight() - 1;

        if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) {
            if (x <= maxX && y <= maxY) {
                canDraw = true;
            } else {
                LogUtils.log(EaselView.class, "x/y has to be smaller than bitmap width-1/height-1. Current x is " + x + " and current y is " + y + " and max x is " + maxX + " and max y is " + maxY);
            }
        } else {
            LogUtils.log(EaselView.class, "Can't call setPixel() on a Bitmap that is a) recycled  -  b) not mutable");
        }

        return canDraw;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * When sizes are already known, update(true) notifies the listener. Otherwise the deferred
     * path calls update(false), so the first display does not fire onBitmapChange.
     */
    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;

        if (viewWidth > 0 && viewHeight > 0 && targetBitmapWidth > 0 && targetBitmapHeight > 0) {
            update(true);
        } else {
            // Sizes are only known after layout, so compute the scaling once the view has been laid out
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                        viewWidth = getWidth();
                        viewHeight = getHeight();
                        // Example: a 1080x800 view with a 16x16 bitmap gives a factor of 67.5 and
                        // a 1080x1080 target.
                        factor = (float) viewWidth / (float) bitmap.getWidth();
                        targetBitmapWidth = (int) Math.floor((bitmap.getWidth() * factor));
                        targetBitmapHeight = (int) Math.floor((bitmap.getHeight() * factor));

                        LogUtils.logv(EaselView.class, "viewWidth: " + viewWidth + " -- viewHeight: " + viewHeight);
                        LogUtils.logv(EaselView.class, "factor: " + factor);
                        LogUtils.logv(EaselView.class, "targetWidth: " + targetBitmapWidth + " -- targetHeight: " + targetBitmapHeight);

                        // For that example the ratio is min(1080/1080, 800/1080) = 0.7407, so the
                        // target shrinks to 800x800 and fits both dimensions.
                        final float ratio = Math.min((float) viewWidth / targetBitmapWidth, (float) viewHeight / targetBitmapHeight);

                        targetBitmapWidth = Math.round(targetBitmapWidth * ratio);
                        targetBitmapHeight = Math.round(targetBitmapHeight * ratio);

                        // This equals factor * ratio; for the example, 67.5 * 0.7407 = 50 screen
                        // pixels per bitmap pixel.
                        final float newFactor = factor / (1f / ratio);

                        LogUtils.logv(EaselView.class, "ratio: " + ratio + " -- newFactor: " + newFactor);
                        LogUtils.logv(EaselView.class, "newTargetWidth: " + targetBitmapWidth + " -- newTargetHeight: " + targetBitmapHeight);

                        factor = newFactor;

                        LinearLayout.LayoutParams layoutParams = (LayoutParams) iv.getLayoutParams();
                        layoutParams.width = targetBitmapWidth;
                        layoutParams.height = targetBitmapHeight;
                        layoutParams.gravity = Gravity.CENTER;

                        iv.setLayoutParams(layoutParams);
                        requestLayout();

                        // Removing the listener makes it run once; the older removal method name
                        // is needed below Jelly Bean.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        update(false);
                    }
                }
            });
        }
    }

    public void setErasing(boolean isErasing) {
        this.isErasing = isErasing;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawSinglePixel(boolean drawSinglePixel) {
        this.drawSinglePixel = drawSinglePixel;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
    }

    /** Shows the bitmap twice as large around its middle, up to eight times the fitted size. */
    public void zoomIn() {
        setZoom(iv.getScaleX() * 2f);
    }

    /** Halves the size again, down to the fitted size. */
    public void zoomOut() {
        setZoom(iv.getScaleX() / 2f);
    }

    // Touches reach the ImageView through the inverse of its scale, so x / factor still names the
    // pixel under the finger.
    private void setZoom(float zoom) {
        // Clamps between 1 and 8, so zooming in from 8 stays at 8 and zooming out from 1 stays at
        // 1.
        zoom = Math.max(1f, Math.min(8f, zoom));
        iv.setScaleX(zoom);
        iv.setScaleY(zoom);
    }

    public void enableFillBucket(boolean enable) {
        fillBucket = enable;
    }

    public void enableColorPicker(boolean enable) {
        colorPicking = enable;
    }

    public boolean canGoBack() {
        // Needs at least two snapshots, because the last one is the current state and the one
        // before it is the state to restore.
        return historyStack != null && historyStack.size() > 1;
    }

    public void goBack() {
        if (!canGoBack()) {
            throw new IllegalStateException("Can't go back 'cause the back stack is empty!");
        }

        // Example: history [A, B, C] loses B, and C moves to the redo list, leaving [A]; B is then
        // written into the bitmap.
        int[] pixels = historyStack.remove(historyStack.size() - 2);
        forwardStack.add(historyStack.remove(historyStack.size() - 1));

        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // update sees that B differs from A and appends it, so the history becomes [A, B] again.
        setBitmap(bitmap);
    }

    public boolean canGoForward() {
        return !forwardStack.isEmpty();
    }

    public void goForward() {
        if (!canGoForward()) {
            throw new IllegalStateException("Can't go forward 'cause nothing was undone!");
        }

        // Pops C; the setBitmap call then appends it, giving [A, B, C].
        int[] pixels = forwardStack.remove(forwardStack.size() - 1);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        setBitmap(bitmap);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        boolean handled = false;

        // In single-pixel mode the ACTION_DOWN event is skipped, so only move and up events paint.
        if (v.getId() == iv.getId() && !(motionEvent.getAction() == MotionEvent.ACTION_DOWN && drawSinglePixel)) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            // Example: with factor 50, x = 120 gives ceil(2.4) - 1 = 2. A touch exactly on a
            // boundary (x = 100) goes to the lower pixel (1), and x = 0 gives -1, which is
            // rejected below.
            int realX = (int) Math.ceil(x / factor) - 1;
            int realY = (int) Math.ceil(y / factor) - 1;

            if (realX >= 0 && realY >= 0 && realX < bitmap.getWidth() && realY < bitmap.getHeight()) {
                int newColor = this.color;

                if (isErasing) {
                    // Erasing writes 0, a fully transparent pixel.
                    newColor = 0;
                }

                int currentColor = bitmap.getPixel(realX, realY);

                // Picking needs a listener; without one the touch falls through to drawing.
                if (colorPicking && listener != null) {
                    listener.onColorPicked(currentColor);

                    // Don't allow to draw while we're picking a color, user can switch if he/she is done
                    handled = true;
                } else {
                    // Touching a pixel that already has the target colour changes nothing and
                    // returns false.
                    if (currentColor != newColor) {
                        // Any new edit drops the redo states.
                        forwardStack.clear();
                        if (fillBucket) {
                            alternativeFloodFill(bitmap, realX, realY, currentColor, newColor);
                        } else if (checkIfWeCanDrawOnThisBitmap(bitmap, realX, realY)) {
                            bitmap.setPixel(realX, realY, newColor);
                        } else {
                            LogUtils.log(EaselView.class, "Didn't draw on bitmap because we can't :(");
                        }

                        // Goes through update, which snapshots the edited bitmap into the history
                        // and notifies the listener.
                        setBitmap(bitmap);

                        handled = true;
                    }
                }
            } else {
                LogUtils.log(EaselView.class, "Real pixels are soo wrong. (x: " + x + " y: " + y + " realX: " + realX + " realY: " + realY);
            }
        }

        return handled;
    }

    private void update(boolean fireListenerCallback) {
        // Drops the oldest snapshot once 50 are held, before deciding whether to add one.
        if (historyStack.size() >= 50) {
            historyStack.remove(0);
        }

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // An unchanged bitmap is not stored twice, so a redraw without an edit adds no undo step.
        if (historyStack.isEmpty() || !Arrays.equals(historyStack.get(historyStack.size() - 1), pixels)) {
            LogUtils.logv(EaselView.class, "Adding to historyStack at position " + historyStack.size());
            historyStack.add(pixels);
        }

        if (bitmap != null && targetBitmapWidth > 0 && targetBitmapHeight > 0) {
            LogUtils.logv(EaselView.class, "Scaling Bitmap to " + targetBitmapWidth + "x" + targetBitmapHeight);

            // With filtering off, each bitmap pixel becomes a sharp block of about factor by
            // factor screen pixels.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetBitmapWidth, targetBitmapHeight, false);
            iv.setImageBitmap(scaled);

            if (drawGrid) {
                drawGrid();
            }

            if (fireListenerCallback && listener != null) {
                listener.onBitmapChange(bitmap);
            }
        }
    }

    private void drawGrid() {
        int widthPixel = bitmap.getWidth();
        int heightPixel = bitmap.getHeight();

        // Draws onto the scaled bitmap that update just set on the ImageView.
        Bitmap currentBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        Canvas canvas = new Canvas(currentBitmap);
        iv.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Draws one line at each multiple of factor, up to and including the right edge; the
        // horizontal loop below does the same for the bottom edge.
        for (int i = 1; i <= widthPixel; i++) {
            canvas.drawLine(i * factor, 0, i * factor, currentBitmap.getHeight(), paint);
        }

        for (int i = 1; i <= heightPixel; i++) {
            canvas.drawLine(0, i * factor, currentBitmap.getWidth(), i * factor, paint);
        }

        iv.setImageBitmap(currentBitmap);
    }

    // Replaces every pixel of currentColor in the whole bitmap, not only the connected area
    private void alternativeFloodFill(Bitmap bitmap, int x, int y, int currentColor, int newColor) {
        int maxX = bitmap.getWidth() - 1;
        int maxY = bitmap.getHeight() - 1;

        // Only the touched point is checked; after that every pixel in the bitmap is scanned
        // column by column.
        if (checkIfWeCanDrawOnThisBitmap(bitmap, x, y)) {
            for (int xx = 0; xx <= maxX; xx++) {
                for (int yy = 0; yy <= maxY; yy++) {
                    if (bitmap.getPixel(xx, yy) == currentColor) {
                        bitmap.setPixel(xx, yy, newColor);
                    }
                }
            }
        }
    }
}
