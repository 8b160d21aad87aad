package io.utk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * Account helpers whose methods block the calling thread.
 */
public final class AccountUtils {
    /**
     * Blocks on Ion's future until the response arrives. Returns true only when the JSON "success"
     * field is 1 or more; network, parse and missing-field errors all yield false.
     */
    public static boolean blockingHeartbeat(Context context, AccountManager accountManager, Account account, String myToken, long myId) {
        boolean success = false;
        try {
            // Loads the heartbeat URL directly, without getUrl, so its "nocache/" segment is kept.
            JSONObject json = new JSONObject(
                Ion.with(context)
                    .load(API.URL_USER_HEARTBEAT)
                    .setMultipartParameter("me", Long.toString(myId))
                    .setMultipartParameter("token", myToken)
                    .asString()
                    .get()
            );
            // Any value of 1 or above counts as success, not just 1.
            success = json.getInt("success") >= 1;
        } catch (Exception ignore) {
            // Any failure counts as an unsuccessful heartbeat.
        }

        return success;
    }

    /**
     * Invalidates and gets a new auth token.
     * 
     * This function is blocking, and runs synchronously.
     * @param accountManager The account manager
     * @param account The account
     * @param authTokenType The Auth Token type
     * @return the new auth token, or null if it could not be fetched
     */
    public static String blockingInvalidateAndGetAuthToken(final AccountManager accountManager, Account account, String authTokenType) {
        String authToken = null;
        // peekAuthToken reads the cached token without contacting the authenticator, so it may be
        // null.
        String oldAuthToken = accountManager.peekAuthToken(account, authTokenType);

        // Invalidate and renew authToken to get a new one
        accountManager.invalidateAuthToken(account.type, oldAuthToken);

        try {
            // With notifyAuthFailure true, AccountManager posts a notification and returns null
            // when the user must re-enter credentials.
            authToken = accountManager.blockingGetAuthToken(account, authTokenType, true);
        }
        catch (Exception e) {
            // The old token is already invalidated at this point, so a failure leaves the caller
            // with null and no usable token.
            LogUtils.log(AccountUtils.class, "Failed to invalidate Auth Token.", e);
        }

        return authToken;
    }
}
