package com.velvitia.wellappmessenger.authsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 *
 * Service to handle Account sync requests.
 */
public class SyncService extends Service {

    // Shared SyncAdapter object
    private static SyncAdapter syncAdapter = null;
    // object for synchronize access to SyncAdapter
    private static final Object syncAdapterLock = new Object();

    // Returns an object that handles synchronization.

    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Base class handels marshalling the passing data via IPC
         * and performing the sync.
         */

        return getSyncAdapter().getSyncAdapterBinder();
    }

    private SyncAdapter getSyncAdapter() {
        // The adapter is static and shared by every bind. The lock ensures only one is created,
        // and the application context keeps it from holding onto this service.
        synchronized (syncAdapterLock){
            // Creates a new SyncAdapter if one does not exist yet
            if(syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
        return syncAdapter;
    }
}
