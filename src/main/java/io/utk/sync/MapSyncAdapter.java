/*
 * Fetches an auth token for the account being synced and logs that a sync would run with it. Token
 * failures are printed, and I/O and authenticator failures are counted in the SyncResult so the
 * sync framework sees them.
 */
package io.utk.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import io.utk.util.LogUtils;

import java.io.IOException;

public class MapSyncAdapter extends AbstractThreadedSyncAdapter {

    private final AccountManager accountManager;

    public MapSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        accountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            // Runs on the adapter's background sync thread, so blocking is allowed here. Passing
            // true makes the account manager post a notification instead of prompting when the
            // user must sign in again.
            accountManager.blockingGetAuthToken(account, "io.utk.AUTH_TOKEN.FULL_ACCESS", true);
            LogUtils.log(MapSyncAdapter.class, "We're going to sync with a token. Account: " + account.toString());
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Android treats numIoExceptions as a soft error that may be retried, and
            // numAuthExceptions as a hard error.
            syncResult.stats.numIoExceptions++;
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            syncResult.stats.numAuthExceptions++;
            e.printStackTrace();
        }
    }
}
