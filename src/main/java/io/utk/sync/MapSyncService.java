/*
 * Android service that hands the sync framework the binder of one MapSyncAdapter, which is shared
 * by every instance of this service.
 */
package io.utk.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MapSyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static MapSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock ensures that overlapping onCreate calls build the static adapter only once.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new MapSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
