/*
 * Checks the manifest wiring of the authenticator and the sync adapter, then runs one real sync.
 * attribute resolves the service that answers an action in this package and asserts it is the
 * expected class. It then reads an android-namespace attribute from the first tag of that
 * service's meta-data XML. The test then binds MapSyncService, calls startSync as the system would
 * and waits for onFinished.
 */
package io.utk.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.authentication.UTKAuthenticatorService;

import static io.utk.ui.activity.UTKActivity.ACCOUNT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class MapSyncServiceTest extends AppTestCase {

    /** The service the system finds for an action, with an attribute of its meta-data XML. */
    static String attribute(String action, Class<?> service, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        ServiceInfo info = packageManager.resolveService(new Intent(action).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(service.getName(), info.name);
        // The loop below skips the document start and any text until the first element, which
        // carries the attributes read next.
        XmlResourceParser xml = info.loadXmlMetaData(packageManager, action);
        while (xml.next() != XmlPullParser.START_TAG) ;
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    @Test
    public void theSystemBindsTheSyncAdapterWhichSyncsWithTheAccountsToken() throws Exception {
        assertEquals(ACCOUNT_TYPE, attribute("android.accounts.AccountAuthenticator", UTKAuthenticatorService.class, "accountType"));
        assertEquals(ACCOUNT_TYPE, attribute("android.content.SyncAdapter", MapSyncService.class, "accountType"));
        String authority = attribute("android.content.SyncAdapter", MapSyncService.class, "contentAuthority");
        // The authority named by the sync adapter must belong to a declared content provider.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(authority, 0));

        register("syncUser", "syncUser-password");
        Account account = signIn("syncUser", "syncUser-password");
        // Binding with the sync adapter action returns the binder the system's sync manager talks
        // to, wrapped here as ISyncAdapter.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(MapSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // onFinished may arrive on another thread, so the result is passed through this array
        // while waitUntil polls for it.
        final SyncResult[] finished = new SyncResult[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {}
            public void onFinished(SyncResult result) { finished[0] = result; }
        }, authority, account, new Bundle());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return finished[0] != null; }
        });
        // Using the result's text as the message shows its error counts when the sync fails.
        assertFalse(finished[0].toString(), finished[0].hasError());
    }
}
