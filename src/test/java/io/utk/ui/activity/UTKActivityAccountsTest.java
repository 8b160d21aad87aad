/*
 * Covers how the main activity handles device accounts: which signed-in account becomes current,
 * switching through the drawer's picker, adding an account from the drawer or the welcome screen,
 * and cancelling. Robolectric's shadow account manager plays the device's account store.
 * addAccountAs answers its pending addAccount request with the name the authenticator screen
 * returned. header reads the drawer name that the tests compare with currentUser.
 */
package io.utk.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.utk.AppTestCase;
import io.utk.authentication.UTKAuthenticatorActivityTest;
import io.utk.creator.texturepack.R;
import io.utk.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UTKActivityAccountsTest extends AppTestCase {

    @Before
    public void knowTheAuthenticator() {
        // Registers the app's account type with the shadow before every test, so account requests
        // for that type have an authenticator.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(UTKActivity.ACCOUNT_TYPE);
    }

    /**
     * Logs in on the authenticator's screen, then lets the shadow account manager answer the pending
     * addAccount with the name that screen returned (the shadow does not call the authenticator: it
     * answers with the name of an account added to it, here under another type, so the device keeps
     * only the account the screen added).
     */
    static void addAccountAs(String name, String password) throws Exception {
        // register comes first so that logIn with the same name and password can succeed.
        register(name, password);
        String added = UTKAuthenticatorActivityTest.logIn(name, password).result.getString(AccountManager.KEY_ACCOUNT_NAME);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(added, "answer.of.the.shadow"));
        // idle lets the callback waiting on the add run, which updates whichever screen started
        // it.
        idle();
    }

    static String header(UTKActivity activity) {
        // Reads the user name shown in the drawer header, which for a guest is the login prompt.
        return ((TextView) activity.findViewById(R.id.drawer_layout_user_name)).getText().toString();
    }

    @Test
    public void thePickerSwitchesBetweenTwoAccounts() throws Exception {
        // Both accounts are signed in before the activity starts, and the first one signed in
        // becomes current.
        register("pickFirst_user", "pickFirst-password");
        register("pickSecond_user", "pickSecond-password");
        signIn("pickFirst_user", "pickFirst-password");
        signIn("pickSecond_user", "pickSecond-password");
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        idle();
        assertEquals(2, activity.loggedInUsers.size());
        assertEquals("pickFirst_user", activity.currentUser.getName());
        assertEquals("pickFirst_user", header(activity));

        // The multiple-users button opens a list dialog of the signed-in accounts, where row 1 is
        // the second account.
        activity.findViewById(R.id.drawer_layout_header_buttons_multiple_users).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list, 1, 1);
        idle();
        // Switching updates the user model, the device account and the drawer header together, and
        // keeps both sign-ins.
        assertEquals("pickSecond_user", activity.currentUser.getName());
        assertEquals("pickSecond_user", activity.currentUserAccount.name);
        assertEquals("pickSecond_user", header(activity));
        assertEquals(2, activity.loggedInUsers.size());

        // The choice is kept for the next start.
        activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        idle();
        assertEquals("pickSecond_user", activity.currentUser.getName());
    }

    @Test
    public void aGuestSignsInFromTheDrawerHeader() throws Exception {
        UTKActivity activity = startMain();
        assertNull(activity.currentUser);
        // A guest has no current user, and the header invites a login.
        assertEquals("Login here", header(activity));

        // Back on the authenticator's first panel cancels: the guest stays a guest.
        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        UTKAuthenticatorActivityTest.Response cancelled = new UTKAuthenticatorActivityTest.Response();
        // openAddAccount returns the authenticator screen for the pending request. Pressing back
        // there reports ERROR_CODE_CANCELED to the response.
        UTKAuthenticatorActivityTest.openAddAccount(cancelled).onBackPressed();
        idle();
        assertEquals(AccountManager.ERROR_CODE_CANCELED, cancelled.error);
        assertNull(activity.currentUser);
        assertEquals("Login here", header(activity));

        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        addAccountAs("drawerAdd_user", "drawerAdd-password");
        // A completed add makes the account current at once, and it is the only one signed in.
        assertEquals("drawerAdd_user", activity.currentUser.getName());
        assertEquals(1, activity.loggedInUsers.size());
        assertEquals("drawerAdd_user", header(activity));
    }

    @Test
    public void homeShowsTheModerationRowAsSoonAsAModeratorIsAdded() throws Exception {
        UTKActivity activity = startMain();
        View row = activity.findViewById(R.id.layout_home_moderation_layout);
        // The moderation row starts hidden for a guest.
        assertEquals(View.GONE, row.getVisibility());

        activity.findViewById(R.id.drawer_layout_clickable_field).performClick();
        addAccountAs("moderator", "moderator-password");
        // The row appears as soon as the moderator account is added, on the same activity and
        // without a restart.
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    @Test
    public void theWelcomeScreenOpensTheAppSignedIn() throws Exception {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        idle();
        hello.findViewById(R.id.layout_hello_tv_go).performClick();
        addAccountAs("welcomeAdd_user", "welcomeAdd-password");
        // Once the add succeeds, the welcome screen closes itself and starts the main activity.
        assertTrue(hello.isFinishing());

        Intent next = shadowOf(hello).getNextStartedActivity();
        // The main activity started from that intent finds the new account both as the current
        // user and saved under current_account.
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class, next).setup().get();
        idle();
        assertEquals("welcomeAdd_user", activity.currentUser.getName());
        assertEquals("welcomeAdd_user", PreferenceUtils.getSavedString(activity, "current_account"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theWelcomeScreenStaysWhenAddingIsCancelled() {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        idle();
        hello.findViewById(R.id.layout_hello_tv_go).performClick();
        // The user leaves the authenticator's screen: the pending request ends cancelled.
        Object pending = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
        ReflectionHelpers.setField(pending, "exception", new OperationCanceledException());
        ReflectionHelpers.setField(pending, "started", true);
        ((AccountManagerCallback<Bundle>) ReflectionHelpers.getField(pending, "callback")).run((AccountManagerFuture<Bundle>) pending);
        // A cancelled add leaves the welcome screen open and starts nothing.
        assertFalse(hello.isFinishing());
        assertNull(shadowOf(hello).getNextStartedActivity());
    }
}
