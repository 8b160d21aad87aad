/*
 * Wakes on incoming cloud messaging intents and hands each one to a service under a wake lock.
 * Intents carrying a registration id go to ReRegisterService unless it is already running; all
 * others are redirected to GcmIntentService, which releases the lock when done.
 */
package io.utk.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import io.utk.util.Helper;
import io.utk.util.LogUtils;

/**
 * This <code>BroadcastReceiver</code> receives notifications sent using Google Cloud Messaging
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without extras logs them as "null".
        LogUtils.log(GcmBroadcastReceiver.class, "Gcm wake up triggered: " + intent.toString() + "; " + intent.getExtras());

        if (intent.hasExtra("registration_id")) {
            if (Helper.isServiceRunning(context, ReRegisterService.class)) {
                LogUtils.log(ReRegisterService.class, "ReRegister Service already running, don't have to start it again.");
                return;
            }

            Intent intentService = new Intent(context, ReRegisterService.class);
            intentService.putExtra("registration_id", intent.getStringExtra("registration_id"));
            // The extra holds the current time in milliseconds as a long.
            intentService.putExtra("exponentialBackoff", System.currentTimeMillis());

            startWakefulService(context, intentService);
        } else {
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // The received intent itself is redirected, so the service gets the original extras.
            startWakefulService(context, (intent.setComponent(comp)));
        }

        setResultCode(Activity.RESULT_OK);
    }
}
