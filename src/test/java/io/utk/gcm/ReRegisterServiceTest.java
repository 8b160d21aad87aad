/*
 * Checks that the registration id reaches the backend for every signed-in account. It also checks
 * that the id is not resent right away and that only an update of this package triggers a new
 * registration. runStartedService bridges a host that records started services but does not run
 * them: it waits for a ReRegisterService start, lists the service as running for the duration of
 * the call and runs onHandleIntent directly. It then clears that list and the leftover start
 * queue. A non-empty gcmRegisterDate preference is the visible sign that a registration was sent.
 */
package io.utk.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ReRegisterServiceTest extends AppTestCase {

    /** Runs the ReRegisterService the app started (services are not run by themselves here); others are skipped. */
    static void runStartedService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        // Each poll takes one entry from the started-service queue, so other services' starts are
        // consumed and skipped until a ReRegisterService intent appears.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).getNextStartedService();
                if (next != null && new ComponentName(app, ReRegisterService.class).equals(next.getComponent())) found[0] = next;
                return found[0] != null;
            }
        });
        Intent started = found[0];
        // Ion gives up on a request of a service that is not among the running ones, which the host lists.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        manager.setServices(Collections.singletonList(running));
        Robolectric.buildService(ReRegisterService.class, started).create().get().onHandleIntent(started);
        // Restores the empty list, so the service no longer appears running once its work is done.
        manager.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        while (shadowOf(app).getNextStartedService() != null) ; // the registration broadcasts it caused
    }

    @Test
    public void theRegistrationIdIsSentForEveryAccountAndAgainAfterAnUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        register("gcm_valid", "valid-password");
        register("gcm_stale", "stale-password");
        signIn("gcm_valid", "valid-password");
        Account stale = signIn("gcm_stale", "stale-password");
        AccountManager accountManager = AccountManager.get(app);
        // A token the backend won't accept, so the registration request made for this account gets
        // an error answer.
        accountManager.setAuthToken(stale, UTKActivity.AUTH_TOKEN_TYPE, "stale-token");

        // The main screen asks the GCM stand-in for an id; its registration broadcast starts the service.
        startMain();
        runStartedService();
        // A non-empty date shows that at least one registration went through.
        String registered = PreferenceUtils.getSavedString(app, "gcmRegisterDate");
        assertFalse(TextUtils.isEmpty(registered));
        // The portal answered "Invalid Token" for the stale account: its token was dropped for a new one.
        assertNull(accountManager.peekAuthToken(stale, UTKActivity.AUTH_TOKEN_TYPE));

        // Within 30 minutes a new id is not sent again.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "another-id"));
        runStartedService();
        // An unchanged date means the second id was not sent.
        assertEquals(registered, PreferenceUtils.getSavedString(app, "gcmRegisterDate"));

        // An update of another app does nothing; an update of this one registers again.
        PreferenceUtils.save(app, "gcmRegisterDate", "");
        // (The host registers manifest receivers by action only, so a broadcast with data does not reach them: delivered by hand.)
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // An update of another package starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        runStartedService();
        assertFalse(TextUtils.isEmpty(PreferenceUtils.getSavedString(app, "gcmRegisterDate")));
    }
}
