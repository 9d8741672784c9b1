/*
 * Checks single first-start rules without the full walkthrough. It covers which step MainActivity
 * shows for each set of stored flags, how a notification's intent is passed on to the chat, a sync
 * that finds no phone numbers, and a profile saved after its screen is left. The flags live in the
 * welldata preferences, which the tests write directly before MainActivity is built.
 */
package com.velvitia.wellappmessenger;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubhost.ContactsProviderStub;

import static com.velvitia.wellappmessenger.ChatFixture.await;
import static com.velvitia.wellappmessenger.FirstStartTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These preferences hold the first-start flags that MainActivity reads to pick its step or to
     * skip setup.
     */
    private final PreferencesUtil welldata = new PreferencesUtil(app, "welldata");

    @Test
    public void showsTheStepTheFlagsCallForThenTheNotifiedChat() {
        // The flags are set one at a time and never cleared, so each pass adds one more.
        // Registered leads to AuthFragment, adding auth leads to ProfileFragment, and adding
        // profile leads to InitFragment.
        String[] flags = {"is_registered", "is_auth", "is_profile"};
        Class<?>[] steps = {AuthFragment.class, ProfileFragment.class, InitFragment.class};
        for (int i = 0; i < flags.length; i++) {
            welldata.writePreferenceBoolean(flags[i], true);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(steps[i], step(main).getClass());
        }

        // With is_init also set, a notification intent skips setup: MainActivity finishes and
        // starts the chat, passing on its uid and name.
        welldata.writePreferenceBoolean("is_init", true);
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("uid", 7L)
                .putExtra("displayName", "Bob").putExtra("isFromNotification", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertTrue(main.isFinishing());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(WellChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(7L, chat.getLongExtra("uid", 0));
        assertEquals("Bob", chat.getStringExtra("displayName"));
        // The chat list is started after the chat, so it sits beneath it.
        assertEquals(WellChatsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncWithNoNumbersRemovesTheAppContactsAndFinishesSetup() throws Exception {
        TestServer.ensureStarted();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // An app account with one raw contact under it, so the test can see the sync remove that
        // contact when there are no numbers.
        Account account = new Account("447400999000", "com.velvitia.wellappmessenger");
        AccountManager.get(app).addAccountExplicitly(account, "", null);
        ContentValues earlier = new ContentValues();
        earlier.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        earlier.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, earlier);
        welldata.writePreferenceBoolean("is_registered", true);
        welldata.writePreferenceBoolean("is_auth", true);
        welldata.writePreferenceBoolean("is_profile", true);
        // Granting contacts access in advance lets the init step sync at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(main::isFinishing);
        // With no phone numbers, the sync shows a toast, still marks setup done and opens the chat
        // list.
        assertEquals("No phone numbers to synchronize", ShadowToast.getTextOfLatestToast());
        assertTrue(welldata.getPreferenceBoolean("is_init"));
        assertEquals(WellChatsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void profileSentJustBeforeTheScreenIsLeftIsStillSaved() throws Exception {
        ChatFixture fx = new ChatFixture();
        // is_profile and is_init are cleared, so MainActivity opens on the profile step.
        welldata.writePreferenceBoolean("is_profile", false);
        welldata.writePreferenceBoolean("is_init", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) main.get().findViewById(R.id.et_input_profile_name)).setText("Alice B");
        main.get().findViewById(R.id.bt_continue_profile).performClick();
        // The activity is torn down right after the click, yet the profile save must still finish
        // on its own.
        main.pause().stop().destroy();
        await(() -> welldata.getPreferenceBoolean("is_profile"));
        // The entered name ends up in the wellprofile preferences under username.
        assertEquals("Alice B", new PreferencesUtil(app, "wellprofile").getPreference("username"));
        fx.close();
    }
}
