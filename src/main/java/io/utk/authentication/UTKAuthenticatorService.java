package io.utk.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the system's account manager to {@link UTKAuthenticator}.
 */
public class UTKAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new UTKAuthenticator(this).getIBinder();
    }
}
