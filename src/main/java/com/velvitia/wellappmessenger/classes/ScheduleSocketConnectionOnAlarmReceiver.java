package com.velvitia.wellappmessenger.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of KeepAliveService's one-shot alarm. It hands the alarm back to the service with
 * ACTION_STARTCM, which schedules the socket and arms the next alarm.
 */
public class ScheduleSocketConnectionOnAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduleSocketConnectionOnAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Alarm received");
        context.startService(new Intent(context, KeepAliveService.class).setAction(KeepAliveService.ACTION_STARTCM));
    }
}
