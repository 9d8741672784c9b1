/*
 * Keeps one TLS connection to the chat server open, authenticates it with a JSON line, then reads
 * server lines in a loop and hands each to defineAction. defineAction starts loader tasks for new
 * messages or records delivery and read receipts. Callers drive the connection through schedule:
 * true queues reconnect, which queues endThread to close any current socket and then queues this
 * object to connect again. false queues schedule, which reopens a dead connection or pings a live
 * one. These runnables and the connecting thread share the socket, the streams and the isDead and
 * inConnection flags, and each step is handed to RunnableThreadManager.startSocketSchedule under a
 * named wake lock.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.velvitia.wellappmessenger.LoadAudioMessageTask;
import com.velvitia.wellappmessenger.LoadImageMessageTask;
import com.velvitia.wellappmessenger.LoadTextMessageTask;
import com.velvitia.wellappmessenger.RunnableBasePriority;
import com.velvitia.wellappmessenger.RunnableThreadManager;
import com.velvitia.wellappmessenger.WakeLocker;
import com.velvitia.wellappmessenger.WellHttpsClient;
import com.velvitia.wellappmessenger.authsync.SyncAdapter;
import com.velvitia.wellappmessenger.gson.SocketResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Holds one authenticated TLS connection and dispatches the newline-delimited lines it receives.
 * isDead means there is no live or queued connection, and inConnection is true only while a
 * connect is queued, connecting and authenticating.
 */
public class SocketConnection extends RunnableBasePriority {

    private final static String tag = SocketConnection.class.getSimpleName();
    private final Context context;
    /**
     * The socket and both streams are set by the thread running connect, and are read or cleared
     * by endThread and ping, which run as separate tasks.
     */
    private volatile BufferedReader bufferedReader;
    private volatile SSLSocket socket;
    private volatile PrintWriter bufferedWriter;
    private static final int port = 8081;
    private final static String host = "api.chatservice.example";
    /**
     * endThread is queued before the new connect so the old socket closes first. That makes the
     * old connect's blocked readLine fail, and its finally block then skips end because socket no
     * longer holds the socket it opened. The flags are set before queuing so that a schedule
     * arriving in between neither pings nor queues a second connect.
     */
    private RunnableBasePriority reconnect = new RunnableBasePriority() {
        @Override
        public void run() {
            WakeLocker.acquire(context, "socket_reconnect");
            RunnableThreadManager.getInstance().startSocketSchedule(endThread);
            isDead = false;
            inConnection = true;
            RunnableThreadManager.getInstance().startSocketSchedule(SocketConnection.this);
            WakeLocker.release("socket_reconnect");
        }
    };
    private RunnableBasePriority schedule = new RunnableBasePriority() {
        @Override
        public void run() {
            WakeLocker.acquire(context, "socket_schedule");
            // A dead connection is reopened. A live one is pinged, but not while a connect is
            // still queued or authenticating.
            if (isDead) {
                isDead = false;
                inConnection = true;
                RunnableThreadManager.getInstance().startSocketSchedule(SocketConnection.this);
            } else if (!inConnection) {
                ping();
            }
            WakeLocker.release("socket_schedule");
        }
    };

    private boolean isDead = true;
    private boolean inConnection;
    private final SSLSocketFactory sslSocketFactory;

    public SocketConnection(Context context) {
        this.context = context;
        this.sslSocketFactory = createSSLSocketFactory(context);
    }

    /**
     * The socket is closed before the streams so that a read blocked in connect fails and returns.
     * The streams are closed only if both exist. Once the writer is nulled, a later ping throws
     * NullPointerException, which ping catches and answers with end.
     */
    private RunnableBasePriority endThread = new RunnableBasePriority(1) {
        @Override
        public void run() {
            try {
                if (socket != null) {
                    Log.i(tag, "Close socket");
                    socket.close();
                    socket = null;
                    if (bufferedWriter != null && bufferedReader != null) {
                        Log.i(tag, "Close streams");
                        bufferedWriter.close();
                        bufferedWriter = null;
                        bufferedReader.close();
                        bufferedReader = null;
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.toString());
            }
        }
    };

    /**
     * Holds the wake lock named by tag while connecting. connect releases that same tag once
     * authenticated, and the release here runs only after the read loop has ended.
     */
    @Override
    public void run() {
        WakeLocker.acquire(context, tag);
        connect();
        WakeLocker.release(tag);
    }

    /**
     * For example, schedule(false) pings a live, authenticated connection but starts a fresh
     * connect on a dead one. schedule(true) closes and reconnects whatever the flags say.
     */
    public void schedule(boolean reconnectRightNow) {
        WakeLocker.acquire(context, "pre_socket_schedule");
        if (reconnectRightNow) {
            RunnableThreadManager.getInstance().startSocketSchedule(reconnect);
        } else {
            RunnableThreadManager.getInstance().startSocketSchedule(schedule);
        }
        WakeLocker.release("pre_socket_schedule");
    }

    private void connect() {
        // own keeps the socket this call opened, so the finally block can tell whether another
        // connect or endThread has since changed the shared field.
        SSLSocket own = null;
        try {
            // A connection info value below 1 stops here before any socket is opened. own stays
            // null, so the finally block still clears inConnection and calls end.
            if (NetworkStateChangedReceiver.getConnectionInfo(context) < 1) {
                isDead = true;
                inConnection = false;
                return;
            }
            isDead = false;
            inConnection = true;

            Log.v(tag, "Try socket connect");
            // If createSSLSocketFactory returned null, this line throws NullPointerException. It
            // is logged and ends in the finally block like any other failure.
            socket = own = (SSLSocket) this.sslSocketFactory.createSocket(host, port);
            socket.setTcpNoDelay(true); // Fast as possible
            socket.setKeepAlive(true); // Keep alive
            OutputStream outputStream = socket.getOutputStream();
            // The PrintWriter auto-flushes only on println, printf and format, so the write calls
            // below need their explicit flush.
            bufferedWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream)), true);

            String microtime = WellHttpsClient.getInstance(context).getMicrotimeSSL();
            // A null microtime aborts before the auth line is sent; the exception is caught below
            // and the connection is marked dead.
            if (microtime == null)
                throw new IllegalArgumentException("Microtime cannot be null");

            // The auth line carries the user id, the microtime fetched through WellHttpsClient and
            // an HMAC that Helpers.getHmac derives from that microtime, sent as one JSON object
            // ended by CRLF.
            JSONObject authData = new JSONObject();
            authData.put("initiator", "user");
            authData.put("type", "auth");
            authData.put("uid", Helpers.getUid(context));
            authData.put("microtime", microtime);
            authData.put("hmac", Helpers.getHmac(context, microtime));
            // Authentication
            bufferedWriter.write(authData.toString() + "\r\n");
            bufferedWriter.flush();
            Log.v(tag, "Getting input stream");
            InputStream inputStream = socket.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // From here the connection counts as established, so schedule may send pings, and the
            // device may sleep while the read below waits.
            inConnection = false;
            WakeLocker.release(tag);
            String response;
            // readLine blocks until a full line arrives and returns null when the server closes
            // the stream, which ends the loop. Each line, including the ok reply to a ping, is
            // handled by defineAction on this same thread.
            while ((response = bufferedReader.readLine()) != null) {
                Log.v(tag, "Response: " + response);
                defineAction(context, response);
            }
        } catch (Exception e) {
            Log.v(tag, e.toString());
        } finally {
            // Every exit, normal or exceptional, marks the connection dead and queues the socket
            // close, unless a newer connect has already replaced the socket this one opened.
            if (own == null || socket == own) {
                inConnection = false;
                end();
            }
        }
    }

    /**
     * Sets isDead so the next schedule(false) reopens the connection, then queues endThread to
     * close the socket and streams.
     */
    private void end() {
        isDead = true;
        RunnableThreadManager.getInstance().startSocketSchedule(endThread);
    }

    /**
     * Sends one JSON ping line. A reply line of ok is later logged by defineAction as a ping
     * success. Any exception here, such as a writer already nulled by endThread, calls end.
     */
    private void ping() {
        Log.v(tag, "Ping run");
        try {
            JSONObject pingData = new JSONObject();
            pingData.put("initiator", "user");
            pingData.put("type", "ping");
            pingData.put("uid", Helpers.getUid(context));
            bufferedWriter.write(pingData.toString() + "\r\n");
            bufferedWriter.flush();
        } catch (Exception e) {
            end();
            Log.v(tag, "Error write ping to socket");
        }
    }

    /**
     * Builds a socket factory whose trust manager accepts only server chains that verify against
     * the single X.509 certificate read from the app's assets, rather than the system store.
     * Returns null, after printing the stack trace, if any step throws.
     */
    private static SSLSocketFactory createSSLSocketFactory(Context context) {
        SSLSocketFactory socketFactory = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(context.getResources().getAssets().open("api.wellapp.org.socket.crt"));
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty keystore, so the entry set next is the
            // only one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * Runs on the connecting thread for each line read. A line equal to ok in any case is a ping
     * reply. Anything else is parsed as a SocketResponse, and a parse failure or a response
     * failing isValidResponse is only logged. Database and network work is moved off this thread
     * so the read loop keeps going.
     */
    private static void defineAction(final Context context, @NonNull String json) {
        if (json.equalsIgnoreCase("ok")) {
            Log.i(tag, "Ping success");
        } else {
            Gson gson = new Gson();
            SocketResponse response = null;
            try {
                response = gson.fromJson(json, SocketResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response != null && response.isValidResponse(context)) {
                Log.i(tag, "TYPE: " + response.getType());
                // New messages are routed by resource type: text and audio tasks go to
                // startGetMessage, an image task starts itself, and any other resource type is
                // ignored.
                if (response.getType() == SocketResponse.TYPE.MESSAGE.getValue()) {
                    Log.i(tag, "New message");
                    int type = response.getResourceType();
                    if (type == WellMessage.MESSAGE_TYPE.TEXT.getValue()) {
                        Log.i(tag, "Text");
                        RunnableThreadManager.getInstance().startGetMessage(new LoadTextMessageTask(context, response.getResourceId()));
                    } else if (type == WellMessage.MESSAGE_TYPE.AUDIO.getValue()) {
                        Log.i(tag, "Audio");
                        RunnableThreadManager.getInstance().startGetMessage(new LoadAudioMessageTask(context, response.getResourceId()));
                    } else if (type == WellMessage.MESSAGE_TYPE.IMAGE.getValue()) {
                        Log.i(tag, "Image");
                        new LoadImageMessageTask(context, response.getResourceId()).start();
                    }
                } else if (response.getType() == SocketResponse.TYPE.DELIVERED.getValue()) {
                    final long resourceId = response.getResourceId();
                    final int resourceType = response.getResourceType();
                    // The database update and the local messageStatus broadcast come before the
                    // HTTP POST. A failed POST, which is only logged, therefore leaves the local
                    // status already set.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "Delivered: " + resourceId);
                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            wellMessageData.setMessageDelivered(resourceId, resourceType);
                            wellMessageData.close();

                            Intent intent = new Intent("messageStatus");
                            intent.putExtra("deliveryStatus", WellMessage.DELIVERY_STATUS.DELIVERED.getValue());
                            intent.putExtra("messageGlobalId", resourceId);
                            intent.putExtra("messageType", resourceType);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            try {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("resource_type", String.valueOf(resourceType));
                                WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(context);
                                wellHttpsClient.BaseRequest("POST", "api.chatservice.example/notifications/delivered/set/read/" + resourceId, params, true);
                            } catch (Exception e) {
                                Log.v(tag, "Define action: " + e.toString());
                            }
                        }
                    }).start();

                } else if (response.getType() == SocketResponse.TYPE.READ.getValue()) {
                    Log.i(tag, "Read: " + response.getResourceId());
                    final long resourceId = response.getResourceId();
                    final int resourceType = response.getResourceType();
                    // Same steps as the delivered case, but marks the message read, broadcasts the
                    // READ status and posts to the read notification path.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(tag, "Read: " + resourceId);
                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            wellMessageData.setMessageRead(resourceId, resourceType);
                            wellMessageData.close();

                            Intent intent = new Intent("messageStatus");
                            intent.putExtra("deliveryStatus", WellMessage.DELIVERY_STATUS.READ.getValue());
                            intent.putExtra("messageGlobalId", resourceId);
                            intent.putExtra("messageType", resourceType);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            try {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("resource_type", String.valueOf(resourceType));
                                WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(context);
                                wellHttpsClient.BaseRequest("POST", "api.chatservice.example/notifications/read/set/read/" + resourceId, params, true);
                            } catch (Exception e) {
                                Log.v(tag, "Define action: " + e.toString());
                            }
                        }
                    }).start();

                } else if (response.getType() == SocketResponse.TYPE.NEWUSER.getValue()) {
                    // A new-user notice starts a sync on a fresh thread. Response types not
                    // matched here are dropped after the type log above.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SyncAdapter.perfomeSync(context);
                        }
                    }).start();
                }
            } else {
                Log.e(tag, "Response empty or invalid data");
            }
        }


    }
}
