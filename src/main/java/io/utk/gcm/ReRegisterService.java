/*
 * Sends this device's GCM registration ID to the app's server for every account of type
 * io.utk.account, at most once per 30-minute window. Each intent runs on the IntentService worker
 * thread: it checks the saved time of the last success, optionally waits, obtains the registration
 * ID, then for each account reads a user ID and auth token and posts them with the ID. A reply
 * whose message contains "Invalid Token" leads to one resend with a refreshed token. The run ends
 * by calling release, which frees the wake lock taken by the receiver that started the service.
 */
package io.utk.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.utk.Constants;
import io.utk.util.AccountUtils;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ReRegisterService extends IntentService {

    /**
     * Preference key whose value is the epoch-millisecond string of the last server reply with
     * success >= 1.
     */
    private static String KEY_REGISTER_DATE = "gcmRegisterDate";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a saved time no older than this skips the whole run.
     */
    private static int timeBetweenReRegister = 30 * 60 * 1000; //30min
    private String lastRegisterDate;
    /**
     * Taken from the intent's registration_id extra or from a fresh GCM registration; an empty
     * value aborts the run before any account is contacted.
     */
    private String gcmRegId;

    private AccountManager accountManager;

    public ReRegisterService() {
        super("ReRegisterService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            LogUtils.log(ReRegisterService.class, "ReRegister Launching for " + intent.toString());
            // only register if `timeBetweenReRegister`-millis have passed since last successful call.
            lastRegisterDate = PreferenceUtils.getSavedString(getApplicationContext(), KEY_REGISTER_DATE);
            // Example: saved 1,000,000 and now 2,500,000 gives a gap of 1,500,000, within
            // 1,800,000, so nothing is sent; at now 2,900,000 the gap of 1,900,000 starts a new
            // run. A non-numeric saved value makes parseLong throw, and the outer catch ends the
            // run.
            if (!TextUtils.isEmpty(lastRegisterDate) &&
                    (System.currentTimeMillis() - Long.parseLong(lastRegisterDate)) <= timeBetweenReRegister) {
                LogUtils.log(ReRegisterService.class, "GCM ID already registered " +
                        TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - Long.parseLong(lastRegisterDate))) +
                        " seconds ago.");

            } else {
                // get UTK accounts
                accountManager = AccountManager.get(this);
                Account[] utkAccounts = accountManager.getAccountsByType("io.utk.account");
                // With no matching account there is nothing to register, so the wake lock is
                // released here because the return skips the release at the end.
                if (utkAccounts.length == 0) {
                    LogUtils.log(ReRegisterService.class, "No UTKAccounts on Device, aborting ReRegister.");
                    release(intent);
                    return;
                }

                // Intents without the exponentialBackoff extra block the worker thread for 30
                // seconds before registering; intents carrying it proceed at once.
                if (!intent.hasExtra("exponentialBackoff")) {
                    //Wait for 30 seconds
                    SystemClock.sleep(30 * 1000L);
                }

                //Try to get the registrationID
                if (intent.hasExtra("registration_id")) {
                    gcmRegId = intent.getStringExtra("registration_id");
                } else {
                    // register is a blocking network call, which is why it sits in onHandleIntent,
                    // off the main thread.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                    gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
                }
                // The exception is caught by the outer handler and logged, so an empty ID means no
                // account is updated in this run.
                if (TextUtils.isEmpty(gcmRegId)) {
                    throw new RuntimeException("Could not get a GCM ID.");
                }


                for (Account account : utkAccounts) {
                    LogUtils.log(ReRegisterService.class, "Starting ReRegister for " + account);
                    // A missing USER_ID makes parseLong throw; since only JSONException is caught
                    // inside the loop, that also stops the loop for the remaining accounts.
                    long uid = Long.parseLong(accountManager.getUserData(account, "USER_ID"));
                    // The true argument asks AccountManager to notify the user when authentication
                    // fails instead of prompting here.
                    String token = accountManager.blockingGetAuthToken(account,
                            "io.utk.AUTH_TOKEN.FULL_ACCESS", true);
                    if (TextUtils.isEmpty(token)) {
                        throw new RuntimeException("Failed to get blockingAuthToken for " + account);
                    }
                    String serverResponse = "";
                    try {
                        // send registration data to own server
                        LogUtils.log(ReRegisterService.class, "ReRegister: " + account.toString() + "; uid " + uid + "; " +
                                "gcmRegId " + gcmRegId);
                        // get() blocks until the multipart POST completes, and noCache keeps a
                        // cached reply from being returned. A failed request throws an exception
                        // other than JSONException, which skips the remaining accounts through the
                        // outer catch.
                        serverResponse = Ion.with(this)
                                .load(Constants.PROTOCOL + "api.sample-service.example/nocache/user/gcm_update.php")
                                .noCache()
                                .setMultipartParameter("me", Long.toString(uid))
                                .setMultipartParameter("token", token)
                                .setMultipartParameter("gcm_regId", gcmRegId).asString().get();
                        LogUtils.log(ReRegisterService.class, "ReRegister Server Response: " + serverResponse);
                        JSONObject jsonServerResponse = new JSONObject(serverResponse);
                        // A missing success field throws JSONException, caught below, after which
                        // the next account is tried. The date is saved after each account that
                        // succeeds, so one success is enough to skip runs for the next 30 minutes.
                        if (jsonServerResponse.getInt("success") >= 1) {
                            LogUtils.log(ReRegisterService.class, "ReRegister Successful.");
                            // save registration date in pref
                            PreferenceUtils.save(
                                    getApplicationContext(),
                                    KEY_REGISTER_DATE,
                                    String.valueOf(System.currentTimeMillis())
                            );

                        } else if (jsonServerResponse.getString("message").toLowerCase().contains("Invalid Token".toLowerCase())) {

                            // Reached when the reply's message contains "Invalid Token" in any
                            // letter case. The pause, token refresh and heartbeat come before a
                            // single resend whose reply is only logged, so this path never saves
                            // the register date.
                            LogUtils.log(ReRegisterService.class, "ReRegister FAILED.");
                            SystemClock.sleep(10 * 1000L);
                            // The refreshed token is used both for the heartbeat check and, if
                            // that passes, for the resend below.
                            String authToken = AccountUtils.blockingInvalidateAndGetAuthToken(accountManager,
                                    account, "io.utk.AUTH_TOKEN.FULL_ACCESS");

                            //Final attempt
                            if (AccountUtils.blockingHeartbeat(this, accountManager, account, authToken, uid)) {
                                LogUtils.log(ReRegisterService.class, "Got a valid AuthToken for " +
                                        account + "; uid " + uid + "; gcmRegId " + gcmRegId);
                                LogUtils.log(ReRegisterService.class, "Last Try for " + account + "; uid " + uid +
                                        "; gcmRegId " + gcmRegId);
                                LogUtils.log(ReRegisterService.class, "Ignoring Response for the Last try.");
                                // The reply is logged but not parsed, so its outcome does not
                                // change the saved date.
                                String lastTry = Ion.with(this)
                                        .load(Constants.PROTOCOL + "api.sample-service.example/nocache/user/gcm_update.php")
                                        .setMultipartParameter("me", Long.toString(uid))
                                        .setMultipartParameter("token", authToken)
                                        .setMultipartParameter("gcm_regId", gcmRegId).asString().get();
                                LogUtils.log(ReRegisterService.class, "Last Try Server Response: " 
                                        + lastTry);
                                LogUtils.log(ReRegisterService.class, "Hopefully it worked now.");

                            } else {
                                LogUtils.log(ReRegisterService.class, "Got an INVALID AuthToken for " +
                                        account + "; uid " + uid + "; gcmRegId " + gcmRegId);
                                LogUtils.log(ReRegisterService.class, "We should never get here....");

                            }
                        } else {
                            // Reached when success is below 1 and the message lacks "Invalid
                            // Token"; nothing is saved and the loop moves on to the next account.
                            LogUtils.log(ReRegisterService.class, "ReRegister FAILED strangely.");
                        }

                    } catch (JSONException jsonex) {
                        LogUtils.log(ReRegisterService.class, "Failed to ReRegister, Server Response: " + serverResponse, jsonex);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception other than JSONException, including an interrupted or failed request,
            // ends the run for all remaining accounts; the wake lock is still released below.
            LogUtils.log(ReRegisterService.class, "Failed to ReRegister.", e);
        }

        // release the wake lock provided by the WakefulBroadcastReceiver.
        release(intent);
    }

    private void release(Intent intent) {
        try {
            // completeWakefulIntent returns false when the intent carries no wake lock id, e.g.
            // when the service was started without startWakefulService; a null intent throws
            // NullPointerException, which is logged here instead.
            boolean releaseWakeLock = WakefulBroadcastReceiver.completeWakefulIntent(intent);
            LogUtils.log(ReRegisterService.class, "Release WakeLock: " + releaseWakeLock);
        } catch (NullPointerException npe) {
            LogUtils.log(ReRegisterService.class, "Failed to release WakeLock. " + intent, npe);
        }
    }

}
