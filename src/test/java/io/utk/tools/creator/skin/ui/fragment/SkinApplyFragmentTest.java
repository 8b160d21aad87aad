/*
 * Drives the apply screen for a blank 64x64 skin through its three targets, in an order that
 * matters because each step changes shared device state. The game and BlockLauncher buttons first
 * show a not-installed toast. After install registers a fake package, the game path writes the
 * skin file but fails on the missing options file. The launcher path starts a SET_SKIN intent
 * pointing at the skin saved under the skin directory. The third button must end in an error alert
 * without starting any activity.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;

import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.settle;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragmentTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmaps that can be created and written as PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinApplyFragmentTest extends AppTestCase {

    @Test
    public void aSkinGoesToTheGameOrBlockLauncherAndImgurIsUnreachable() throws Exception {
        UTKActivity activity = startMain();
        activity.switchFragments(SkinApplyFragment.newInstance("apply_skin", new CreateSkin("apply_skin", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))));
        // Several looper passes let the fragment switch and layout finish before views are looked
        // up.
        settle();
        // The not-found notice is visible because no BlockLauncher package has been registered
        // yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_apply_skin_blocklauncher_not_found).getVisibility());

        activity.findViewById(R.id.layout_apply_skin_btn_minecraftpe).performClick();
        assertEquals("Minecraft PE is not installed on your device!", ShadowToast.getTextOfLatestToast());
        install(activity, "com.mojang.minecraftpe");
        // The game has not made its options yet: the skin file is written, the options fail.
        Option.MCPE_OPTIONS.delete();
        activity.findViewById(R.id.layout_apply_skin_btn_minecraftpe).performClick();
        assertTrue(LocalSkin.CUSTOM_SKIN_FILE.isFile());
        // The alert text is also the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(alert(), alert().startsWith("Failed to save Skin to " + LocalSkin.CUSTOM_SKIN_FILE));

        activity.findViewById(R.id.layout_apply_skin_btn_blocklauncher).performClick();
        assertEquals("BlockLauncher is not installed on your device!", ShadowToast.getTextOfLatestToast());
        install(activity, "net.zhuoweizhang.mcpelauncher");
        activity.findViewById(R.id.layout_apply_skin_btn_blocklauncher).performClick();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_SKIN", launcher.getAction());
        // The launcher receives an absolute file path as intent data, named after the skin's name
        // plus ".png".
        assertEquals(new File(ContentUtil.SKIN_DIRECTORY, "apply_skin.png").getAbsolutePath(), launcher.getDataString());
        assertEquals("image/png", launcher.getType());

        activity.findViewById(R.id.layout_apply_skin_btn_minecraftnet).performClick();
        // The network step finishes off the main thread, so the test polls until the alert text
        // appears instead of checking once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return alert().startsWith("Something went wrong.");
            }
        });
        // Null shows that the failed third button launched nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Registers a PackageInfo carrying only the package name with Robolectric's shadow package
     * manager, so later lookups of that name find an installed package; SkinCreatorFragmentTest
     * uses it too.
     */
    static void install(UTKActivity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
