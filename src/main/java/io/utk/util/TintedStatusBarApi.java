/*
 * Colours the window's status bar. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, or the window
 * does not draw the bar's background and setStatusBarColor has no visible effect.
 */
package io.utk.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class TintedStatusBarApi {

    /** Colours the status bar (API 21+; older systems keep theirs). */
    public static void setColor(int color, Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = a.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
