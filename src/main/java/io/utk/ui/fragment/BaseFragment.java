/*
 * Wraps a subclass's content view in a shared layout with progress, empty, error and no-network
 * panes, keeps at most one pane shown, and drives the host activity's action bar title, icon and
 * color and the status bar color. The order of work is fixed: onAttach stores the activity and
 * drawer, onCreateView calls init and then getViews to wrap the content, and onViewCreated shows
 * the content, sets up the action bar and calls load. The isAnimationRunning flag gates
 * initActionBar, so bar colors are applied only once a transition or color blend has finished.
 * During transitions the bar background is blended between the previous fragment's color and this
 * one's.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;
import io.utk.util.TintedStatusBarApi;
import io.utk.util.ViewUtils;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so every instance shares it; onAttach sets it only when the host is a UTKActivity,
     * and the most recent attach wins.
     */
    public static UTKActivity utkActivity;

    private ProgressWheel progressWheel;
    private TextView tvError;
    private Button btnError;
    private Button btnNoNetwork;
    private ValueAnimator animator;
    private DrawerLayout drawerLayout;
    private int drawerState;

    public View topLayout;
    public ViewGroup progressLayout;
    public ViewGroup emptyLayout;
    public ViewGroup errorLayout;
    public ViewGroup noNetworkLayout;
    public View contentLayout;
    /**
     * When true, initActionBar does nothing unless animations are disabled; transition callbacks
     * and onResumeAnimation set and clear it.
     */
    public boolean isAnimationRunning;
    public Menu menu;
    public MenuItem itemSearch;
    public MenuItem itemAddContent;

    /**
     * Content types 1 to 6 map to their own color constants; any other value, such as 0 or 7,
     * falls back to COLOR_MAIN. For example, getColor(4) returns COLOR_SERVERS.
     */
    public static int getColor(int contentType) {
        int primaryColor;
        switch (contentType) {
            case 1:
                primaryColor = Constants.COLOR_MAPS;
                break;
            case 2:
                primaryColor = Constants.COLOR_MODS;
                break;
            case 3:
                primaryColor = Constants.COLOR_SEEDS;
                break;
            case 4:
                primaryColor = Constants.COLOR_SERVERS;
                break;
            case 5:
                primaryColor = Constants.COLOR_SKINS;
                break;
            case 6:
                primaryColor = Constants.COLOR_TEXTUREPACKS;
                break;
            default:
                primaryColor = Constants.COLOR_MAIN;
                break;
        }
        return primaryColor;
    }

    /**
     * The returned view becomes contentLayout and is added into the failure layout by getViews; a
     * null result is only logged. onCreateView passes the activity's inflater here, not the one it
     * received.
     */
    public abstract View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * A result of 0 turns off the color blend in onCreateAnimation and onResumeAnimation.
     */
    public abstract int actionBarColor();

    public abstract CharSequence actionBarTitle();

    public abstract CharSequence actionBarSubTitle();

    /**
     * Defaults to the arrow icon; initActionBar passes the result to the activity.
     */
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.ARROW;
    }

    /**
     * By operator precedence the test reads (living and not animating) or animations disabled, so
     * with animations off it runs even when the view is gone. Title and icon are always set, but
     * the bar background and status bar color change only when there is no drawer or neither
     * drawer is open.
     */
    public void initActionBar() {
        if (isLiving() && !isAnimationRunning || !Constants.ENABLE_ANIMATIONS) {
            setProgressWheelColor(actionBarColor());
            utkActivity.setActionBarTitle(actionBarTitle(), actionBarSubTitle());
            utkActivity.setActionBarIcon(iconState());
            if (drawerLayout == null || !drawerLayout.isDrawerOpen(Gravity.START) && !drawerLayout.isDrawerOpen(Gravity.END)) {
                utkActivity.getDummyActionBar().setBackgroundColor(actionBarColor());
                ViewUtils.expand(utkActivity.getDummyActionBar());
                TintedStatusBarApi.setColor(actionBarColor(), utkActivity);
            }
        }
    }

    /**
     * A null menu is skipped, which covers onResume running before onPrepareOptionsMenu has stored
     * one. The activity adds the items for this fragment, and each is then tinted white.
     */
    public void addMenuItems(Menu menu) {
        if (isLiving() && menu != null && utkActivity != null) {
            menu.clear();
            utkActivity.addMenuItems(this, menu);
            for (int menuItemIterator = 0; menuItemIterator < menu.size(); menuItemIterator++) {
                Helper.tintMenuItem(menu.getItem(menuItemIterator), Color.WHITE);
            }
        }
    }

    public void onDrawerStateChanged(int state) {
        drawerState = state;
    }

    /**
     * Closing either drawer unlocks both sides, which undoes the lock set in onDrawerOpened.
     */
    public void onDrawerClosed(View drawerView) {
        if (isLiving() && drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Opening one drawer locks the opposite one closed, so only one side can be open at a time.
     */
    public void onDrawerOpened(View drawerView) {
        if (isLiving() && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        }
    }

    public void onDrawerSlide(View drawerView, float slideOffset) {}

    public void onBackPressed() {}

    public boolean overrideBackPress() {
        return false;
    }

    /**
     * onStart shows the no-network pane when the device is offline and this returns true.
     */
    public boolean needsInternet() {
        return true;
    }

    /**
     * If the framework supplies no animation, the nextAnim resource is loaded instead. A value of
     * 0 means there is none, and the else branch then applies the action bar at once. The view
     * uses a hardware layer while the animation runs.
     */
    @Override public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(utkActivity, nextAnim);
        }
        if (anim != null) {
            if (getView() != null) {
                // The layer change is posted to run after the current frame work, and isLiving is
                // checked again because the view may be gone by then.
                getView().post(new Runnable() {
                    @Override public void run() {
                        if (isLiving()) {
                            ViewCompat.setLayerType(getView(), ViewCompat.LAYER_TYPE_HARDWARE, null);
                        }
                    }
                });
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    isAnimationRunning = true;
                    // At least two stack entries are required because the previous fragment is
                    // read at index size - 2. If that fragment is not a BaseFragment, COLOR_MAIN
                    // is used as the starting color.
                    if (actionBarColor() != 0 && isLiving() && utkActivity.fragmentStack.size() >= 2) {
                        // Any blend still running from an earlier transition is ended before a new
                        // one starts, so two animators never write the bar color at once.
                        if (animator != null) {
                            if (animator.isRunning() || animator.isStarted()) {
                                animator.end();
                                animator = null;
                            }
                            animator = null;
                        }
                        int previousColor = Constants.COLOR_MAIN;
                        Fragment previousFrag = utkActivity.fragmentStack.get(utkActivity.fragmentStack.size() - 2);
                        if (previousFrag instanceof BaseFragment) previousColor = ((BaseFragment) previousFrag).actionBarColor();
                        final int finalPreviousColor = previousColor;
                        // Only entering fragments blend the bar. An exit animation leaves the
                        // color alone, and the entering fragment's own callback sets it.
                        if (enter) {
                            animator = ValueAnimator.ofFloat(0f, 1f);
                            // With animations disabled the duration is 0, so the animator jumps
                            // straight to progress 1.
                            animator.setDuration(Constants.ENABLE_ANIMATIONS ? getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0);
                            animator.setRepeatCount(0);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    final float progress = (float) valueAnimator.getAnimatedValue();
                                    // The animated value runs from 0 to 1, moving the bar from one
                                    // of the two colors to the other. At 0.5 the bar shows an even
                                    // mix of both colors.
                                    final int newColor = Helper.blendColors(actionBarColor(), finalPreviousColor, progress);
                                    utkActivity.getDummyActionBar().setBackgroundColor(newColor);
                                }
                            });
                            animator.start();
                        }
                    }
                }

                // The end of the transition clears the flag and calls initActionBar, which sets
                // the final title, colors and status bar. The posted task then drops the hardware
                // layer.
                @Override public void onAnimationEnd(Animation animation) {
                    isAnimationRunning = false;
                    if (animator != null) {
                        if (animator.isRunning() || animator.isStarted()) {
                            animator.end();
                            animator = null;
                        }
                        animator = null;
                    }
                    initActionBar();
                    if (getView() != null) {
                        getView().post(new Runnable() {
                            @Override public void run() {
                                if (isLiving()) {
                                    ViewCompat.setLayerType(getView(), ViewCompat.LAYER_TYPE_NONE, null);
                                }
                            }
                        });
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            });
        } else {
            // No transition will clear the flag set in onAttach, so it is cleared here.
            isAnimationRunning = false;
            initActionBar();
        }
        return anim;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts as running, so initActionBar does nothing until a transition end, a fragment
        // shown without a transition or onResumeAnimation clears the flag.
        isAnimationRunning = true;
        if (activity instanceof UTKActivity) {
            utkActivity = (UTKActivity) activity;
            drawerLayout = utkActivity.drawerLayout;
        }
    }

    /**
     * setHasOptionsMenu makes the framework call onPrepareOptionsMenu. The view returned is the
     * wrapping failure layout, not the subclass's content view.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        contentLayout = init(getActivity().getLayoutInflater(), container, savedInstanceState);
        if (contentLayout == null) LogUtils.log(getClass(), "init may not return null.");
        return getViews();
    }

    /**
     * Any exception from showing content, setting up the action bar or load is logged and not
     * rethrown, so a failing subclass does not crash the host.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isLiving()) {
            try {
                showMain(true);
                initActionBar();
                load();
            } catch (Exception e) {
                LogUtils.log(getClass(), "failed to create layout", e);
            }
        }
    }

    /**
     * Keeps the menu so onResume can rebuild its items later.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        menu.clear();
        addMenuItems(menu);
    }

    /**
     * The three known item IDs are dispatched to overridable hooks. The super result is still
     * returned, so selection handling goes on past this fragment.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                onSearchClick(item);
                break;
            case R.id.menu_notifications:
                onNotificationsClick(item);
                break;
            case R.id.menu_upload:
                onAddContentClick(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSearchClick(MenuItem searchItem) {}

    public void onNotificationsClick(MenuItem notificationsItem) {}

    public void onAddContentClick(MenuItem addContentItem) {}

    @Override public void onStart() {
        super.onStart();
        // A pane is shown only when the fragment is attached with a view; load is not called here.
        if (isLiving() && !NetworkUtils.isOnline(utkActivity) && needsInternet()) showNoNetwork(true);
    }

    @Override public void onResume() {
        super.onResume();
        // Only the fragment at the top of the activity's stack refreshes the menu and action bar,
        // which stops hidden fragments lower in the stack from overwriting them.
        if (!utkActivity.fragmentStack.isEmpty() && utkActivity.fragmentStack.get(utkActivity.fragmentStack.size() - 1).equals(this)) {
            addMenuItems(menu);
            initActionBar();
        }
    }

    /**
     * The cached wheel is cleared with the view, so setProgressWheelColor looks it up again in the
     * next view.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        contentLayout = null;
        progressWheel = null;
    }

    /**
     * Blends from the given color to this fragment's color, updating the status bar on each frame
     * as well. The flag stays true until the animator's end callback clears it and applies the
     * final action bar.
     */
    public void onResumeAnimation(final int previousColor) {
        isAnimationRunning = true;
        if (actionBarColor() != 0 && isLiving()) {
            // A running blend is ended first, so only one animator drives the bar.
            if (animator != null && (animator.isRunning() || animator.isStarted())) {
                animator.end();
                animator = null;
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(Constants.ENABLE_ANIMATIONS ? getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0);
            animator.setRepeatCount(0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float progress = (float) valueAnimator.getAnimatedValue();
                    final int newColor = Helper.blendColors(actionBarColor(), previousColor, progress);
                    utkActivity.getDummyActionBar().setBackgroundColor(newColor);
                    TintedStatusBarApi.setColor(newColor, utkActivity);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    isAnimationRunning = true;
                }

                @Override public void onAnimationEnd(Animator animation) {
                    isAnimationRunning = false;
                    initActionBar();
                }

                @Override public void onAnimationCancel(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}
            });
            animator.start();
        }
    }

    /**
     * Both retry buttons call load again; clicks after the view is gone are ignored.
     */
    @Override public void onClick(View view) {
        if (isLiving()) {
            switch (view.getId()) {
                case R.id.layout_btn_error:
                    load();
                    break;
                case R.id.layout_btn_no_network:
                    load();
                    break;
            }
        }
    }

    /**
     * Does nothing by default. It runs from onViewCreated and from both retry buttons.
     */
    public void load() {

    }

    /**
     * True only while the fragment is added, not detached, not being removed and still has a view;
     * many callbacks check this before touching views.
     */
    public boolean isLiving() {
        return isAdded() &&
                !isDetached() &&
                !isRemoving() &&
                getView() != null;
    }

    /**
     * The failure layout is inflated with no parent because it becomes the fragment's root view.
     * If inflation or lookup throws, the error is logged and topLayout is returned as it stands.
     */
    private View getViews() {
        try {
            View failureLayoutView = LayoutInflater.from(utkActivity).inflate(R.layout.include_failure, null);

            topLayout = failureLayoutView.findViewById(R.id.top_layout);
            progressLayout = (ViewGroup) failureLayoutView.findViewById(R.id.layout_progress_layout);
            emptyLayout = (ViewGroup) failureLayoutView.findViewById(R.id.layout_empty_layout);
            errorLayout = (ViewGroup) failureLayoutView.findViewById(R.id.layout_error_layout);
            noNetworkLayout = (ViewGroup) failureLayoutView.findViewById(R.id.layout_no_network_layout);

            tvError = (TextView) failureLayoutView.findViewById(R.id.layout_error_text);
            btnError = (Button) failureLayoutView.findViewById(R.id.layout_btn_error);
            btnNoNetwork = (Button) failureLayoutView.findViewById(R.id.layout_btn_no_network);

            // The getParent check keeps the content from being added twice, since addView throws
            // for a child that already has a parent.
            if (topLayout instanceof ViewGroup && contentLayout.getParent() == null) {
                ((ViewGroup) topLayout).addView(contentLayout);
            }

            btnError.setOnClickListener(this);
            btnNoNetwork.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.log(getClass(), "Failed to get Views.", e);
        }
        return topLayout;
    }

    /**
     * Does nothing when animations are disabled or topLayout is missing.
     */
    public void setProgressWheelColor(int color) {
        if (isLiving() && Constants.ENABLE_ANIMATIONS && topLayout != null) {
            // Looked up once per view and then cached.
            if (progressWheel == null) progressWheel = (ProgressWheel) topLayout.findViewById(R.id.progresswheel);
            progressWheel.setBarColor(color);
        }
    }

    /**
     * All five show methods do nothing when ENABLE_ANIMATIONS is false. Showing a pane hides the
     * other four, brings it to the front and plays the slide-in only if it was not already
     * visible. Hiding uses INVISIBLE, so the pane keeps its layout space, and any exception is
     * logged.
     */
    public void showMain(boolean show) {
        if (Constants.ENABLE_ANIMATIONS) {
            try {
                if (show) {
                    showProgress(false);
                    showEmpty(false);
                    showError(false, null);
                    showNoNetwork(false);
                    contentLayout.bringToFront();
                    if (contentLayout.getVisibility() != View.VISIBLE) {
                        contentLayout.setVisibility(View.VISIBLE);
                        if (Constants.ENABLE_ANIMATIONS) YoYo.with(Techniques.SlideInDown).duration(400).playOn(contentLayout);
                    }
                } else {
                    if (contentLayout.getVisibility() == View.VISIBLE) contentLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                LogUtils.log(BaseFragment.class, "Failed to show Main Layout.");
            }
        }
    }

    /**
     * The wheel is looked up on each call. It spins when shown and stops only if the progress pane
     * was visible when hidden.
     */
    public void showProgress(boolean show) {
        if (Constants.ENABLE_ANIMATIONS) {
            try {
                ProgressWheel wheel = (ProgressWheel) topLayout.findViewById(R.id.progresswheel);
                if (show) {
                    wheel.spin();
                    showMain(false);
                    showEmpty(false);
                    showError(false, null);
                    showNoNetwork(false);
                    progressLayout.bringToFront();
                    if (progressLayout.getVisibility() != View.VISIBLE) {
                        progressLayout.setVisibility(View.VISIBLE);
                        if (Constants.ENABLE_ANIMATIONS) YoYo.with(Techniques.SlideInDown).duration(400).playOn(progressLayout);
                    }
                } else {
                    if (progressLayout.getVisibility() == View.VISIBLE) {
                        wheel.stopSpinning();
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                LogUtils.log(BaseFragment.class, "Failed to show Progress Layout.");
            }
        }
    }

    public void showEmpty(boolean show) {
        if (Constants.ENABLE_ANIMATIONS) {
            try {
                if (show) {
                    showMain(false);
                    showProgress(false);
                    showError(false, null);
                    showNoNetwork(false);
                    emptyLayout.bringToFront();
                    if (emptyLayout.getVisibility() != View.VISIBLE) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        if (Constants.ENABLE_ANIMATIONS) YoYo.with(Techniques.SlideInDown).duration(400).playOn(emptyLayout);
                    }
                } else {
                    if (emptyLayout.getVisibility() == View.VISIBLE) emptyLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                LogUtils.log(BaseFragment.class, "Failed to show Empty Layout.");
            }
        }
    }

    /**
     * The message is set on every show, even when the pane is already visible, so a second error
     * replaces the text. Callers that only hide it pass null.
     */
    public void showError(boolean show, String errorText) {
        if (Constants.ENABLE_ANIMATIONS) {
            try {
                if (show) {
                    showMain(false);
                    showProgress(false);
                    showEmpty(false);
                    showNoNetwork(false);
                    tvError.setText(errorText);
                    errorLayout.bringToFront();
                    if (errorLayout.getVisibility() != View.VISIBLE) {
                        errorLayout.setVisibility(View.VISIBLE);
                        if (Constants.ENABLE_ANIMATIONS) YoYo.with(Techniques.SlideInDown).duration(400).playOn(errorLayout);
                    }
                } else {
                    if (errorLayout.getVisibility() == View.VISIBLE) errorLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                LogUtils.log(BaseFragment.class, "Failed to show Error Layout.");
            }
        }
    }

    /**
     * Called from onStart when the device is offline; its retry button reloads through onClick.
     */
    public void showNoNetwork(boolean show) {
        if (Constants.ENABLE_ANIMATIONS) {
            try {
                if (show) {
                    showMain(false);
                    showProgress(false);
                    showEmpty(false);
                    showError(false, null);
                    noNetworkLayout.bringToFront();
                    if (noNetworkLayout.getVisibility() != View.VISIBLE) {
                        noNetworkLayout.setVisibility(View.VISIBLE);
                        if (Constants.ENABLE_ANIMATIONS) YoYo.with(Techniques.SlideInDown).duration(400).playOn(noNetworkLayout);
                    }
                } else {
                    if (noNetworkLayout.getVisibility() == View.VISIBLE) noNetworkLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                LogUtils.log(BaseFragment.class, "Failed to show No Network Layout.");
            }
        }
    }
}
