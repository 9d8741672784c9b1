/*
 * Walks through the whole first start under Robolectric against the stub server. The path is the
 * first dialog closing, picking a country, checking the phone number, checking the activation
 * code, a profile with a cropped photo, and the contacts permission that leads to sync and the
 * chat list. The current step is told by the fragment in the main container (step), and info
 * dialogs are read and dismissed with infoText and takeInfo. registerOnServer creates a second,
 * already activated user, so the sync has a registered contact to link.
 */
package com.velvitia.wellappmessenger;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvitia.wellappmessenger.actions.ActionGetCountriesActivity;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.KeepAliveService;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import eu.janmuller.android.simplecropimage.CropImage;
import stubhost.ContactsProviderStub;
import stubserver.StubServer;

import static com.velvitia.wellappmessenger.ChatFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start as a person goes through it, against the replacement server: registration with a
 * picked country, activation, profile with a photo, contacts access and sync, then the chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Mime type of the contacts data rows that the sync writes for registered contacts; ChatTest
     * queries the same type.
     */
    static final String PROFILE_MIME = "vnd.android.cursor.item/vnd.com.uone.wellappmessenger.android.profile";

    @Test
    public void firstStartRegistersActivatesSetsProfileAndSyncs() throws Exception {
        // The stub server is started only if it is not already running.
        TestServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c41d07e3b68");
        // Bob is registered on the server and in the address book, while Carol is only in the
        // address book, so the sync should link Bob alone.
        long bobUid = registerOnServer("44", "7400654321");
        long bob = ContactsProviderStub.addContact(app.getContentResolver(), "Bob", "+44 7400 654321");
        ContactsProviderStub.addContact(app.getContentResolver(), "Carol", "07400 111222");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("WellApp", ((TextView) main.findViewById(R.id.tv_app_name)).getText().toString());
        Dialog keys = ShadowDialog.getLatestDialog();
        // The dialog shown at start has to close before the form is used.
        await(() -> !keys.isShowing());
        main.findViewById(R.id.bt_continue).performClick();
        // Pressing continue with no country picked is refused through an info dialog.
        assertEquals("Select country first", takeInfo());

        // The country list, searched by name
        main.findViewById(R.id.custom_view_select_country).performClick();
        // The picker is started for a result. It is resolved to its activity class and built
        // directly, then its result is fed back by hand.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityInfo picker = app.getPackageManager().resolveActivity(pick, 0).activityInfo;
        ActionGetCountriesActivity countries = Robolectric.buildActivity(ActionGetCountriesActivity.class,
                new Intent(pick).setClassName(app, picker.name)).setup().get();
        // The search field and the list are reached as the first and second children of the
        // picker's root view.
        ViewGroup root = (ViewGroup) ((ViewGroup) countries.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText("united k");
        RecyclerView list = (RecyclerView) root.getChildAt(1);
        // Filtering does not happen in the same step, so the test waits until only one country
        // matches.
        await(() -> list.getAdapter().getItemCount() == 1);
        // The RecyclerView is measured and laid out by hand so its item views exist before the
        // first one is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Intent country = shadowOf(countries).getResultIntent();
        assertEquals("United Kingdom", country.getStringExtra("country_name"));
        assertEquals("+44", country.getStringExtra("country_code"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, country);

        EditText phone = (EditText) ((ViewGroup) main.findViewById(R.id.custom_view_phone)).getChildAt(2);
        phone.setText("7400123");
        main.findViewById(R.id.bt_continue).performClick();
        // Seven digits are refused as too short. Ten digits are accepted, and registration creates
        // an account named by country code plus number.
        assertEquals("Phone number is too short", takeInfo());
        phone.setText("7400123456");
        main.findViewById(R.id.bt_continue).performClick();
        await(() -> step(main) instanceof AuthFragment);
        assertEquals("447400123456", AccountManager.get(app).getAccountsByType("com.velvitia.wellappmessenger")[0].name);

        // The activation code the server printed; a six-digit or a wrong code is refused
        String right = StubServer.activationCode("447400123456");
        EditText code = (EditText) main.findViewById(R.id.et_ver_code);
        code.setText("123456");
        main.findViewById(R.id.bt_continue_autorization).performClick();
        assertEquals("Atuhentication code should be 7 chars length and digital only", takeInfo());
        // Gives a wrong code that is sure to differ from the right one: if the right code happens
        // to be 1234567, 7654321 is sent instead.
        code.setText(right.equals("1234567") ? "7654321" : "1234567");
        main.findViewById(R.id.bt_continue_autorization).performClick();
        // The wrong-code reply comes from the server, so its dialog is awaited and then dismissed.
        await(() -> "Wrong activation code".equals(infoText()));
        takeInfo();
        code.setText(right);
        main.findViewById(R.id.bt_continue_autorization).performClick();
        await(() -> step(main) instanceof ProfileFragment);

        // Profile with a picked and cropped photo
        ((EditText) main.findViewById(R.id.et_input_profile_name)).setText("Alice");
        ((EditText) main.findViewById(R.id.et_input_profile_status)).setText("Hi");
        // An 800x600 JPEG in the cache acts as the picture picked from the gallery.
        File picture = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.findViewById(R.id.iv_profile_add_photo).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery result leads on to a crop activity. It is only created, and its result code
        // and intent are passed back to MainActivity.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped photo is written to the profile photo path.
        assertTrue(new File(Helpers.Photo.getProfileFotoPath(main)).length() > 0);
        main.findViewById(R.id.bt_continue_profile).performClick();
        await(() -> step(main) instanceof InitFragment);

        // Contacts access allowed: sync, then the chat list
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(103, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Setup ends with MainActivity finishing and the chat list and KeepAliveService being
        // started.
        await(main::isFinishing);
        assertEquals(WellChatsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new PreferencesUtil(app, "welldata").getPreferenceBoolean("is_init"));
        assertEquals("Alice", new PreferencesUtil(app, "wellprofile").getPreference("username"));

        // Bob, the registered contact, now holds the app's entry, joined to his address-book contact
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{PROFILE_MIME}, null)) {
            // Exactly one profile row exists. DATA1 holds Bob's server uid, the contact id is his
            // address-book contact, and the raw contact's account is the user's own number.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(bobUid, c.getLong(0));
            assertEquals(bob, c.getLong(1));
            assertEquals("447400123456", c.getString(2));
        }
    }

    /** A user registered and activated on the server by another device. */
    static long registerOnServer(String code, String phone) throws Exception {
        // A fresh 2048-bit RSA key is made, and its public part is sent in PEM form: MIME Base64
        // between the standard markers.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Map<String, String> fields = new HashMap<>();
        fields.put("code", code);
        fields.put("phone", phone);
        fields.put("public_key", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        String created = StubServer.call(-1, "/users/create", fields, null);
        // The uid is cut out of the JSON reply with a regex. If there is no numeric uid field, the
        // reply is left unchanged and Long.parseLong throws.
        long uid = Long.parseLong(created.replaceAll(".*\"uid\":(\\d+).*", "$1"));
        Map<String, String> activation = new HashMap<>();
        // The activation code the stub server keeps for country code plus phone finishes
        // activation as the new user.
        activation.put("code", StubServer.activationCode(code + phone));
        StubServer.call(uid, "/users/auth/" + uid, activation, null);
        return uid;
    }

    static Fragment step(MainActivity main) {
        // The current first-start step is whichever fragment sits in the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /** The text of the info dialog on screen, or null. */
    static String infoText() {
        // Idles the main looper first, so any dialog work already posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing counts. A dismissed dialog, or one without the text view,
        // gives null.
        TextView text = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.dialoginfo_text) : null;
        return text == null ? null : text.getText().toString();
    }

    static String takeInfo() {
        String text = infoText();
        // Dismisses the latest dialog, and throws if no dialog was ever shown.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }
}
