/*
 * Starts ReRegisterService under a wake lock when a broadcast names this app's own package, or
 * when no package name can be read from the intent.
 */
package io.utk.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import io.utk.util.LogUtils;

public class UpdateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(UpdateReceiver.class, intent.toString());
        try {
            // Drops the first 8 characters of the data URI, so "package:a.b" yields "a.b"; a
            // missing URI or a shorter string throws and lands in the catch below.
            String packageName = intent.getData().toString().substring(8);
            if (packageName.equals(context.getApplicationContext().getPackageName())) {
                startService(context, intent);
            }
        } catch (Exception e) {// re-register anyway...
            startService(context, intent);
        }
    }

    private void startService(Context context, Intent intent) {
        // The incoming intent itself is redirected to the service, so its extras reach
        // onHandleIntent; the wake lock taken here is released by ReRegisterService.release.
        ComponentName comp = new ComponentName(context.getPackageName(), ReRegisterService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
    }


}
