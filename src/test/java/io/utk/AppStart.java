package io.utk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
        if (next != null && HelloActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity hello = Robolectric.buildActivity(HelloActivity.class, next).setup().get();
            show(hello, "welcome");
            hello.findViewById(R.id.layout_hello_tv_guest).performClick();
            main = Robolectric.buildActivity(UTKActivity.class, shadowOf(hello).getNextStartedActivity()).setup().get();
        }
        show(main, "home");
        main.findViewById(R.id.layout_home_btn_maps).performClick();
        show(main, "maps");
    }

    private static void show(Activity activity, String name) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String screen = activity instanceof UTKActivity && !((UTKActivity) activity).fragmentStack.isEmpty()
                ? ((UTKActivity) activity).fragmentStack.get(((UTKActivity) activity).fragmentStack.size() - 1).getClass().getSimpleName()
                : activity.getClass().getSimpleName();
        System.out.println("Screen shown: " + screen + " (" + png + ")");
    }
}
