/*
 * Tracks the device's active network type and, on each connectivity broadcast, calls WellApp's
 * scheduleSocketConnection with a true or false flag. connectionInfo maps the platform network
 * type to this class's TYPE_ constants. getConnectionInfo caches that value in CONNECTION_TYPE
 * until onReceive refreshes it. onReceive compares the new type with lastConnectionType and checks
 * for tun interfaces or Bluetooth to pick the flag. The static fields carry state from one
 * broadcast to the next, so each decision depends on the order in which broadcasts arrive.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velvitia.wellappmessenger.WellApp;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkStateChangedReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStateChangedReceiver.class.getSimpleName();
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_ETHERNET = 3;
    public static final int TYPE_WIMAX = 4;
    public static final int TYPE_BLUETOOTH = 5;
    public static final int TYPE_VPN = 6;
    public static final int TYPE_UNKNOWN = -1;
    /**
     * Cached result of connectionInfo, where -1 (the same value as TYPE_UNKNOWN) means not yet
     * computed. It is volatile so a value written by onReceive is seen by getConnectionInfo on
     * another thread.
     */
    private static volatile int CONNECTION_TYPE = -1;

    /**
     * Records whether the previous connected broadcast passed true because of a change or a reset.
     * The next same-type broadcast then passes true once more and clears it.
     */
    private static boolean lastConnectionRestRequired = false;
    private static boolean currentConnectionResetRequired = false;
    private static int lastConnectionType = NetworkStateChangedReceiver.TYPE_NOT_CONNECTED;


    /**
     * Computes the type only while the cache holds -1, so a network that maps to TYPE_UNKNOWN is
     * looked up again on every call.
     */
    public static int getConnectionInfo(Context context) {
        if (CONNECTION_TYPE == -1) {
            CONNECTION_TYPE = connectionInfo(context);
        }
        return CONNECTION_TYPE;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "Network State Changed: " + action);

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            CONNECTION_TYPE = NetworkStateChangedReceiver.connectionInfo(context);
            Log.v(TAG,"CONNECTION_TYPE: " + Integer.toString(CONNECTION_TYPE));
            Log.v(TAG, context.toString());
            // Only connected types (1 through 6) reach the scheduling logic. TYPE_NOT_CONNECTED
            // and TYPE_UNKNOWN skip it but still update lastConnectionType below.
            if(CONNECTION_TYPE > NetworkStateChangedReceiver.TYPE_NOT_CONNECTED) {
                WellApp app = WellApp.getInstance(context.getApplicationContext());
                if(app != null) {
                    try {
                        // Reset before scanning so a tun interface seen on an earlier broadcast
                        // does not carry over. Any interface whose name contains "tun" sets it
                        // again.
                        currentConnectionResetRequired = false;
                        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface intf : interfaces) {
                            Log.v(TAG,"Interface: " + intf.getName());
                            if(intf.getName().contains("tun")) currentConnectionResetRequired = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG,e.toString());
                    }
                    if (CONNECTION_TYPE == NetworkStateChangedReceiver.TYPE_BLUETOOTH) currentConnectionResetRequired = true;
                    // Example: Wi-Fi then mobile gives 2 versus 1, so true is passed and
                    // lastConnectionRestRequired is set. A second mobile broadcast with no tun
                    // reaches the last branch, passes true again and clears the flag. A third
                    // passes false.
                    if (currentConnectionResetRequired || lastConnectionType != CONNECTION_TYPE) {
                        app.scheduleSocketConnection(context.getApplicationContext(), true);
                        lastConnectionRestRequired = true;
                    } else if (!lastConnectionRestRequired && lastConnectionType == CONNECTION_TYPE) {
                        app.scheduleSocketConnection(context.getApplicationContext(), false);
                    } else {
                        app.scheduleSocketConnection(context.getApplicationContext(), true);
                        lastConnectionRestRequired = false;
                    }
                }
            }
            // Updated even when disconnected, so reconnecting on the same type after a drop
            // compares 0 with the new type and counts as a change.
            lastConnectionType = CONNECTION_TYPE;
        }
    }
    /**
     * Reads the active network. No active network gives TYPE_NOT_CONNECTED, and any platform type
     * not listed gives TYPE_UNKNOWN.
     */
    private static int connectionInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork == null)
            return TYPE_NOT_CONNECTED;
        int type = activeNetwork.getType();
        return (type == ConnectivityManager.TYPE_MOBILE? TYPE_MOBILE :
                type == ConnectivityManager.TYPE_ETHERNET? TYPE_ETHERNET :
                type == ConnectivityManager.TYPE_WIMAX? TYPE_WIMAX :
                type == ConnectivityManager.TYPE_WIFI? TYPE_WIFI :
                type == ConnectivityManager.TYPE_BLUETOOTH? TYPE_BLUETOOTH :
                type == ConnectivityManager.TYPE_VPN? TYPE_VPN :
                        TYPE_UNKNOWN
        );
    }
}
