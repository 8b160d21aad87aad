/*
 * Checks the account authenticator against the backend through the AccountManager. It covers two
 * cases: a renewed token is rebuilt from the stored password and must pass the heartbeat, and a
 * password changed on the server leads to a login screen that updates only the password. The tests
 * share one application context, its AccountManager and one UTKAuthenticator built on them. Every
 * authenticator call goes through offMain, so the blocking request runs on a worker thread while
 * the test thread waits.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.util.API;
import io.utk.util.AccountUtils;

import static io.utk.authentication.UTKAuthenticatorActivityTest.field;
import static io.utk.ui.activity.UTKActivity.ACCOUNT_TYPE;
import static io.utk.ui.activity.UTKActivity.AUTH_TOKEN_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UTKAuthenticatorTest extends AppTestCase {

    final Context context = RuntimeEnvironment.getApplication();
    final AccountManager accounts = AccountManager.get(context);
    final UTKAuthenticator authenticator = new UTKAuthenticator(context);

    /** Runs a call that blocks on the network on another thread, as the account manager's callers do. */
    @SuppressWarnings("unchecked")
    static <T> T offMain(final Callable<T> work) throws Exception {
        // Slot 0 holds the call's value or the exception it threw. Slot 1 becomes non-null only
        // when the worker is done, so a call that legitimately returns null is not mistaken for
        // one still running.
        final Object[] result = new Object[2];
        new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    // An exception is kept as the result instead of being rethrown, so the caller
                    // receives it through the unchecked cast below.
                    result[0] = e;
                }
                result[1] = true;
            }
        }).start();
        // Blocks the test thread until the worker has set the done flag in slot 1.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return result[1] != null; }
        });
        return (T) result[0];
    }

    /**
     * The options bundle is always null here, and the response may be null when the test only
     * reads the returned bundle.
     */
    Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String type) throws Exception {
        return offMain(new Callable<Bundle>() {
            public Bundle call() throws Exception { return authenticator.getAuthToken(response, account, type, null); }
        });
    }

    @Test
    public void aRenewedTokenComesFromTheStoredPasswordAndPassesTheHeartbeat() throws Exception {
        register("authToken_user", "authToken-password");
        final Account account = signIn("authToken_user", "authToken-password");
        // signIn must leave a USER_ID user-data entry and a cached token on the account, which
        // these two lines read.
        final long uid = Long.parseLong(accounts.getUserData(account, "USER_ID"));
        final String old = accounts.peekAuthToken(account, AUTH_TOKEN_TYPE);
        // After invalidation, peekAuthToken returns null, so the token fetched below can only come
        // from the authenticator logging in again.
        AccountUtils.blockingInvalidateAndGetAuthToken(accounts, account, AUTH_TOKEN_TYPE);
        assertNull(accounts.peekAuthToken(account, AUTH_TOKEN_TYPE));

        // What the account manager asks the authenticator for then.
        final String token = getAuthToken(null, account, AUTH_TOKEN_TYPE).getString(AccountManager.KEY_AUTHTOKEN);
        // The renewed token equals the old one, and the authenticator also writes it back into the
        // AccountManager's cache.
        assertEquals(old, token);
        assertEquals(token, accounts.peekAuthToken(account, AUTH_TOKEN_TYPE));
        // The heartbeat is tried with the real token and with a made-up one; only the first is
        // accepted, which shows the check is not always true.
        assertTrue(offMain(new Callable<Boolean>() {
            public Boolean call() { return AccountUtils.blockingHeartbeat(context, accounts, account, token, uid); }
        }));
        assertFalse(offMain(new Callable<Boolean>() {
            public Boolean call() { return AccountUtils.blockingHeartbeat(context, accounts, account, "no-token", uid); }
        }));
        // Read-only tokens are never handed out: the login screen is asked for instead.
        assertNotNull(getAuthToken(null, account, "io.utk.AUTH_TOKEN.READ_ONLY").getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void aPasswordChangedElsewhereAsksToLogInAgainAndUpdatesOnlyThePassword() throws Exception {
        register("authRelogin_user", "authRelogin-password");
        Account account = signIn("authRelogin_user", "authRelogin-password");
        String uid = accounts.getUserData(account, "USER_ID");
        // Changes the password on the server with the current token, so the password the
        // AccountManager still holds no longer works.
        JSONObject changed = call(API.URL_USER_UPDATE_PASSWORD, "oldPassword", "authRelogin-password", "newPassword", "authRelogin-new",
                "me", uid, "token", accounts.peekAuthToken(account, AUTH_TOKEN_TYPE));
        assertEquals(1, changed.getInt("success"));
        // Dropping the cached token forces the authenticator to log in with the stored password,
        // which the server now rejects.
        accounts.invalidateAuthToken(ACCOUNT_TYPE, accounts.peekAuthToken(account, AUTH_TOKEN_TYPE));

        final UTKAuthenticatorActivityTest.Response response = new UTKAuthenticatorActivityTest.Response();
        // Instead of a token, the answer carries an intent to the login screen, prefilled with the
        // account name. The wrapped Response collects what the activity finally reports.
        Bundle answer = getAuthToken(new AccountAuthenticatorResponse(response), account, AUTH_TOKEN_TYPE);
        assertEquals("authRelogin_user", ((Intent) answer.getParcelable(AccountManager.KEY_INTENT)).getStringExtra("ACCOUNT_NAME"));
        UTKAuthenticatorActivity activity = UTKAuthenticatorActivityTest.open(answer);
        assertEquals("Please login again", ShadowToast.getTextOfLatestToast());
        assertEquals("authRelogin_user", field(activity, R.id.layout_authentication_login_name).getTextString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_authentication_login_with_utk_account).getVisibility());

        // Logging in with the new password must update the existing account in place: still one
        // account, same USER_ID, the new password, and a token delivered through the response.
        field(activity, R.id.layout_authentication_login_password).setText("authRelogin-new");
        activity.findViewById(R.id.layout_authentication_btn_login).performClick();
        // Blocks until the activity has reported its result to the AccountAuthenticatorResponse.
        response.await();
        assertEquals("authRelogin-new", accounts.getPassword(account));
        assertEquals(1, accounts.getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals(uid, accounts.getUserData(account, "USER_ID"));
        assertNotNull(response.result.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
