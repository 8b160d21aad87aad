/*
 * Base for the app's Robolectric tests. It starts one NetworkStandIn per run, resets process-wide
 * state and animation speed before each test, and offers helpers that drive both the app and the
 * server. Server-side setup (register, login, upload, call, fetch) goes straight to NetworkStandIn
 * through it as an HTTP proxy. Screen helpers (startMain, openDrawerItem, rows, the dialog
 * helpers) act on the UI and then advance the main looper with idle() or waitUntil(). Anything
 * that reads network answers must poll with waitUntil, because answers are delivered on other
 * threads and reach the screens only when the looper runs.
 */
package io.utk;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.shadows.ShadowToast;
import io.utk.ui.fragment.BaseFragment;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.animation.ValueAnimator;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.utk.creator.texturepack.R;
import io.utk.standin.NetworkStandIn;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AdUtils;
import io.utk.util.ShareUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with its requests going through the network stand-in, which
 * starts once with the seed file (users admin, moderator and player).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Starts the stand-in once per run. Test classes with their own shadows run in other sandboxes
     * (other class loaders), so it is kept in the system properties, where every sandbox finds it.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        // The property holds the object itself, not a string, so this check also sees a server
        // started from another sandbox.
        if (System.getProperties().get("utk.standin") == null) {
            NetworkStandIn standIn = new NetworkStandIn("stubs/io/utk/standin/seed.json");
            // The port it actually listens on is read back with getPort below.
            standIn.start(0);
            System.getProperties().put("utk.standin", standIn);
            System.setProperty("utk.proxy", "127.0.0.1:" + standIn.getPort());
        }
    }

    /**
     * Sets the server status the stand-in hands out.
     */
    public static void setApiStatus(int status) throws Exception {
        Object standIn = System.getProperties().get("utk.standin");
        // Called by reflection because the stored object may come from another sandbox's class
        // loader, where a cast to NetworkStandIn would fail. startStandIn must have run first.
        standIn.getClass().getMethod("setApiStatus", int.class).invoke(standIn, status);
    }

    /**
     * Animators end at once, as with the system's animations turned off, so endless ones (the
     * welcome screen's slideshow) cannot keep the looper busy forever.
     */
    @Before
    public void endAnimatorsAtOnce() {
        // setDurationScale is a hidden static method of ValueAnimator, so it is reached by
        // reflection with a scale of 0.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    /**
     * Each test starts as a new process of the app would: the share prompt's throttle and the ads
     * (process wide) are not carried over from an earlier test.
     */
    @Before
    public void newProcess() {
        // Set to 0 so no showing from an earlier test is remembered.
        ReflectionHelpers.setStaticField(ShareUtils.class, "last_shown", 0L);
        // Dropped so no ads object from an earlier test is reused.
        AdUtils.adMobAds = null;
    }

    /**
     * Resources made with the public constructor (as AppCompat's are) load framework drawables
     * through the system class loader, which on this host is not the app's: give them the app's.
     */
    @Before
    public void appClassLoaderForResources() {
        // A dynamic proxy implements the callbacks interface. Every callback returns void, so
        // answering null suits all of them, and only onActivityPreCreated does work, before the
        // activity's onCreate inflates its layout.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getName().equals("onActivityPreCreated")) {
                                    Activity activity = (Activity) args[0];
                                    // mClassLoader is a private field of Resources; it gets the
                                    // activity's class loader, which loaded the app's classes.
                                    ReflectionHelpers.setField(activity.getResources(), "mClassLoader", activity.getClassLoader());
                                    // Clearing the cached inflater means one made before the
                                    // loader change is not used.
                                    ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
                                }
                                return null;
                            }
                        }));
    }

    /**
     * Requests still under way belong to this test's screens: they must not answer into the next.
     */
    @After
    public void cancelRequests() {
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
    }

    /**
     * Runs the main looper until the condition holds: answers arrive from other threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 60 s of real time, not looper time; on timeout the wait throws
        // AssertionError.
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before the first idle, so one that already holds returns
        // without running the looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            // The short real sleep gives background threads time to deliver between looper rounds.
            Thread.sleep(10);
        }
    }

    /**
     * Moves the clock a little and runs what is due.
     */
    public static void idle() {
        // Each call moves the looper clock by 500 ms and runs every task due by then, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sends a multipart POST (or a GET without parts) to a portal URL through the stand-in, as a
     * test's own setup, and returns the JSON answer. A byte[] value goes as a file part.
     */
    public static JSONObject call(String url, Object... parts) throws Exception {
        return new JSONObject(fetch(url, parts));
    }

    /**
     * The same, answering the body as text.
     */
    public static String fetch(String url, Object... parts) throws Exception {
        // https is rewritten to http so the request reaches the proxy in plain form rather than as
        // a tunnel, letting NetworkStandIn answer it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("https://", "http://")).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1",
                        Integer.parseInt(System.getProperty("utk.proxy").replaceAll(".*:", "")))));
        // Without parts the connection stays a plain GET; any part makes it a POST through
        // setDoOutput.
        if (parts.length > 0) {
            String boundary = "test" + System.nanoTime();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // parts is read as name, value pairs, so it must have even length; e.g. ("name", "x",
            // "pics[]", bytes) makes a text part name=x and a file part pics[].
            for (int i = 0; i < parts.length; i += 2) {
                // A byte[] value is sent raw, with a filename equal to its field name; any other
                // value goes as its String.valueOf text in UTF-8.
                boolean file = parts[i + 1] instanceof byte[];
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                        + (file ? "; filename=\"" + parts[i] + "\"" : "") + "\r\n\r\n").getBytes("UTF-8"));
                body.write(file ? (byte[]) parts[i + 1] : String.valueOf(parts[i + 1]).getBytes("UTF-8"));
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary carries two trailing dashes, which end the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
        }
        // getInputStream throws IOException for an HTTP error status, so such answers end the call
        // instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // The whole body is decoded as UTF-8 only after all 8 KiB chunks are read, so
            // multi-byte characters split across chunks stay whole.
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Uploads an item of a type with one tag through the portal's submit route as a user, with a
     * screenshot and the file, seed or address its type needs, and returns its id.
     */
    public static long upload(String user, String password, int type, String name, int tag) throws Exception {
        // login registers the user first, so any name works; its uid and token sign the upload.
        JSONObject login = login(user, password);
        ByteArrayOutputStream png = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
        // Type 5 (the skins route) gets a 64x32 picture, which also serves as its file; the others
        // get a 480x270 screenshot.
        ImageIO.write(new BufferedImage(type == 5 ? 64 : 480, type == 5 ? 32 : 270, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The zip holds one empty level.dat entry and is the file for the map and texture pack
        // routes.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("level.dat"));
        }
        String[] fileParts = {null, "map", "mod", "seed", "ip", "skin", "texturepack"};
        // Each type sends its own file value, e.g. type 3 sends the text 42 as seed to the seeds
        // route, and type 4 an address as ip. Port 19132 is sent for every type.
        Object file = type == 5 ? png.toByteArray() : type == 2 ? "function useItem() {}".getBytes("UTF-8") : type == 3 ? "42" : type == 4 ? "127.0.0.1" : zip.toByteArray();
        JSONObject answer = call("http://api.portal.example/nocache/" + new String[]{"", "maps", "mods", "seeds", "servers", "skins", "texturepacks"}[type] + "/add",
                "me", login.getLong("uid"), "token", login.getString("token"), "name", name, "description", "Uploaded by a test.",
                "tags[]", tag, "pics[]", png.toByteArray(), "port", 19132, fileParts[type], file);
        // Only code 201 counts as success; any other answer fails the test with the full JSON.
        if (answer.getInt("code") != 201) throw new AssertionError(answer.toString());
        return answer.getLong("id");
    }

    /**
     * Registers a user on the stand-in; an existing name is left as it is.
     */
    public static void register(String name, String password) throws Exception {
        // The answer is not read, so the call passes whether the name was new or taken.
        call("http://api.portal.example/nocache/user/register", "name", name, "email", name + "@mail.example",
                "password", password, "referer", "", "accountSource", "-2");
    }

    /**
     * Puts a portal account on the device as the account authenticator does after a login.
     */
    public static Account signIn(String name, String password) throws Exception {
        JSONObject login = login(name, password);
        // Fails unless the login answer has success 1, so an account is only added for a login
        // that worked.
        if (login.getInt("success") != 1) throw new AssertionError(login.toString());
        Account account = new Account(name, UTKActivity.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Bundle userData = new Bundle();
        userData.putString("USER_ID", Long.toString(login.getLong("uid")));
        // optString and optInt give an empty string and 0 when the answer lacks email or rank.
        userData.putString("USER_EMAIL", login.optString("email"));
        userData.putString("USER_RANK", Integer.toString(login.optInt("rank")));
        // All user data goes in as strings under USER_ID, USER_EMAIL and USER_RANK; the token goes
        // under AUTH_TOKEN_TYPE next.
        accountManager.addAccountExplicitly(account, password, userData);
        accountManager.setAuthToken(account, UTKActivity.AUTH_TOKEN_TYPE, login.getString("token"));
        return account;
    }

    /**
     * Starts the main screen (as a guest when no account is on the device) and lets it settle.
     */
    public static UTKActivity startMain() {
        // isGuest is passed as true; setup() runs create, start and resume before one idle round.
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class, new Intent().putExtra("isGuest", true)).setup().get();
        idle();
        return activity;
    }

    public static Fragment top(UTKActivity activity) {
        // The last fragment on fragmentStack is the one shown; an empty stack throws
        // IndexOutOfBoundsException.
        return activity.fragmentStack.get(activity.fragmentStack.size() - 1);
    }

    /** Signs a portal user in, as a test's own setup; the answer holds uid and token. */
    public static JSONObject login(String name, String password) throws Exception {
        register(name, password);
        // The answer is returned unchecked; signIn is the helper that insists on success.
        return call("http://api.portal.example/nocache/user/login", "name", name, "password", password);
    }

    public static void openDrawerItem(UTKActivity activity, int position) {
        // The drawer is opened and the looper run before its list is read, so its items exist when
        // clicked.
        activity.drawerLayout.openDrawer(Gravity.START);
        idle();
        ListView items = (ListView) activity.findViewById(R.id.activity_utk_drawer_start).findViewById(android.R.id.list);
        // The position doubles as the item id, as for an adapter whose ids are its positions.
        items.performItemClick(items, position, position);
        idle();
    }

    /** The top screen's list once it holds at least {@code rows} rows. */
    public static ListView rows(final UTKActivity activity, final int rows) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment's view is null until it is created, so the condition reports false
                // instead of failing.
                View view = top(activity).getView();
                ListView list = view == null ? null : (ListView) view.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= rows;
            }
        });
        // One more idle round runs what the new rows posted before the list is returned.
        idle();
        return (ListView) top(activity).getView().findViewById(android.R.id.list);
    }

    /** The items of the latest list dialog. */
    public static List<String> dialogItems() {
        // The latest dialog must be a support AlertDialog with a list; items are read by their
        // toString text.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    /** Taps an item of the latest list dialog. */
    public static void clickDialogItem(String item) {
        // Finds the item by exact text; a missing one fails with the full list of items.
        int i = dialogItems().indexOf(item);
        if (i < 0) throw new AssertionError(item + " is not in " + dialogItems());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        idle();
    }

    /** The same, and puts the account on the device. */
    public static JSONObject account(String name, String password) throws Exception {
        // signIn logs in again; the answer returned is the first login's, with uid and token.
        JSONObject login = login(name, password);
        signIn(name, password);
        return login;
    }

    /** The first view of that class under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Pre-order: root itself is tested before its children, and the first match in child order
        // wins.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static View window() {
        // A dialog must have been shown; this is its whole window, not only its content.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into the first text field of the latest dialog. */
    public static void type(String text) {
        // The first EditText in depth-first order gets the text; setText replaces what was there.
        find(window(), EditText.class).setText(text);
    }

    /** Clicks the button of the latest dialog that shows text. */
    public static void press(String text) {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText can match more views than wanted, so only a Button whose text is
        // exactly equal is clicked, followed by one idle round.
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
        // Gives an empty string when there is no dialog or it has no message view, so callers can
        // compare without null checks.
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a toast with that text (answers arrive from the network). */
    public static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a newer toast with other text hides an
                // earlier match.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for the error panel of the screen on top and returns its text. */
    public static String error(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The top fragment must be a BaseFragment; its errorLayout is null until the
                // fragment sets it.
                View error = ((BaseFragment) top(activity)).errorLayout;
                return error != null && error.getVisibility() == View.VISIBLE;
            }
        });
        // The text comes from layout_error_text in the top fragment's view.
        return ((TextView) top(activity).getView().findViewById(R.id.layout_error_text)).getText().toString();
    }
}
