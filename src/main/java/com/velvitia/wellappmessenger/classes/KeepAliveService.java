/*
 * Runs as a sticky background service that keeps an alarm set and asks the app object to schedule
 * a socket connection. On creation it checks the "is_init" preference; if the app is set up it
 * schedules right away and starts watching the contacts provider's phone rows. A change to those
 * rows triggers a sync check on the first account of this app's account type, and a sync runs on a
 * new thread when that account is not in sync. An explicit start with ACTION_STARTCM schedules
 * again ten seconds later, this time without connecting right away.
 */
package com.velvitia.wellappmessenger.classes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.velvitia.wellappmessenger.WakeLocker;
import com.velvitia.wellappmessenger.WellApp;
import com.velvitia.wellappmessenger.authsync.Authenticator;
import com.velvitia.wellappmessenger.authsync.SyncAdapter;

public class KeepAliveService extends Service{
    private static final String TAG = KeepAliveService.class.getSimpleName();

    //Constants
    public static final String ACTION_STARTCM = "com.velvitia.wellappmessenger.classes.KeepAliveService.STARTCM";
    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    public static final int INTERVAL = 1000 * 60 * 2;
    /**
     * Fixed request code, so every call to setAlarmForSocketSchedule builds the same PendingIntent
     * and resets one alarm instead of adding another.
     */
    private static final int INTENT_ID = 1658992356;




    @Override
    public IBinder onBind(Intent intent) {
        //We do not need this
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start, including one with a null intent, returns START_STICKY; only an intent whose
        // action is ACTION_STARTCM leads to the delayed reschedule.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_STARTCM)) {
                    //Reconnect socket after 10 sec
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setAlarmForSocketSchedule(false);
                        }
                    }, 1000 * 10);
                }
            }
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return Service.START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        //Stop the service if the app is not initialized
        boolean isInit = new PreferencesUtil(getApplicationContext(), "welldata").getPreferenceBoolean("is_init");
        // stopSelf() does not end onCreate, so it returns here, before the alarm is set and the
        // observer registered.
        if (!isInit){
            // In this case no alarm is set and no observer is registered.
            stopSelf();
            return;
        }

        //Start reconnect socket right now
        setAlarmForSocketSchedule(true);

        getContentResolver()
                .registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contentObserver);
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        // Pairs with the registration in onCreate.
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }


    /**
     * The Handler is created when the service object is built, so onChange is delivered on that
     * thread's looper.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(TAG, "" + selfChange);

                AccountManager accountManager = AccountManager.get(KeepAliveService.this.getApplicationContext());

                // Only the first account of this type is checked; with no account at all nothing
                // happens.
                Account[] accounts = accountManager.getAccountsByType("com.velvitia.wellappmessenger");

                if (accounts.length > 0) {
                    boolean inSync = Authenticator.isAccountInSync(accountManager, accounts[0]);
                    Log.i(TAG, "inSync: " + Boolean.toString(inSync));

                    if (!inSync) {
                        //perform sync
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SyncAdapter.perfomeSync(getApplicationContext());
                            }
                        }).start();
                    }
                }



        }
    };



    /*
    * Schedule the keep alive alarm and the socket connection
    * */
    protected void setAlarmForSocketSchedule(boolean connectImmediately) {
        Context context = getApplicationContext();

        //Enable wake lock
        WakeLocker.acquire(context, "alarm");

        Intent intent = new Intent(context, ScheduleSocketConnectionOnAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this receiver and updates its extras
        // instead of creating a new one.
        PendingIntent source = PendingIntent.getBroadcast(context, INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /* Android >= v6 */
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, source);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /* Android >= v5 */
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, source);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            /* Android >= v4.4 */
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, source);

        } else {
            /* Use inexact repeating */
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, source);
        }

        //Schedule the next connection
        WellApp wellApp = WellApp.getInstance(context);
        if(wellApp != null) {
            wellApp.scheduleSocketConnection(context, connectImmediately);
        }

        WakeLocker.release("alarm");
    }
}
