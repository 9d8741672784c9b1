/*
 * Exercises the chat screens under Robolectric against the stub server. The scenarios are sending
 * with the delivery status moving to read, incoming text with and without notifications, deleting
 * selected messages with the broadcast that follows, reconnecting after a network change, and
 * opening a chat from an address-book entry. Each test gets a fresh ChatFixture in setUp and
 * closes it in tearDown. The fixture acts as the other user on the server, waits on conditions
 * through await, and lists the stored messages. The private helpers write rows straight into
 * WellMessageData and wait for the one notification that carries a title.
 */
package com.velvitia.wellappmessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvitia.wellappmessenger.authsync.SyncAdapter;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubhost.ContactsProviderStub;

import static com.velvitia.wellappmessenger.ChatFixture.adapter;
import static com.velvitia.wellappmessenger.ChatFixture.await;
import static com.velvitia.wellappmessenger.ChatFixture.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen against the replacement server, Alice in the app and Bob through the server's API.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Built anew before each test and closed after it, so no fixture state carries from one test
     * into the next.
     */
    private ChatFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new ChatFixture();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, including a failing one, so the fixture is always
        // closed.
        fx.close();
    }

    @Test
    public void sentTextGoesToSentDeliveredAndRead() throws Exception {
        fx.online();
        WellChatActivity chat = fx.openChat("Bob").get();
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
        EditText text = (EditText) chat.findViewById(R.id.cvim_text);
        // While the input is empty, send is hidden and the microphone is shown; the send click
        // below relies on the entered text bringing send up.
        assertEquals(View.GONE, chat.findViewById(R.id.cvim_send).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cvim_mic).getVisibility());
        chat.findViewById(R.id.cvim_emoji).performClick();
        text.setText("Hi Bob \uD83D\uDE00");
        // Once there is text, the photo button is hidden as well.
        assertEquals(View.GONE, chat.findViewById(R.id.cvim_photo).getVisibility());
        chat.findViewById(R.id.cvim_send).performClick();
        // A send that goes through empties the input field.
        assertEquals("", text.getText().toString());

        // Each await polls until the last list item shows the next state, SEND, then DELIVERED,
        // then READ; the message has no global id before it is sent.
        await(() -> last(chat) != null && last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.SEND);
        long id = last(chat).getMessageGlobalId();
        // The peer fetches the message by its global id and decrypts it, which shows the server
        // holds the exact text, emoji surrogate pair included.
        assertEquals("Hi Bob \uD83D\uDE00", fx.bobDecrypts(fx.bobFetches("text", id)));
        await(() -> last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.DELIVERED);
        // The peer's read report is what moves the message from DELIVERED to READ.
        fx.bobReads(id, 1);
        await(() -> last(chat).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.READ);
        // The status changes update the single row in place rather than adding rows.
        assertEquals(1, adapter(chat).getCount());
        // The database row is checked on its own, since it may reach READ at a different moment
        // than the list item.
        await(() -> fx.stored().get(0).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.READ);
    }

    @Test
    public void textArrivesInTheOpenChatWithoutNotification() throws Exception {
        // Dave, another user in the address book, has a notification out
        String davePhone = "7566" + fx.bobPhone.substring(4);
        long dave = FirstStartTest.registerOnServer("44", davePhone);
        ContactsProviderStub.addContact(fx.app.getContentResolver(), "Dave", "+44 " + davePhone);
        // The sync must report a count of one, after Dave was added both on the server and to the
        // address book.
        assertEquals(1, SyncAdapter.perfomeSync(fx.app));
        fx.online();
        fx.sendsText(dave, "Hi, Dave here");
        // With no chat open, Dave's message produces a notification titled with his name.
        assertEquals("Dave", titledNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        WellChatActivity chat = fx.openChat("Bob").get();
        fx.bobSendsText("Hello Alice");
        // The incoming text from the peer shows up as the last item of the open chat.
        await(() -> last(chat) != null);
        assertEquals(WellMessage.MESSAGE_TYPE.TEXT_INCOMING, last(chat).getMessageType());
        assertEquals("Hello Alice", last(chat).getMessageTextData());
        // Read at once, since the chat is open; the notification check ends in a vibration alone, beside Dave's
        await(() -> fx.stored().get(0).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.READ
                && shadowOf(notifications()).getNotification(1) != null);
        assertNull(shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE));
        // Dave's titled notification at id 0 is left as it was.
        assertEquals("Dave", shadowOf(notifications()).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void textForAChatNotOpenNotifiesAndTheNotificationOpensIt() throws Exception {
        fx.online();
        // Only the chat list is open, so the incoming text does not belong to an open chat.
        Robolectric.buildActivity(WellChatsActivity.class).setup();
        fx.bobSendsText("Are you there?");
        Notification notification = titledNotification();
        assertEquals("Bob", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved in the pending intent is what a tap would deliver, so MainActivity is
        // started with it.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent open;
        // MainActivity may start other activities first, and the loop skips them until it reaches
        // WellChatActivity. If none follows, open becomes null and the loop ends in a
        // NullPointerException.
        do {
            open = shadowOf(main).getNextStartedActivity();
        } while (!WellChatActivity.class.getName().equals(open.getComponent().getClassName()));
        // The chat intent carries the sender's uid in the uid extra.
        assertEquals(fx.bob, open.getLongExtra("uid", 0));
        WellChatActivity chat = Robolectric.buildActivity(WellChatActivity.class, open).setup().get();
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
        // Opening the chat clears every notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The opened chat sends the read notice for the stored message; the row is marked read on the server's reply
        await(() -> fx.stored().get(0).getDeliveryStatus() == WellMessage.DELIVERY_STATUS.READ);
    }

    @Test
    public void textWhileSettingsAreOpenNotifies() throws Exception {
        fx.online();
        ActivityController<WellChatsActivity> chats = Robolectric.buildActivity(WellChatsActivity.class).setup();
        ((NavigationView) chats.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = shadowOf(chats.get()).getNextStartedActivity();
        chats.pause();
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        fx.bobSendsText("Still there?");
        // Having the settings screen open does not hold back the notification.
        assertEquals("Bob", titledNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void selectedMessagesAreDeletedAndTheChatListUpdated() throws Exception {
        fx.online();
        // A three-byte file plays the voice recording, so its removal after the delete can be
        // checked.
        File voice = new File(fx.app.getFilesDir(), "AUDIO_1.raw");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        store("one", WellMessage.MESSAGE_TYPE.TEXT, null);
        store("two", WellMessage.MESSAGE_TYPE.TEXT_INCOMING, null);
        // An incoming audio row points at that file, which ties the file to the delete below.
        store(null, WellMessage.MESSAGE_TYPE.AUDIO_INCOMING, voice.getPath());
        List<Intent> told = new ArrayList<>();
        // Collects every updateLastMessage broadcast, so the test can check that the chat list is
        // told about the new last message.
        LocalBroadcastManager.getInstance(fx.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("updateLastMessage"));

        WellChatActivity chat = fx.openChat("Bob").get();
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_activity);
        assertEquals(3, list.getCount());
        // Checks rows 1 and 2, the incoming text and the audio, and leaves the outgoing row at
        // index 0 in place.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        assertEquals(2, adapter(chat).getSelectedCount());
        // The delete action is looked up through the decor view because it lives outside the
        // activity's content view.
        chat.getWindow().getDecorView().findViewById(R.id.action_delete_messages).performClick();

        assertEquals(1, adapter(chat).getCount());
        assertEquals("one", last(chat).getMessageTextData());
        // Exactly one broadcast is expected. It names the peer by country code plus phone number
        // and carries the remaining message.
        await(() -> told.size() == 1);
        assertEquals("44" + fx.bobPhone, told.get(0).getStringExtra("globalPhone"));
        assertEquals("one", ((WellMessage) told.get(0).getParcelableExtra("message")).getMessageTextData());
        // Deleting the rows and the file happens after the list updates, so both are awaited.
        await(() -> fx.stored().size() == 1 && !voice.exists());
    }

    @Test
    public void networkChangeReconnectsAndMessagesSentMeanwhileArrive() throws Exception {
        ConnectivityManager cm = fx.app.getSystemService(ConnectivityManager.class);
        // With no active network, the change notice below leaves the app unable to connect.
        shadowOf(cm).setActiveNetworkInfo(null);
        fx.networkChanged();
        fx.online();
        fx.bobSendsText("Sent while you were offline");
        // A message that must not arrive gives nothing to wait on, so a fixed pause comes before
        // the empty-store check.
        Thread.sleep(500);
        assertTrue(fx.stored().isEmpty());
        // The connect that found no network keeps no wake lock
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("SocketConnection", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());

        // A connected Wi-Fi network plus a second change notice trigger the reconnect. The message
        // left on the server then arrives and is stored.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fx.networkChanged();
        await(() -> fx.stored().size() == 1);
        assertEquals("Sent while you were offline", fx.stored().get(0).getMessageTextData());
    }

    @Test
    public void addressBookEntryOpensTheChat() throws Exception {
        fx.online();
        long row;
        // Exactly one data row of the app's profile type is expected; its row id is what an
        // address-book tap refers to.
        try (Cursor c = fx.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{FirstStartTest.PROFILE_MIME}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            row = c.getLong(0);
        }
        // An ACTION_VIEW intent on the contacts data row is what the address book sends when the
        // app's entry is tapped.
        Intent view = new Intent(Intent.ACTION_VIEW,
                android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row));
        WellChatsActivity chats = Robolectric.buildActivity(WellChatsActivity.class, view).setup().get();
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(WellChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<WellChatActivity> chat = Robolectric.buildActivity(WellChatActivity.class, open).setup();
        assertEquals("Bob", chat.get().getSupportActionBar().getTitle().toString());
        // The recipient resolved from that row is the peer, by global id.
        assertEquals(fx.bob, chat.get().getRecipient().getGlobalId());
        // The chat stays open instead of finishing at once.
        assertFalse(chat.get().isFinishing());
    }

    /**
     * Writes a READ message straight into the database without going through the server. Type
     * values of 20 and up count as incoming: the peer is then the sender and the user the
     * recipient, and the other way round otherwise.
     */
    private void store(String text, WellMessage.MESSAGE_TYPE type, String file) {
        WellApp wellApp = WellApp.getInstance(fx.app);
        WellMessage message = new WellMessage();
        boolean incoming = type.getValue() >= 20;
        message.setIncomingMessage(incoming);
        message.setSender(incoming ? wellApp.getUserById(fx.bob) : wellApp.getMyUserInstance());
        message.setRecipient(incoming ? wellApp.getMyUserInstance() : wellApp.getUserById(fx.bob));
        message.setMessageType(type);
        message.setMessageTextData(text);
        message.setFilePath(file);
        message.setCreatedAt(String.valueOf(System.currentTimeMillis()));
        message.setDeliveryStatus(WellMessage.DELIVERY_STATUS.READ);
        message.setDelimiterType(WellMessage.DELIMITER_TYPE.NOTYPE);
        WellMessageData data = WellMessageData.getInstance(fx.app);
        // The data object is opened just around the single insert and closed right after.
        data.open();
        data.addMessage(message, false);
        data.close();
    }

    /** The one notification once it carries its title (the vibration alone has none). */
    private Notification titledNotification() throws InterruptedException {
        // Waits until there is exactly one notification and it has a title, since a vibration-only
        // notification without a title can come first.
        await(() -> shadowOf(notifications()).getAllNotifications().size() == 1
                && shadowOf(notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE) != null);
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    private NotificationManager notifications() {
        return fx.app.getSystemService(NotificationManager.class);
    }
}
