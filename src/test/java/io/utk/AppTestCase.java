package io.utk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.utk.standin.NetworkStandIn;
import io.utk.ui.activity.UTKActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with its requests going through the network stand-in, which
 * starts once with the seed file (users admin, moderator and player).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static NetworkStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new NetworkStandIn("stubs/io/utk/standin/seed.json");
            standIn.start(0);
            System.setProperty("utk.proxy", "127.0.0.1:" + standIn.getPort());
        }
    }

    /**
     * Frames run only as the test moves the clock, so endless animations (the welcome screen's
     * slideshow) cannot keep the looper busy forever.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper until the condition holds: answers arrive from other threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Moves the clock a little and runs what is due.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sends a multipart POST (or a GET without parts) to a portal URL through the stand-in, as a
     * test's own setup, and returns the JSON answer.
     */
    public static JSONObject call(String url, String... parts) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("https://", "http://")).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", standIn.getPort())));
        if (parts.length > 0) {
            String boundary = "test" + System.nanoTime();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < parts.length; i += 2) {
                body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
                        .append("\"\r\n\r\n").append(parts[i + 1]).append("\r\n");
            }
            body.append("--").append(boundary).append("--\r\n");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Registers a user on the stand-in; an existing name is left as it is.
     */
    public static void register(String name, String password) throws Exception {
        call("http://api.portal.example/nocache/user/register", "name", name, "email", name + "@mail.example",
                "password", password, "referer", "", "accountSource", "-2");
    }

    /**
     * Puts a portal account on the device as the account authenticator does after a login.
     */
    public static Account signIn(String name, String password) throws Exception {
        JSONObject login = call("http://api.portal.example/nocache/user/login", "name", name, "password", password);
        if (login.getInt("success") != 1) throw new AssertionError(login.toString());
        Account account = new Account(name, UTKActivity.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Bundle userData = new Bundle();
        userData.putString("USER_ID", Long.toString(login.getLong("uid")));
        userData.putString("USER_EMAIL", login.optString("email"));
        userData.putString("USER_RANK", Integer.toString(login.optInt("rank")));
        accountManager.addAccountExplicitly(account, password, userData);
        accountManager.setAuthToken(account, UTKActivity.AUTH_TOKEN_TYPE, login.getString("token"));
        return account;
    }

    /**
     * Starts the main screen (as a guest when no account is on the device) and lets it settle.
     */
    public static UTKActivity startMain() {
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class, new Intent().putExtra("isGuest", true)).setup().get();
        // AppCompat 23 wraps the resources with the system class loader, which here is not the
        // sandbox's: drawables named by class (a ProgressDialog's spinner) would not load.
        ReflectionHelpers.setField(Resources.class, activity.getResources(), "mClassLoader", Resources.class.getClassLoader());
        ReflectionHelpers.setField(Resources.class, activity.getResources(), "mDrawableInflater", null);
        idle();
        return activity;
    }

    public static Fragment top(UTKActivity activity) {
        return activity.fragmentStack.get(activity.fragmentStack.size() - 1);
    }
}
