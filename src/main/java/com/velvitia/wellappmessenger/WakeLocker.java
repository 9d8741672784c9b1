/*
 * Keeps at most one partial wake lock per tag in a static map. Acquiring a tag again releases the
 * previous lock before a new one is created and held.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakeLocker {
    public static void acquire(Context ctx, String tag) {
        if (Holder.wakeLockMap.containsKey(tag)) {
            Holder.wakeLockMap.get(tag).release();
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        Holder.wakeLockMap.put(tag, wl);
        wl.acquire();
    }

    public static void release(String tag) {
        if (Holder.wakeLockMap.containsKey(tag)) {
            try {
                Holder.wakeLockMap.get(tag).release();
                // The entry is removed only if release did not throw, so a failed release keeps it
                // in the map.
                Holder.wakeLockMap.remove(tag);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static final class Holder {
        private static final Map<String, PowerManager.WakeLock> wakeLockMap = new HashMap<>();
    }
}
