/*
 * Walks the app's start screens under Robolectric. It launches UTKActivity the way the launcher
 * does and follows it to HelloActivity when that is what it starts. It then continues as a guest,
 * opens the maps screen and prints the loaded items. show() runs the main looper before each
 * capture, so every step is launch, settle, capture, then click the next button. The NATIVE
 * graphics mode makes views draw real pixels, which the pictures need.
 */
package io.utk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import io.utk.content.model.Content;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.HelloActivity;
import io.utk.ui.activity.UTKActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (its host here): launches the launcher intent, prints which
 * screen shows and writes a picture of each screen under target/. Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), UTKActivity.class);
        Activity main = Robolectric.buildActivity(UTKActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // UTKActivity may start HelloActivity first; Robolectric records that intent without
        // running it, so the welcome screen is built here from it.
        if (next != null && HelloActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity hello = Robolectric.buildActivity(HelloActivity.class, next).setup().get();
            show(hello, "welcome");
            hello.findViewById(R.id.layout_hello_tv_guest).performClick();
            // The guest button on the welcome screen starts UTKActivity again; that new instance
            // replaces main for the rest of the walk.
            main = Robolectric.buildActivity(UTKActivity.class, shadowOf(hello).getNextStartedActivity()).setup().get();
        }
        show(main, "home");
        main.findViewById(R.id.layout_home_btn_maps).performClick();
        show(main, "maps");
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        // Stops quietly when the grid, its adapter or its items are missing, so a screen without
        // loaded content still ends the run; each item is cast to Content for its name.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            System.out.println("  " + ((Content) grid.getAdapter().getItem(i)).getName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // 50 rounds move the looper clock by 5 s in all and sleep about 1 s of real time, letting
        // answers from background threads reach the main thread before the picture is taken.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The host does not run the fragments' view animations to their end: the screen that left
        // is no longer drawn over the new one.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.activity_utk_container);
        if (container != null) container.clearDisappearingChildren();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The listener ignores the result code; the copy's completion is posted to the main
        // looper, which the idle() call below runs before the bitmap is written out.
        PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
            }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Names the screen by the top fragment on UTKActivity's fragmentStack, falling back to the
        // activity's class name for other activities or an empty stack.
        String screen = activity instanceof UTKActivity && !((UTKActivity) activity).fragmentStack.isEmpty()
                ? ((UTKActivity) activity).fragmentStack.get(((UTKActivity) activity).fragmentStack.size() - 1).getClass().getSimpleName()
                : activity.getClass().getSimpleName();
        System.out.println("Screen shown: " + screen + " (" + png + ")");
    }
}
