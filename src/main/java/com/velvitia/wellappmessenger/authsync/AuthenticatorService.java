package com.velvitia.wellappmessenger.authsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator
 * when started.
 */
public class AuthenticatorService extends Service {

    // -- Logging --
    private static final String TAG = AuthenticatorService.class.getSimpleName();

    // Shared authenticator object
    private static Authenticator authenticator = null;
    private static final Object authenticatorLock = new Object();


    /**
     * Creates the shared authenticator once.
     */
    @Override
    public void onCreate() {
        // The authenticator is static and shared by every instance of this service. The lock
        // ensures only one is created, and the application context keeps it from holding onto this
        // service.
        synchronized (authenticatorLock){
            if (authenticator == null) {
                authenticator = new Authenticator(this.getApplicationContext());
            }
        }
    }

    /**
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so authenticator is set by now.
        return authenticator.getIBinder();
    }
}
