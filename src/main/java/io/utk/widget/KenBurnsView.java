/*
 * Cycles a list of drawable resources as a full-size background. Two stacked ImageViews take
 * turns: the incoming one fades in over the outgoing one while each zooms and pans along a random
 * path. A self-reposting Runnable advances the shared index and flips the active view every
 * SLIDE_MS, and show() loads the current drawable and starts its motion. The loop runs only while
 * the view is attached to a window, and nothing shows until setResourceIds gets at least one id.
 */
package io.utk.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * A slideshow background: two ImageViews cross-fade through the given drawables while each slowly
 * zooms and pans.
 */
public class KenBurnsView extends FrameLayout {

    /**
     * The zoom lasts SLIDE_MS + FADE_MS = 11.5 s, so an image keeps moving through its own 1.5 s
     * fade-out, which starts 10 s after it appeared.
     */
    private static final long SLIDE_MS = 10000, FADE_MS = 1500;

    private final ImageView[] imageViews = new ImageView[2];
    private final Random random = new Random();
    private int[] resourceIds = new int[0];
    /**
     * active is the ImageView (0 or 1) now in front; index is the position in resourceIds of the
     * drawable it shows.
     */
    private int active, index;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            if (resourceIds.length > 1) {
                // Wraps around: with three ids, index 2 goes to 0.
                index = (index + 1) % resourceIds.length;
                ImageView out = imageViews[active];
                active = 1 - active;
                show(imageViews[active]);
                ObjectAnimator.ofFloat(imageViews[active], View.ALPHA, 0f, 1f).setDuration(FADE_MS).start();
                ObjectAnimator.ofFloat(out, View.ALPHA, 1f, 0f).setDuration(FADE_MS).start();
            }
            // Reposted on every run, even with zero or one id, so the loop keeps going until
            // onDetachedFromWindow removes it.
            postDelayed(this, SLIDE_MS);
        }
    };

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Only the first view starts opaque; active starts at 0 to match.
        imageViews[1].setAlpha(0f);
    }

    public void setResourceIds(int... resourceIds) {
        this.resourceIds = resourceIds;
        index = 0;
        if (resourceIds.length > 0) show(imageViews[active]);
    }

    /** Puts the current drawable into the view and starts its slow zoom and pan. */
    private void show(ImageView view) {
        view.setImageResource(resourceIds[index]);
        // Scale is drawn from [1.1, 1.3). At 1.1 a view as wide as the screen overhangs by 5% of
        // its width on each side, while the pan below moves at most 4% of the screen width each
        // way.
        float fromScale = 1.1f + random.nextFloat() * 0.2f, toScale = 1.1f + random.nextFloat() * 0.2f;
        float dx = (random.nextFloat() - 0.5f) * 0.08f * getResources().getDisplayMetrics().widthPixels;
        float dy = (random.nextFloat() - 0.5f) * 0.08f * getResources().getDisplayMetrics().heightPixels;
        ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromScale, toScale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScale, toScale),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -dx, dx),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -dy, dy))
                .setDuration(SLIDE_MS + FADE_MS).start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a second attach from queueing a second loop.
        removeCallbacks(nextSlide);
        postDelayed(nextSlide, SLIDE_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextSlide);
        super.onDetachedFromWindow();
    }
}
