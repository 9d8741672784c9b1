/*
 * Sets up a two-user chat for Robolectric tests against an in-process stub server. Bob's RSA keys
 * live in a cache subfolder and he talks to the server's API directly. Alice, the app's owner,
 * gets her keys, preferences and sync account written where the app reads them before a first
 * contact sync runs. Bob's helpers send Alice encrypted texts and files, fetch and mark her
 * messages read, and decrypt with his own key. Static helpers reach the app's thread pools, chat
 * views and stored messages, and await polls a condition while draining the main looper. A test
 * constructs one fixture, calls online() to start the socket, and calls close() at its end.
 */
package com.velvitia.wellappmessenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.testutil.TestServer;
import com.velvitia.wellcrypto.AESFile;
import com.velvitia.wellcrypto.AESString;
import com.velvitia.wellcrypto.NativeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubhost.ContactsProviderStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two users for the chat tests: the app's owner Alice, set up as registration, activation and the
 * first sync leave her, and Bob, registered on the replacement server, driven through its API with
 * his keys made by the app's own crypto. Each test gets fresh phone numbers.
 */
final class ChatFixture {
    final Application app = RuntimeEnvironment.getApplication();
    final String bobDir;
    final long bob;
    final String bobPhone;
    /**
     * Alice's server uid, set once her registration is done.
     */
    long alice;

    ChatFixture() throws Exception {
        // The stub server is started once and then reused across tests.
        TestServer.ensureStarted();
        // Uses reflection to empty a static map in each of three task classes, so durations, names
        // and icons cached by an earlier test in the same JVM cannot appear in this one. Each
        // entry names a class and a field inside the app package.
        for (String cache : new String[]{"SetAudioDurationTask.durationStorage", "SetMusicNameTask.nameStorage", "SetMusicIconTask.iconStorage"}) {
            Field field = Class.forName("com.velvitia.wellappmessenger." + cache.split("\\.")[0]).getDeclaredField(cache.split("\\.")[1]);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        // Clears leftover notifications, installs the contacts provider stub under the real
        // authority, and sends the connectivity broadcast so the app sees the current network.
        app.getSystemService(NotificationManager.class).cancelAll();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        networkChanged();

        // Six digits shared by both phones, taken from nanoTime. Adding 1,000,000 and dropping the
        // leading 1 keeps any leading zeros: a remainder of 4321 gives 1004321, then "004321".
        // Bob's number gets 7400 in front and Alice's gets 7500, so each test has fresh numbers.
        String phone = String.valueOf(System.nanoTime() % 1_000_000 + 1_000_000).substring(1);
        bobPhone = "7400" + phone;
        bobDir = new File(app.getCacheDir(), "bob").getPath();
        new File(bobDir).mkdirs();
        bob = register(bobPhone, bobDir);
        // Bob is in Alice's address book in international form.
        ContactsProviderStub.addContact(app.getContentResolver(), "Bob", "+44 " + bobPhone);

        String alicePhone = "7500" + phone;
        // Alice's keys go to the app's private storage path, which makes register() also save her
        // uid and auth key.
        alice = register(alicePhone, Helpers.getPrivateFileStoragePath(app));
        // The sync account name is the global number: country code 44 followed by the national
        // number.
        AccountManager.get(app).addAccountExplicitly(new Account("44" + alicePhone, "com.velvitia.wellappmessenger"), "", null);
        PreferencesUtil welldata = new PreferencesUtil(app, "welldata");
        welldata.writePreference("prefer_iso", "GB");
        welldata.writePreference("global_phone", "44" + alicePhone);
        // These flags mark every setup step as done, so screens start as they would for a
        // registered user.
        for (String flag : new String[]{"is_registered", "is_auth", "is_profile", "is_init"}) {
            welldata.writePreferenceBoolean(flag, true);
        }
        new PreferencesUtil(app, "wellprofile").writePreference("username", "Alice");
        // The first contact sync runs synchronously here and must return 1.
        assertEquals(1, com.velvitia.wellappmessenger.authsync.SyncAdapter.perfomeSync(app));
    }

    /** Setup done: what MainActivity does after the first sync (the socket starts). */
    ChatFixture online() {
        WellApp.getInstance(app).afterInit(app);
        return this;
    }

    /**
     * Creates a user on the stub server. It generates an RSA pair in keyDir and posts the PEM
     * public key with uid -1, since no user exists yet, then confirms with the activation code the
     * stub issued for the full number. Only when keyDir is the app's own storage are the uid and
     * auth key saved to preferences. The auth key arrives AES-encrypted and is decrypted with the
     * pair just generated.
     */
    private long register(String phone, String keyDir) throws Exception {
        NativeUtils.generateRSAKeys(keyDir);
        Map<String, String> fields = new HashMap<>();
        fields.put("code", "44");
        fields.put("phone", phone);
        fields.put("country_name", "United Kingdom");
        fields.put("public_key", new String(Files.readAllBytes(new File(keyDir, "public.pem").toPath()), "UTF-8"));
        fields.put("device_id", "chat" + phone);
        fields.put("client", "and");
        JsonObject data = data(StubServer.call(-1, "/users/create", fields, null));
        long uid = data.get("uid").getAsLong();
        Map<String, String> code = new HashMap<>();
        code.put("code", StubServer.activationCode("44" + phone));
        StubServer.call(uid, "/users/auth/" + uid, code, null);
        if (keyDir.equals(Helpers.getPrivateFileStoragePath(app))) {
            PreferencesUtil welldata = new PreferencesUtil(app, "welldata");
            welldata.writePreferenceLong("userid", uid);
            welldata.writePreference("authkey", NativeUtils.aesDecryptString(data.get("authkey").getAsString(),
                    data.get("key_hex").getAsString(), data.get("iv_hex").getAsString(), keyDir));
        }
        return uid;
    }

    /** Bob sends Alice a text, encrypted for her key. */
    long bobSendsText(String text) throws Exception {
        return sendsText(bob, text);
    }

    /** A user sends Alice a text, encrypted for her key. */
    long sendsText(long from, String text) throws Exception {
        // Encrypts with Alice's public key as the app reads it. The server receives only the
        // ciphertext plus the AES key and IV as hex.
        AESString aes = NativeUtils.aesEncryptString(text, Helpers.getPublicKey(app));
        Map<String, String> fields = new HashMap<>();
        fields.put("text", aes.getData());
        fields.put("key_hex", aes.getKeyHex());
        fields.put("iv_hex", aes.getIvHex());
        return sends(from, "text", fields, null);
    }

    /** Bob sends Alice a file (audio, or image with its preview), each part encrypted for her key. */
    long bobSendsFile(String kind, File file, File preview) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        // Images travel in a part named "image" with an "imagesha1" field; every other kind uses
        // "file" and "filesha1". The hash is taken over the encrypted file, whose path
        // aesEncryptFile returns in getData(), and each part's field holds its own name.
        String part = kind.equals("image") ? "image" : "file";
        AESFile aes = NativeUtils.aesEncryptFile(file.getPath(), Helpers.getPublicKey(app));
        fields.put(kind.equals("image") ? "imagesha1" : "filesha1", NativeUtils.fileSHA1(aes.getData()));
        fields.put("key_hex", aes.getKeyHex());
        fields.put("iv_hex", aes.getIvHex());
        fields.put(part, part);
        files.put(part, Files.readAllBytes(new File(aes.getData()).toPath()));
        // A preview, when given, is encrypted separately with its own key and IV, under the
        // _preview field names.
        if (preview != null) {
            AESFile p = NativeUtils.aesEncryptFile(preview.getPath(), Helpers.getPublicKey(app));
            fields.put("previewsha1", NativeUtils.fileSHA1(p.getData()));
            fields.put("key_hex_preview", p.getKeyHex());
            fields.put("iv_hex_preview", p.getIvHex());
            fields.put("preview", "preview");
            files.put("preview", Files.readAllBytes(new File(p.getData()).toPath()));
        }
        return sends(bob, kind, fields, files);
    }

    /**
     * Adds sender and recipient to the caller's map, changing it in place, and returns the message
     * id from the reply's first data element.
     */
    private long sends(long from, String kind, Map<String, String> fields, Map<String, byte[]> files) {
        fields.put("sender", String.valueOf(from));
        fields.put("recipient", String.valueOf(alice));
        return data(StubServer.call(from, "/messages/send/" + kind, fields, files)).get("message_id").getAsLong();
    }

    /** Bob fetches one of Alice's messages (which delivers it) and returns its metadata. */
    JsonObject bobFetches(String kind, long id) {
        return data(StubServer.call(bob, "/messages/get/" + kind + "/" + id, null, null));
    }

    /** Bob opens the chat: the app's read notice for his incoming message. */
    void bobReads(long id, int type) {
        Map<String, String> fields = new HashMap<>();
        fields.put("ids", String.valueOf(id));
        fields.put("types", String.valueOf(type));
        StubServer.call(bob, "/notifications/notify/read", fields, null);
    }

    /**
     * Decrypts a text message's metadata with Bob's private key from bobDir. The object must carry
     * text, key_hex and iv_hex, as bobFetches returns them.
     */
    String bobDecrypts(JsonObject text) {
        return NativeUtils.aesDecryptString(text.get("text").getAsString(), text.get("key_hex").getAsString(),
                text.get("iv_hex").getAsString(), bobDir);
    }

    /** The system's connectivity broadcast for the network the shadow now reports. */
    void networkChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to its receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the socket of this test (no network, then the reconnect a network change makes), waits
     * until no message is still taken in (its notification would reach the next test) and lets the
     * next test's context into the app's singletons.
     */
    void close() throws Exception {
        // Dropping the active network first makes the broadcast read as a disconnect. The forced
        // reschedule afterwards is the reconnect attempt a network change makes, and settle then
        // waits for any arrivals to finish.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        networkChanged();
        WellApp.getInstance(app).scheduleSocketConnection(app, true);
        settle();
        TestServer.resetApp(null);
    }

    /** Waits until the messages that arrived have been taken in up to their notification. */
    void settle() throws Exception {
        // The app is quiet once the priority message pool has no running or queued task and no
        // live thread is a LoadImageMessageTask. getAllStackTraces lists only live threads.
        ThreadPoolExecutor loads = pool("getPriorityMessageExecutor");
        await(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LoadImageMessageTask));
    }

    /** One of the app's thread pools, by its field in RunnableThreadManager. */
    static ThreadPoolExecutor pool(String name) throws Exception {
        // Reads the private field from the singleton instance; a wrong name throws
        // NoSuchFieldException.
        Field field = RunnableThreadManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ThreadPoolExecutor) field.get(RunnableThreadManager.getInstance());
    }

    ActivityController<WellChatActivity> openChat(CharSequence displayName) throws InterruptedException {
        Intent intent = new Intent(app, WellChatActivity.class).putExtra("uid", bob).putExtra("displayName", displayName);
        // setup() runs the chat through resume, but the list's adapter is set later. Callers
        // therefore get the controller only once the adapter exists.
        ActivityController<WellChatActivity> chat = Robolectric.buildActivity(WellChatActivity.class, intent).setup();
        await(() -> adapter(chat.get()) != null);
        return chat;
    }

    static WellChatAdapter adapter(WellChatActivity chat) {
        return (WellChatAdapter) ((ListView) chat.findViewById(R.id.lv_chat_activity)).getAdapter();
    }

    static WellMessage last(WellChatActivity chat) {
        WellChatAdapter adapter = adapter(chat);
        // Returns null for an empty chat instead of asking the adapter for a last message.
        return adapter.getCount() == 0 ? null : adapter.getLastMessage();
    }

    /**
     * Returns Alice's stored one-to-one messages with Bob, looked up by both global numbers. The
     * database is opened just for this read and closed after it.
     */
    List<WellMessage> stored() {
        WellMessageData data = WellMessageData.getInstance(app);
        data.open();
        List<WellMessage> messages = data.getAllChatMessagesByGlobalPhone(Helpers.getOwnerGlobalPhone(app), "44" + bobPhone);
        data.close();
        return messages;
    }

    static JsonObject data(String reply) {
        // Takes the first object of the reply's data array; a reply without one throws, which
        // fails the test.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /**
     * Polls for up to 60 s. Each pass first drains the main looper, because work the app posts
     * there runs only when the test idles it. It then checks the condition and sleeps 20 ms so
     * background threads can progress. On timeout, fail() throws, which ends the loop.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
