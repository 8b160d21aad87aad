/*
 * Builds the home screen, where one click handler routes buttons for six content categories, five
 * tools and two moderation screens through utkActivity.switchFragments. load appends a web feed
 * when the device is online and shows the moderation row only when some user holds permission 8.
 * The banner label keeps a hidden tap counter. Rapid taps pulse it, the ninth starts a repeating
 * colour flash on a shared Handler, and later taps stop the flash and slide the banner out and
 * back. onResume and onPause cancel any pending flash frames and reset the banner colour, so
 * flashing never continues off screen.
 */
package io.utk.ui.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import io.utk.Constants;
import io.utk.creator.texturepack.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorListFragment;
import io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabs;
import io.utk.ui.fragment.moderation.ModerationLogFragment;
import io.utk.ui.fragment.moderation.ReportsListFragment;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;
import io.utk.widget.SocialBarView;

/**
 * {@link io.utk.ui.fragment.BaseFragment} that displays some normal
 * {@link android.widget.Button}s linking to the {@link io.utk.ui.fragment.BrowseContentFragment}.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvBanner;

    private Button btnMaps;
    private Button btnMods;
    private Button btnSeeds;
    private Button btnServers;
    private Button btnSkins;
    private Button btnTexturePacks;

    private Button btnSkinCreator;
    private Button btnTexturePackCreator;
    private Button btnTexturePackConverter;
    private Button btnMCPESettings;
    private Button btnColorChanger;

    private Button btnReports;
    private Button btnModerationLog;

    private SocialBarView socialBarView;
    private LinearLayout moderationLayout;
    private LinearLayout listFragment;

    /**
     * Counts consecutive quick banner taps. It resets to 1 when the gap exceeds 500 ms and is set
     * to 0 after a flash is stopped.
     */
    private int bannerClicks;
    /**
     * Time of the previous banner tap in milliseconds, used to judge whether the next tap
     * continues the series.
     */
    private long lastBannerClick;
    /**
     * Null until the first flash; colorFlash creates it. Whether it is non-null decides if taps
     * three to eight stop the flash.
     */
    private Handler handler;

    @Override
    public int actionBarColor() {
        return getColor(0);
    }

    @Override
    public CharSequence actionBarTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_home, container, false);
        // The grey background is set in code on top of the inflated layout.
        rootView.setBackgroundColor(getResources().getColor(R.color.primary_gray));

        tvBanner = (TextView) rootView.findViewById(R.id.layout_home_tv_banner);

        btnMaps     = (Button) rootView.findViewById(R.id.layout_home_btn_maps);
        btnMods     = (Button) rootView.findViewById(R.id.layout_home_btn_mods);
        btnSeeds    = (Button) rootView.findViewById(R.id.layout_home_btn_seeds);
        btnServers  = (Button) rootView.findViewById(R.id.layout_home_btn_servers);
        btnSkins    = (Button) rootView.findViewById(R.id.layout_home_btn_skins);
        btnTexturePacks = (Button) rootView.findViewById(R.id.layout_home_btn_texturepacks);

        btnSkinCreator              = (Button) rootView.findViewById(R.id.layout_home_btn_skin_creator);
        btnTexturePackCreator       = (Button) rootView.findViewById(R.id.layout_home_btn_texturepack_creator);
        btnTexturePackConverter     = (Button) rootView.findViewById(R.id.layout_home_btn_texturepack_converter);
        btnMCPESettings             = (Button) rootView.findViewById(R.id.layout_home_btn_mcpe_settings);
        btnColorChanger             = (Button) rootView.findViewById(R.id.layout_home_btn_color_changer);

        btnReports = (Button) rootView.findViewById(R.id.layout_home_btn_reports);
        btnModerationLog = (Button) rootView.findViewById(R.id.layout_home_btn_moderation_log);

        socialBarView   = (SocialBarView) rootView.findViewById(R.id.layout_home_social_bar);
        moderationLayout = (LinearLayout) rootView.findViewById(R.id.layout_home_moderation_layout);
        listFragment    = (LinearLayout) rootView.findViewById(R.id.layout_home_list_fragment);

        tvBanner.setText("UTK.io");

        ViewUtils.ripple(tvBanner).setOnClickListener(this);
        ViewUtils.ripple(btnMaps).setOnClickListener(this);
        ViewUtils.ripple(btnMods).setOnClickListener(this);
        ViewUtils.ripple(btnSeeds).setOnClickListener(this);
        ViewUtils.ripple(btnServers).setOnClickListener(this);
        ViewUtils.ripple(btnSkins).setOnClickListener(this);
        ViewUtils.ripple(btnTexturePacks).setOnClickListener(this);
        ViewUtils.ripple(btnSkinCreator).setOnClickListener(this);
        ViewUtils.ripple(btnTexturePackCreator).setOnClickListener(this);
        ViewUtils.ripple(btnTexturePackConverter).setOnClickListener(this);
        ViewUtils.ripple(btnMCPESettings).setOnClickListener(this);
        ViewUtils.ripple(btnColorChanger).setOnClickListener(this);
        ViewUtils.ripple(btnReports).setOnClickListener(this);
        ViewUtils.ripple(btnModerationLog).setOnClickListener(this);

        // setTracker returns the bar itself, so the five user handles are set in the same chain.
        socialBarView.setTracker(utkActivity.utkApplication.getTracker())
                .setUsers("ExampleSite", "ExampleCreator", "ExampleChannel", "ExampleCreator", "Example.site");

        return rootView;
    }

    @Override
    public boolean needsInternet() {
        // The screen works offline; only the web feed needs a connection, and loadFeed checks that
        // itself.
        return false;
    }

    @Override
    public void load() {
        // The feed is started before the main content is shown; loadFeed does nothing if the view
        // is gone or offline.
        loadFeed();

        showMain(true);

        // Moderation buttons are visible only when at least one user holds permission 8; the
        // main screen reloads the screen on top when an account is added or picked.
        if(UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
            moderationLayout.setVisibility(View.GONE);
        } else {
            moderationLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels flash frames so the loop does not run while the screen is returning. The Handler
        // object is kept, so taps three to eight afterwards still take the stop branch.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        if(tvBanner != null) {
            // Resets the banner colour in case a flash was halted on a random colour.
            tvBanner.setBackgroundColor(Constants.COLOR_MAIN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the self-reposting flash loop while the screen is paused.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        if(tvBanner != null) {
            tvBanner.setBackgroundColor(Constants.COLOR_MAIN);
        }
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        int buttonId = clickedView.getId();

        // Banner taps only count when animations are enabled; otherwise they are ignored.
        if(buttonId == tvBanner.getId()) {
            if(Constants.ENABLE_ANIMATIONS) {
                long time = System.currentTimeMillis();
                // Example: taps at 0, 300 and 900 ms give counts 1, 2, then 1 again, because the
                // last gap is 600 ms.
                if((time - lastBannerClick) > 500) {
                    bannerClicks = 1;
                } else {
                    bannerClicks++;
                }

                // The ninth quick tap in a row starts the colour flash.
                if (bannerClicks == 9) {
                    colorFlash(tvBanner);
                } else if(bannerClicks == 14 || (handler != null && bannerClicks > 2 && bannerClicks < 9)) {
                    // hide
                    handler.removeCallbacksAndMessages(null);
                    // Reached on the fourteenth tap, or on taps three to eight once a Handler
                    // exists. It cancels the flash, slides the banner up, and brings it back down
                    // after 1600 ms. Example series: taps 1–8 pulse, 9 flashes, 10–13 pulse, 14
                    // stops.
                    YoYo.with(Techniques.SlideOutUp).playOn(tvBanner);
                    YoYo.with(Techniques.SlideInDown).delay(1600).playOn(tvBanner);

                    int defaultColor = Constants.COLOR_MAIN;
                    // The action bar and banner both return to the main colour, undoing the last
                    // flash frame.
                    utkActivity.getDummyActionBar().setBackgroundColor(defaultColor);
                    tvBanner.setBackgroundColor(defaultColor);

                    // Clearing the handler means the next tap series pulses again until a new
                    // flash starts.
                    handler = null;
                    bannerClicks = 0;
                } else {
                    YoYo.with(Techniques.Pulse).playOn(tvBanner);
                    // The toast appears only on the first tap of a series, not on every pulse.
                    if(bannerClicks == 1)
                        Toast.makeText(getActivity(), "0.2.6", Toast.LENGTH_SHORT).show();
                }

                // Recorded after the count is updated, so each gap is measured between consecutive
                // taps.
                lastBannerClick = time;
            }
        } else {
            if (buttonId == btnMaps.getId()) {
                // Category buttons pass ids 1 to 6 to BrowseContentFragment and use their own
                // trimmed label as the screen title.
                utkActivity.switchFragments(BrowseContentFragment.newInstance(1), btnMaps.getText().toString().trim(), true);
            } else if (buttonId == btnMods.getId()) {
                utkActivity.switchFragments(BrowseContentFragment.newInstance(2), btnMods.getText().toString().trim(), true);
            } else if (buttonId == btnSeeds.getId()) {
                utkActivity.switchFragments(BrowseContentFragment.newInstance(3), btnSeeds.getText().toString().trim(), true);
            } else if (buttonId == btnServers.getId()) {
                utkActivity.switchFragments(BrowseContentFragment.newInstance(4), btnServers.getText().toString().trim(), true);
            } else if (buttonId == btnSkins.getId()) {
                utkActivity.switchFragments(BrowseContentFragment.newInstance(5), btnSkins.getText().toString().trim(), true);
            } else if (buttonId == btnTexturePacks.getId()) {
                utkActivity.switchFragments(BrowseContentFragment.newInstance(6), btnTexturePacks.getText().toString().trim(), true);
            } else if (buttonId == btnSkinCreator.getId()) {
                // Tool and moderation screens are opened without a title argument.
                utkActivity.switchFragments(new SkinCreatorListFragment());
            } else if (buttonId == btnTexturePackCreator.getId()) {
                utkActivity.switchFragments(new TexturePackCreatorListFragment());
            } else if (buttonId == btnTexturePackConverter.getId()) {
                utkActivity.switchFragments(new TexturePackConverterFragment());
            } else if (buttonId == btnMCPESettings.getId()) {
                utkActivity.switchFragments(new OptionsEditorTabs());
            } else if (buttonId == btnColorChanger.getId()) {
                utkActivity.switchFragments(new ColorChangerFragment());
            } else if (buttonId == btnReports.getId()) {
                utkActivity.switchFragments(new ReportsListFragment());
            } else if (buttonId == btnModerationLog.getId()) {
                utkActivity.switchFragments(new ModerationLogFragment());
            }
        }
    }

    public void loadFeed() {
        // Guarded by isLiving so a late call does nothing once the fragment is no longer usable.
        if(isLiving()) {
            if (!NetworkUtils.isOnline(getActivity())) {
                LogUtils.log(HomeFragment.class, "Won't load WebView because phone offline");
            } else {
                // check if WebView isn't already added
                if (getView() != null && getView().findViewById(R.id.fragment_webview_webview) == null) {
                    WebView wv = new WebView(getActivity());
                    wv.setId(R.id.fragment_webview_webview);
                    wv.setFocusable(false);

                    // Full width, wrapped height, weight 1, so it shares the remaining space in
                    // its parent.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    wv.setLayoutParams(params);

                    // With a WebViewClient set, links open inside this view instead of being
                    // handed to a browser.
                    wv.setWebViewClient(new WebViewClient());
                    wv.loadUrl(Constants.PROTOCOL + "goo.gl/vN4VY");
                    // Alpha 1 out of 255 gives a nearly transparent background behind the page.
                    wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    // On API 11 and later the WebView is drawn with a software layer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    ((ViewGroup) listFragment.getParent()).addView(wv);
                }
            }
        }
    }

    /**
     * Reuses the shared Handler, or creates it on first use, and clears any pending frames so only
     * one loop runs. The first frame comes after 100 ms, then each frame reposts itself every 50
     * ms.
     */
    private void colorFlash(final View view) {
        if(handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacksAndMessages(null);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] availableColors = new int[]{
                        Constants.COLOR_MAPS,
                        Constants.COLOR_MODS,
                        Constants.COLOR_SEEDS,
                        Constants.COLOR_SERVERS,
                        Constants.COLOR_SKINS,
                        Constants.COLOR_TEXTUREPACKS
                };
                // A random index into the six category colours; both the banner and the dummy
                // action bar take the chosen colour.
                int position = NumberUtils.randInt(0, availableColors.length - 1);

                int color = availableColors[position];
                view.setBackgroundColor(color);
                utkActivity.getDummyActionBar().setBackgroundColor(color);
                // The loop has no end condition of its own; it stops only when
                // removeCallbacksAndMessages clears the handler.
                handler.postDelayed(this, 50);
            }
        }, 100);
    }
}
