/*
 * Registers an owner against the in-process test server before each test, keeping the user id and
 * the decrypted auth key in the "welldata" preferences, so that later calls with the signing flag
 * set can use that key. The tests then activate the account and check which signature checks a
 * reply passes, and that a changed reply fails. They also show that a corrupted stored key gets
 * the sync request refused while the restored key gets it accepted. Last, a multipart profile
 * update's photo is read back from the server byte for byte. Every reply goes through parse, which
 * fails at once on a null body.
 */
package com.velvitia.wellappmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.gson.Data;
import com.velvitia.wellappmessenger.gson.DataAuth;
import com.velvitia.wellappmessenger.gson.DataProfileUpdate;
import com.velvitia.wellappmessenger.gson.DataRegistration;
import com.velvitia.wellappmessenger.gson.DataSync;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellappmessenger.testutil.TestServer;
import com.velvitia.wellcrypto.NativeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

/**
 * Requests signed with the owner's auth key (BaseRequest and the multipart client) against the
 * replacement server, and the check of the signed replies.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {
    /**
     * Country code and national number; the sync reply is expected to echo their concatenation,
     * "447700900517".
     */
    private static final String CODE = "44";
    private static final String PHONE = "7700900517";

    private Application app;
    /**
     * One shared client from getInstance serves register and every test, so each signed call reads
     * whatever auth key the preferences hold at that moment.
     */
    private WellHttpsClient client;

    // Registers the owner the way RegistrationFragment does: unsigned, then the auth key decrypted
    @Before
    public void register() throws Exception {
        // The server must be running before any of the requests below.
        TestServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        client = WellHttpsClient.getInstance(app);

        // The key pair must exist before getPublicKey is read into the params, and before the
        // reply's auth key is decrypted with the same private storage path.
        assertTrue(NativeUtils.generateRSAKeys(Helpers.getPrivateFileStoragePath(app)));
        HashMap<String, String> params = new HashMap<>();
        params.put("code", CODE);
        params.put("phone", PHONE);
        params.put("country_name", "United Kingdom");
        params.put("public_key", Helpers.getPublicKey(app));
        params.put("device_id", "5f2a9c41d07e3b68");
        params.put("client", "and");
        // The final false sends this request unsigned, since no auth key is stored yet.
        Response<DataRegistration> reply = parse(client.BaseRequest("POST", "api.chat-service.example/users/create", params, false),
                new TypeToken<Response<DataRegistration>>() {}.getType());
        assertTrue(reply.validateSignature());
        DataRegistration data = reply.getData().get(0);
        PreferencesUtil welldata = new PreferencesUtil(app, "welldata");
        // Both values go to the "welldata" preferences, which
        // requestSignedWithAWrongAuthKeyIsRefused reads and rewrites to change the key that signed
        // requests carry.
        welldata.writePreferenceLong("userid", data.getUid());
        welldata.writePreference("authkey", NativeUtils.aesDecryptString(data.getAuthKey(), data.getKeyHex(),
                data.getIvHex(), Helpers.getPrivateFileStoragePath(app)));
    }

    @Test
    public void signedRequestIsAcceptedAndOnlyTheUnchangedReplyValidates() throws Exception {
        String json = activate();
        Type type = new TypeToken<Response<DataAuth>>() {}.getType();
        Response<DataAuth> reply = parse(json, type);
        assertTrue(reply.isSuccess());
        // The activation reply passes only the two-argument check; the no-argument check, which
        // the registration reply passed, fails on it.
        assertTrue(reply.validateSignature(app, true));
        assertFalse(reply.validateSignature());

        // Guards the tamper step: without the "auth":1 text the replace would change nothing, and
        // the last assertion would be testing an untouched reply.
        assertTrue(json.contains("\"auth\":1"));
        assertFalse(parse(json.replace("\"auth\":1", "\"auth\":0"), type).validateSignature(app, true));
    }

    @Test
    public void requestSignedWithAWrongAuthKeyIsRefused() throws Exception {
        activate();
        PreferencesUtil welldata = new PreferencesUtil(app, "welldata");
        String authKey = welldata.getPreference("authkey");
        HashMap<String, String> params = new HashMap<>();
        params.put("phones", CODE + PHONE);

        // Replaces every copy of the key's first character with 'a', or with 'b' when it already
        // is 'a', so the key always differs; "a1ca" becomes "b1cb".
        welldata.writePreference("authkey", authKey.replace(authKey.charAt(0), authKey.charAt(0) == 'a' ? 'b' : 'a'));
        Response<DataSync> refused = parse(client.BaseRequest("POST", "api.messenger.example/sync", params, true),
                new TypeToken<Response<DataSync>>() {}.getType());
        // The server refuses with error code 101; restoring the key and resending the same params
        // below shows that the key alone caused the refusal.
        assertFalse(refused.isSuccess());
        assertEquals(101, refused.getError().getCode());

        welldata.writePreference("authkey", authKey);
        Response<DataSync> accepted = parse(client.BaseRequest("POST", "api.messenger.example/sync", params, true),
                new TypeToken<Response<DataSync>>() {}.getType());
        assertTrue(accepted.isSuccess());
        assertEquals(CODE + PHONE, accepted.getData().get(0).getPhone());
    }

    // The uploaded photo comes back byte for byte from the server's store
    @Test
    public void multipartUploadArrivesWhole() throws Exception {
        activate();
        // The fixed seed gives the same 300,000 bytes on every run, so a mismatch can be
        // reproduced.
        byte[] photo = new byte[300_000];
        new Random(5).nextBytes(photo);
        File file = new File(Helpers.Photo.getProfileFotoPath(app));
        Files.write(file.toPath(), photo);

        // The multipart client takes a full https URL, unlike BaseRequest and LoadFileToTemp,
        // which take theirs without a scheme.
        WellHttpsClientMultipart multipart = new WellHttpsClientMultipart(app, "https://api.messenger.example/profiles/update", "UTF-8");
        multipart.addFormField("name", "Ann Lee & co");
        multipart.addFormField("status", "На связи \uD83D\uDE00");
        multipart.addAuthFileds(app, client.getMicrotimeSSL());
        multipart.addFormField("sha1", NativeUtils.fileSHA1(file.getPath()));
        multipart.addFormField("image", file.getName());
        multipart.addFilePart("image", file);
        // finish sends the request and returns the response lines; the first line holds the whole
        // JSON reply.
        List<String> lines = multipart.finish();

        Response<DataProfileUpdate> reply = parse(lines.get(0), new TypeToken<Response<DataProfileUpdate>>() {}.getType());
        assertTrue(reply.isSuccess());
        assertTrue(reply.validateSignature(app, true));
        // photo_id is read from the raw JSON, outside the DataProfileUpdate model.
        long photoId = JsonParser.parseString(lines.get(0)).getAsJsonObject().getAsJsonArray("data")
                .get(0).getAsJsonObject().get("photo_id").getAsLong();
        // A signed download of that id's preview; the result is the temp file's path, or null,
        // which the next assertion catches.
        String stored = client.LoadFileToTemp("GET", "api.chatservice.example/profiles/image/" + photoId + "/preview",
                new HashMap<String, String>(), true);
        assertNotNull(stored);
        assertArrayEquals(photo, Files.readAllBytes(new File(stored).toPath()));
    }

    /**
     * Sends the activation code the stub server derives for code plus phone to the user's auth
     * path, signed, and returns the raw reply for the caller to parse and check.
     */
    private String activate() {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", StubServer.activationCode(CODE + PHONE));
        return client.BaseRequest("POST", "api.messenger.example/users/auth/" + Helpers.getUid(app), params, true);
    }

    /**
     * Asserting non-null first turns a failed request into a clear failure here, since Gson
     * returns null for a null string.
     */
    private static <T extends Data> Response<T> parse(String json, Type type) {
        assertNotNull(json);
        return new Gson().fromJson(json, type);
    }
}
