package io.utk;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.BaseFragment;

/**
 * Helpers for the tests that work a screen through its dialogs and wait for its toasts.
 */
public abstract class ScreenTestCase extends AppTestCase {

    /** Registers a user (if new) and returns its login answer (uid, token). */
    public static JSONObject login(String name, String password) throws Exception {
        register(name, password);
        return call("http://api.portal.example/nocache/user/login", "name", name, "password", password);
    }

    /** The same, and puts the account on the device. */
    public static JSONObject account(String name, String password) throws Exception {
        JSONObject login = login(name, password);
        signIn(name, password);
        return login;
    }

    /** The first view of that class under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static View window() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into the first text field of the latest dialog. */
    public static void type(String text) {
        find(window(), EditText.class).setText(text);
    }

    /** Clicks the button of the latest dialog that shows text. */
    public static void press(String text) {
        ArrayList<View> views = new ArrayList<View>();
        window().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The message of the latest alert. */
    public static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a toast with that text (answers arrive from the network). */
    public static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for the error panel of the screen on top and returns its text. */
    public static String error(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View error = ((BaseFragment) top(activity)).errorLayout;
                return error != null && error.getVisibility() == View.VISIBLE;
            }
        });
        return ((TextView) top(activity).getView().findViewById(R.id.layout_error_text)).getText().toString();
    }
}
