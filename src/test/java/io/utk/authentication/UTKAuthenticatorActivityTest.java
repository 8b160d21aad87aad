/*
 * Drives the account authenticator's screen as a user would. UTKAuthenticator.addAccount answers
 * with an intent, the screen is built from it, panels are opened by clicks and forms are filled
 * through their FloatLabeledEditText fields. A Response object receives what the screen reports
 * back to the account manager, and tests wait on it with await(). Server answers come from
 * NetworkStandIn and are awaited by polling either the Response or the latest showing dialog,
 * while checks the screen makes on its own are read at once. The tests cover login after a wrong
 * password, local checks of names and passwords, registration with a referrer, and password reset.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.util.API;

import static io.utk.ui.activity.UTKActivity.ACCOUNT_TYPE;
import static io.utk.ui.activity.UTKActivity.AUTH_TOKEN_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installing a custom shadow puts this class in its own sandbox, which is why AppTestCase keeps
 * its server in the system properties.
 */
@Config(shadows = UTKAuthenticatorActivityTest.DeviceAccountManager.class)
public class UTKAuthenticatorActivityTest extends AppTestCase {

    /** Robolectric's account manager refuses user data without a value; the device's stores none. */
    @Implements(AccountManager.class)
    public static class DeviceAccountManager extends ShadowAccountManager {
        @Implementation
        protected boolean addAccountExplicitly(Account account, String password, Bundle userData) {
            // Copies only entries with a non-null string value, so e.g. a null USER_RANK is not
            // stored at all, which the register test checks with getUserData returning null.
            Bundle values = new Bundle();
            for (String key : userData.keySet()) {
                if (userData.getString(key) != null) values.putString(key, userData.getString(key));
            }
            return super.addAccountExplicitly(account, password, values);
        }
    }

    /** What the AccountManager hears from the authenticator's screen. */
    public static class Response implements IAccountAuthenticatorResponse {
        /**
         * Set by onResult; await() waits for it.
         */
        public Bundle result;
        /**
         * The error code from onError; await() does not end on it, so an error alone makes await
         * time out after 60 s.
         */
        public int error;

        public void onResult(Bundle bundle) { result = bundle; }
        public void onRequestContinued() {}
        public void onError(int code, String message) { error = code; }
        /**
         * Returns null; the AccountAuthenticatorResponse wrapper here calls these methods
         * directly.
         */
        public IBinder asBinder() { return null; }

        public Response await() throws Exception {
            // Polls with waitUntil, since the result arrives only after the screen's network
            // request ends.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() { return result != null; }
            });
            return this;
        }
    }

    static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen of the intent the authenticator answered with. */
    public static UTKAuthenticatorActivity open(Bundle answer) {
        // The authenticator's answer carries the screen's intent under KEY_INTENT; the activity is
        // built from it and the looper run once.
        UTKAuthenticatorActivity activity = Robolectric.buildActivity(UTKAuthenticatorActivity.class,
                (Intent) answer.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        idle();
        return activity;
    }

    /** The authenticator's answer to AccountManager.addAccount, reporting to {@code response}. */
    public static UTKAuthenticatorActivity openAddAccount(Response response) {
        // The Response is wrapped in an AccountAuthenticatorResponse so that what the screen
        // reports reaches it.
        return open(new UTKAuthenticator(RuntimeEnvironment.getApplication())
                .addAccount(new AccountAuthenticatorResponse(response), ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, null));
    }

    static FloatLabeledEditText field(Activity activity, int id) {
        return (FloatLabeledEditText) activity.findViewById(id);
    }

    static void click(Activity activity, int id) {
        // Each click is followed by an idle round so the panel switch or request it starts has
        // run.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Fills the login panel and presses its button (the panel must show). */
    static void sendLogin(Activity activity, String name, String password) {
        field(activity, R.id.layout_authentication_login_name).setText(name);
        field(activity, R.id.layout_authentication_login_password).setText(password);
        click(activity, R.id.layout_authentication_btn_login);
    }

    /** The add-account screen as a user brings up its login fields. */
    static UTKAuthenticatorActivity openLogin(Response response) {
        UTKAuthenticatorActivity activity = openAddAccount(response);
        // Two taps are needed: the first opens the login choice, and the second, on
        // layout_authentication_btn_login_utk_account, brings up the login fields.
        click(activity, R.id.layout_authentication_tv_login);
        click(activity, R.id.layout_authentication_btn_login_utk_account);
        return activity;
    }

    static UTKAuthenticatorActivity openRegister(Response response) {
        UTKAuthenticatorActivity activity = openAddAccount(response);
        click(activity, R.id.layout_authentication_tv_register);
        // Same two-step path as openLogin, ending on the register fields.
        click(activity, R.id.layout_authentication_btn_register_utk_account);
        return activity;
    }

    /** Fills the register panel (e-mail and password made from the name) and presses its button. */
    static void sendRegister(Activity activity, String name, String referrer) {
        field(activity, R.id.layout_authentication_register_name).setText(name);
        field(activity, R.id.layout_authentication_register_email).setText(name + "@mail.example");
        // The password follows the name, e.g. authReg_user gets authReg_user-password, which the
        // register test reads back from the account.
        field(activity, R.id.layout_authentication_register_password).setText(name + "-password");
        field(activity, R.id.layout_authentication_register_referrer).setText(referrer);
        click(activity, R.id.layout_authentication_btn_register);
    }

    /** Adds an account the way a user does: the authenticator's screen, its login panel, sent. */
    public static Response logIn(String name, String password) throws Exception {
        Response response = new Response();
        // Returns only once the screen has reported a result.
        sendLogin(openLogin(response), name, password);
        return response.await();
    }

    /** Waits for the latest dialog to show a message containing {@code text}. */
    static void waitForMessage(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return message().contains(text); }
        });
    }

    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed one from an earlier step reads as an
        // empty message.
        TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        // The error sits on the EditText inside the labeled field, not on the wrapper.
        return field(activity, id).getEditText().getError();
    }

    @Test
    public void logInAddsTheAccountAfterAWrongPassword() throws Exception {
        // The user exists only on the server; no account is on the device yet.
        register("authLogin_user", "authLogin-password");
        Response response = new Response();
        UTKAuthenticatorActivity activity = openLogin(response);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_authentication_login_with_utk_account).getVisibility());

        sendLogin(activity, "authLogin_user", "wrong-password");
        // The server rejects the wrong password, so the message is awaited; afterwards the button
        // is enabled for another try and no account was added.
        waitForMessage("Wrong Password/User combination.");
        assertTrue(activity.findViewById(R.id.layout_authentication_btn_login).isEnabled());
        assertEquals(0, accounts().getAccountsByType(ACCOUNT_TYPE).length);

        // Dismissed so the old message cannot be taken for an answer to the next try.
        ShadowDialog.getLatestDialog().dismiss();
        sendLogin(activity, "authLogin_user", "authLogin-password");
        response.await();
        assertTrue(activity.isFinishing());
        // A fresh login gives the uid and token to compare with what the account holds.
        JSONObject login = call(API.URL_USER_LOGIN, "name", "authLogin_user", "password", "authLogin-password");
        Account account = accounts().getAccountsByType(ACCOUNT_TYPE)[0];
        assertEquals("authLogin_user", account.name);
        assertEquals("authLogin-password", accounts().getPassword(account));
        assertEquals(Long.toString(login.getLong("uid")), accounts().getUserData(account, "USER_ID"));
        assertEquals("authLogin_user@mail.example", accounts().getUserData(account, "USER_EMAIL"));
        // The stored rank is the text 1 for this new user.
        assertEquals("1", accounts().getUserData(account, "USER_RANK"));
        assertEquals(login.getString("token"), accounts().peekAuthToken(account, AUTH_TOKEN_TYPE));
        assertEquals(login.getString("token"), response.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(ACCOUNT_TYPE, response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The password stays on the device: the app that asked gets none.
        assertNull(response.result.getString("USER_PASS"));
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("USER_PASS"));
    }

    @Test
    public void logInRefusesBadNamesAndPasswords() throws Exception {
        // An account for player is put on the device first, for the last check.
        signIn("player", "player-password");
        UTKAuthenticatorActivity activity = openLogin(new Response());

        // These three tries fail on the screen itself: each leaves an error on a field and no
        // dialog appears, so nothing is awaited.
        sendLogin(activity, "", "some-password");
        assertEquals("The username has to be at least 4 characters long.", error(activity, R.id.layout_authentication_login_name));
        sendLogin(activity, "somebody", "short");
        assertEquals("Must have 8 or more characters", error(activity, R.id.layout_authentication_login_password));
        sendLogin(activity, "some body!", "some-password");
        assertEquals("Only A-Z, 0-9, dashes and underlines allowed", error(activity, R.id.layout_authentication_login_name));
        assertNull(ShadowDialog.getLatestDialog());

        // A name already on the device is refused with a message at once, without adding a second
        // account or closing the screen.
        sendLogin(activity, "player", "player-password");
        assertTrue(message().startsWith("You're already logged-in with this username"));
        assertEquals(1, accounts().getAccountsByType(ACCOUNT_TYPE).length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerAddsTheAccountWithItsReferrer() throws Exception {
        // authRef_owner exists on the server to be named as referrer; player is put on the device
        // to be refused.
        register("authRef_owner", "authRef_owner-password");
        signIn("player", "player-password");
        Response response = new Response();
        UTKAuthenticatorActivity activity = openRegister(response);
        sendRegister(activity, "player", "");
        // A name already on the device is refused at once, as in login.
        assertTrue(message().startsWith("You're already logged-in with this username"));
        sendRegister(activity, "moderator", "");
        // moderator exists in the seed, so the server answers that the name is taken.
        waitForMessage("This name is already taken");
        assertTrue(activity.findViewById(R.id.layout_authentication_btn_register).isEnabled());

        ShadowDialog.getLatestDialog().dismiss();
        sendRegister(activity, "authReg_user", "authRef_owner");
        // The result carries no password, while the account on the device holds it.
        response.await();
        assertNull(response.result.getString("USER_PASS"));
        Account account = new Account("authReg_user", ACCOUNT_TYPE);
        assertEquals("authReg_user-password", accounts().getPassword(account));
        assertEquals("authReg_user@mail.example", accounts().getUserData(account, "USER_EMAIL"));
        // No rank is stored for a registered account; the shadow drops user data without a value.
        assertNull(accounts().getUserData(account, "USER_RANK"));
        JSONObject owner = call(API.URL_USER_LOGIN, "name", "authRef_owner", "password", "authRef_owner-password");
        JSONObject rewards = call(String.format(API.URL_GET_USER_REWARDS, owner.getLong("uid")), "page", "1",
                "me", Long.toString(owner.getLong("uid")), "token", owner.getString("token"));
        // The referrer's rewards now hold an entry with action 1.
        assertTrue(rewards.getJSONArray("rewards").toString().contains("\"action\":1"));

        // One of the device's own accounts is no referrer.
        activity = openRegister(response = new Response());
        // The referrer field gets an error, yet the registration still completes: the device then
        // holds player, authReg_user and authRegOwn_user.
        sendRegister(activity, "authRegOwn_user", "player");
        assertEquals("You're not allowed to enter your own account", error(activity, R.id.layout_authentication_register_referrer));
        response.await();
        assertEquals(3, accounts().getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void resetPasswordSendsTheLink() throws Exception {
        register("authReset_user", "authReset-password");
        Response response = new Response();
        UTKAuthenticatorActivity activity = openLogin(response);
        // The first tap turns the login panel into the reset form: the name field asks for an
        // e-mail, the login button is hidden and a toast explains what to do.
        click(activity, R.id.layout_authentication_reset_password);
        assertEquals("Email", field(activity, R.id.layout_authentication_login_name).getHint());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_authentication_btn_login).getVisibility());
        assertEquals("Fill everything above out and click the reset button again", ShadowToast.getTextOfLatestToast());

        field(activity, R.id.layout_authentication_login_name).setText("nobody@mail.example");
        field(activity, R.id.layout_authentication_login_password).setText("authReset-new");
        // The server refuses an address no account uses.
        click(activity, R.id.layout_authentication_reset_password);
        waitForMessage("Request failed. Message: No account uses this email address");

        field(activity, R.id.layout_authentication_login_name).setText("authReset_user@mail.example");
        // The new password typed before stays in its field; only the address changes.
        click(activity, R.id.layout_authentication_reset_password);
        waitForMessage("A link has been sent to:\nauthReset_user@mail.example");

        // Back and in again, the panel logs in once more.
        ShadowDialog.getLatestDialog().dismiss();
        // The hints checked below show the reset form is fully undone.
        click(activity, R.id.layout_authentication_login_back);
        click(activity, R.id.layout_authentication_tv_login);
        assertEquals("Name", field(activity, R.id.layout_authentication_login_name).getHint());
        assertEquals("Password", field(activity, R.id.layout_authentication_login_password).getHint());
        sendLogin(activity, "authReset_user", "authReset-password");
        response.await();
        // The account name in the result shows the login went through with the old password.
        assertEquals("authReset_user", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
