/*
 * Drives the chat list and the screens it starts (contacts picker, settings, profile editor) under
 * Robolectric, with a fresh ChatFixture before each test and close() after it. Most tests begin
 * with openChats, which runs a contact sync, starts the socket and builds the list. Bob then acts
 * through the stub server, and await polls views or the database until the app catches up. Screens
 * the list starts are read from the shadow's next started intent and built with Robolectric, and
 * their results are fed back with receiveResult. The row, text and bitmap helpers lay lists out at
 * a fixed size and read child views.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvitia.wellappmessenger.authsync.SyncAdapter;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.customviews.CustomViewContactItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import eu.janmuller.android.simplecropimage.CropImage;
import stubhost.ContactsProviderStub;
import stubserver.StubServer;

import static com.velvitia.wellappmessenger.ChatFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat list and what it opens, for Alice set up with contacts Bob (uses the app) and Carol (doesn't), against
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private ChatFixture fx;
    /**
     * Set by openChats, and rebuilt by a test that reopens the list; list is that screen's chat
     * ListView.
     */
    private WellChatsActivity chats;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        fx = new ChatFixture();
        // Carol gets Bob's last six digits behind 07555, a national-format number read under the
        // GB region the fixture sets. Nothing registers her on the server, so she appears as a
        // contact to invite.
        ContactsProviderStub.addContact(fx.app.getContentResolver(), "Carol", "07555 " + fx.bobPhone.substring(4));
    }

    @After
    public void tearDown() throws Exception {
        fx.close();
    }

    @Test
    public void chatListShowsProfileAndAddsArrivingChat() throws Exception {
        openChats();
        View header = ((NavigationView) chats.findViewById(R.id.nav_view)).getHeaderView(0);
        // The drawer header shows the fixture's profile name, and the list starts empty because no
        // message exists yet.
        assertEquals("Alice", text(header, R.id.tv_user_name));
        assertEquals(0, list.getCount());

        // The text arrives over the socket. Its row shows the address-book name, the decrypted
        // text and a date label.
        fx.bobSendsText("Hello");
        await(() -> list.getCount() == 1);
        View row = row(list, 0);
        assertEquals("Bob", text(row, R.id.tv_contact_name));
        assertEquals("Hello", text(row, R.id.tv_last_message));
        assertEquals("Today", text(row, R.id.tv_date_message));
    }

    @Test
    public void contactsSearchAndPickOpensChat() throws Exception {
        openChats();
        chats.findViewById(R.id.fab).performClick();
        // The floating button starts the contacts picker for a result, and that intent is built
        // into a real activity.
        Intent pick = shadowOf(chats).getNextStartedActivityForResult().intent;
        WellContactsActivity contacts = Robolectric.buildActivity(WellContactsActivity.class, pick).setup().get();
        ListView found = (ListView) contacts.findViewById(R.id.lv_contacts);
        // Both address-book entries from the provider stub are listed: Bob and Carol.
        await(() -> found.getCount() == 2);
        EditText search = (EditText) contacts.findViewById(R.id.et_search_contacts);

        // Filtering is asynchronous, hence each await. "zz" matches no one and "car" only Carol,
        // whose row shows the invite layout.
        search.setText("zz");
        await(() -> found.getCount() == 0);
        search.setText("car");
        await(() -> found.getCount() == 1);
        assertEquals(View.VISIBLE, row(found, 0).findViewById(R.id.layout_for_invite).getVisibility());
        // Picking an unregistered contact leaves the picker open.
        found.performItemClick(row(found, 0), 0, 0);
        assertFalse(contacts.isFinishing());

        // Matching ignores case, so "BO" finds Bob.
        search.setText("BO");
        await(() -> found.getCount() == 1);
        assertEquals("Bob", text(row(found, 0), R.id.wellapp_contact_item_user_name));
        found.performItemClick(row(found, 0), 0, 0);
        // The picker's result is passed back to the chat list by hand. The list then starts the
        // chat with Bob's uid and name.
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        shadowOf(chats).receiveResult(pick, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        Intent chat = shadowOf(chats).getNextStartedActivity();
        assertEquals(WellChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fx.bob, chat.getLongExtra("uid", 0));
        assertEquals("Bob", chat.getStringExtra("displayName"));
    }

    @Test
    public void settingsSilenceNotificationsAndPreloadFullImages() throws Exception {
        openChats();
        ((NavigationView) chats.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer's settings item starts SettingsActivity, whose PreferenceFragment list holds
        // one row per preference.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(chats).getNextStartedActivity()).setup().get();
        ListView prefs = (ListView) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .getView().findViewById(android.R.id.list);
        // The click flips the new-message notification preference; the final check that no
        // notification was posted depends on this flip.
        click(prefs, "notifications_new_message");
        click(prefs, "preload_list");
        // preload_list opens a choice dialog, and choosing item 1 must store "1" in the default
        // shared preferences.
        android.app.AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(1);
        choices.dismiss(); // what the preference posts to the dialog's next frame
        await(() -> "1".equals(PreferenceManager.getDefaultSharedPreferences(fx.app).getString("preload_list", null)));

        // Sends a 64×48 image with a 32×24 preview. With full images preloaded, the stored
        // incoming image must already have a file path.
        fx.bobSendsFile("image", jpeg("full.jpg", 64, 48), jpeg("preview.jpg", 32, 24));
        fx.bobSendsText("One");
        await(() -> fx.stored().size() == 2);
        for (WellMessage message : fx.stored()) {
            if (message.getMessageType() == WellMessage.MESSAGE_TYPE.IMAGE_INCOMING) {
                assertFalse(TextUtils.isEmpty(message.getFilePath()));
            }
        }
        // settle waits until both arrivals have passed their notification step, so an empty list
        // means none was posted.
        fx.settle();
        assertTrue(shadowOf(fx.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void profileEditReachesServerAndDrawer() throws Exception {
        openChats();
        NavigationView nav = (NavigationView) chats.findViewById(R.id.nav_view);
        // The profile item starts EditProfileActivity for a result; its intent is kept so the test
        // can answer it later.
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        Intent open = shadowOf(chats).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, open).setup().get();

        edit.findViewById(R.id.iv_profile_add_photo).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A canceled gallery pick leaves the photo unset and shows a toast.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to select picture. Image not set.", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.iv_profile_add_photo).performClick();
        gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        // An 800×600 pick goes on to the cropper. Creating CropImage without resuming it already
        // gives it a result, which is passed back unchanged.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked.jpg", 800, 600))));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ((EditText) edit.findViewById(R.id.et_input_profile_name)).setText("Alice B");
        ((EditText) edit.findViewById(R.id.et_input_profile_status)).setText("Busy");
        // Saving runs in the background, and the success toast marks its end.
        edit.findViewById(R.id.bt_save).performClick();
        await(() -> fx.app.getString(R.string.save_profile_success).equals(ShadowToast.getTextOfLatestToast()));

        // Bob's /sync of Alice's number shows what the server stored for her.
        JsonObject alice = seenByBob(Helpers.getOwnerGlobalPhone(fx.app));
        assertEquals("Alice B", alice.get("name").getAsString());
        assertEquals("Busy", alice.get("status").getAsString());
        assertTrue(alice.get("photo_id").getAsLong() > 0);

        // Answering the profile request refreshes the drawer, which then shows the new name, the
        // status and a 512-pixel-wide picture.
        shadowOf(chats).receiveResult(open, Activity.RESULT_OK, null);
        View header = nav.getHeaderView(0);
        assertEquals("Alice B", text(header, R.id.tv_user_name));
        assertEquals("Busy", text(header, R.id.tv_user_status));
        assertEquals(512, bitmap(header, R.id.iv_user_picture).getWidth());
    }

    @Test
    public void manualSyncFindsNewlyRegisteredContact() throws Exception {
        // Dave reuses Bob's six random digits behind 7566. He is registered only after the
        // fixture's first sync, so only the manual sync can find him.
        String dave = "7566" + fx.bobPhone.substring(4);
        FirstStartTest.registerOnServer("44", dave);
        ContactsProviderStub.addContact(fx.app.getContentResolver(), "Dave", "+44 " + dave);
        // Nora's 47400... is a part of Bob's 447400..., who comes first in the address book
        String nora = "400" + fx.bobPhone.substring(4, 9);
        FirstStartTest.registerOnServer("47", nora);
        ContactsProviderStub.addContact(fx.app.getContentResolver(), "Nora", "+47 " + nora);
        openChats();

        ((NavigationView) chats.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_synchronization, 0);
        // The sync runs in the background. Both users must become known, including Nora even
        // though her number lies inside Bob's.
        await(() -> WellApp.getInstance(fx.app).getUserByGlobalPhone("44" + dave) != null
                && WellApp.getInstance(fx.app).getUserByGlobalPhone("47" + nora) != null);
        ListView found = contactsFound("dave");
        // A registered contact's row hides the invite layout.
        assertEquals(View.GONE, row(found, 0).findViewById(R.id.layout_for_invite).getVisibility());
    }

    @Test
    public void longPressDeletesWholeChat() throws Exception {
        openChats();
        fx.bobSendsText("Hello");
        await(() -> list.getCount() == 1 && fx.stored().size() == 1);
        // A later group message from Bob is neither in his chat, nor its last message, nor deleted with it
        WellApp wellApp = WellApp.getInstance(fx.app);
        // A read GROUP message from Bob to Alice, written straight to the database rather than
        // sent through the server.
        WellMessage group = new WellMessage();
        group.setIncomingMessage(true);
        group.setSender(wellApp.getUserById(fx.bob));
        group.setRecipient(wellApp.getMyUserInstance());
        group.setMessageType(WellMessage.MESSAGE_TYPE.GROUP);
        group.setMessageTextData("To the group");
        group.setCreatedAt(String.valueOf(System.currentTimeMillis()));
        group.setDeliveryStatus(WellMessage.DELIVERY_STATUS.READ);
        group.setDelimiterType(WellMessage.DELIMITER_TYPE.NOTYPE);
        WellMessageData data = WellMessageData.getInstance(fx.app);
        data.open();
        long id = data.addMessage(group, false);
        data.close();
        // The one-to-one query does not return it.
        assertEquals(1, fx.stored().size());
        // A fresh chat list reloads from the database, and Hello must still be the last message
        // shown.
        chats = Robolectric.buildActivity(WellChatsActivity.class).setup().get();
        list = (ListView) chats.findViewById(R.id.lv_chats_activity);
        await(() -> list.getAdapter() != null && list.getCount() == 1);
        assertEquals("Hello", text(row(list, 0), R.id.tv_last_message));

        // A long press opens a dialog whose first item deletes the chat.
        row(list, 0).findViewById(R.id.custom_view_dialog_item).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> list.getCount() == 0);
        assertTrue(fx.stored().isEmpty());
        data.open();
        // The group message survives; it is looked up by its own id.
        assertEquals(1, data.getAllMessagesWhereIdsIn(Collections.singletonList(id)).size());
        data.close();
    }

    @Test
    public void contactAvatarComesFromServer() throws Exception {
        // Bob uploads a 60-pixel-wide photo before the list opens.
        bobSetsPhoto();
        openChats();

        View row = row(contactsFound("bob"), 0);
        assertEquals("Around", text(row, R.id.wellapp_contatc_item_user_status));
        // The avatar loads in the background, and a width of 60 shows that Bob's server photo was
        // drawn.
        await(() -> bitmap(row, R.id.wellapp_contact_item_circle_image).getWidth() == 60);
    }

    @Test
    public void avatarArrivingAfterItsViewMovedToTheFirstRowStaysOut() throws Exception {
        // Abe sorts ahead of Bob and Carol, giving the three rows listed below.
        ContactsProviderStub.addContact(fx.app.getContentResolver(), "Abe", "07556 " + fx.bobPhone.substring(4));
        bobSetsPhoto();
        openChats();
        // The contacts screen's adapter: Abe, Bob, Carol
        ContactsAdapter contacts = new ContactsAdapter(chats, WellApp.getInstance(fx.app).getContactList());
        ListView all = new ListView(chats);
        // Records the count of finished avatar loads before binding, so the await below waits for
        // the load that Bob's row starts.
        ThreadPoolExecutor loads = ChatFixture.pool("loadUserImageThreadPoolExecutor");
        long done = loads.getCompletedTaskCount();
        // Binds position 1 (Bob) into a new view, which starts loading his avatar.
        View row = contacts.getView(1, null, all);
        // Scrolled: Bob's view shows Abe before Bob's avatar has come
        contacts.getView(0, row, all);
        // Once that load completes, idling runs whatever result it posted to the main thread.
        await(() -> loads.getCompletedTaskCount() > done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Abe", text(row, R.id.wellapp_contact_item_user_name));
        // The recycled view must keep Abe's no-image bitmap: Bob's late avatar may not land on it.
        assertSame(GlobalCache.getBitmapFromMemCache(CustomViewContactItem.NO_IMAGE_KEY), bitmap(row, R.id.wellapp_contact_item_circle_image));
    }

    private void bobSetsPhoto() {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // Width is fixed at 60 for the avatar checks; the height varies with nanoTime.
        Bitmap.createBitmap(60, 40 + (int) (System.nanoTime() % 20), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, photo);
        Map<String, String> profile = new HashMap<>();
        profile.put("name", "Bob");
        profile.put("status", "Around");
        // Sent as Bob's profile update, with the JPEG as the image part.
        StubServer.call(fx.bob, "/profiles/update", profile, Collections.singletonMap("image", photo.toByteArray()));
    }

    /** Carol joins the address book by the sync the app runs; the socket starts; the chat list opens. */
    private void openChats() throws Exception {
        // The sync also picks up contacts a test added before this call, such as Dave and Nora.
        assertEquals(1, SyncAdapter.perfomeSync(fx.app));
        fx.online();
        chats = Robolectric.buildActivity(WellChatsActivity.class).setup().get();
        list = (ListView) chats.findViewById(R.id.lv_chats_activity);
        await(() -> list.getAdapter() != null);
    }

    /**
     * Opens the contacts picker from the floating button, filters it by the text and waits for
     * exactly one match.
     */
    private ListView contactsFound(String search) throws Exception {
        chats.findViewById(R.id.fab).performClick();
        WellContactsActivity contacts = Robolectric.buildActivity(WellContactsActivity.class,
                shadowOf(chats).getNextStartedActivityForResult().intent).setup().get();
        ListView found = (ListView) contacts.findViewById(R.id.lv_contacts);
        ((EditText) contacts.findViewById(R.id.et_search_contacts)).setText(search);
        await(() -> found.getCount() == 1);
        return found;
    }

    private JsonObject seenByBob(String phone) {
        // Bob's /sync of one phone returns a data array of users. The one with Alice's uid is
        // returned; if she is missing, the whole reply becomes the error message.
        String reply = StubServer.call(fx.bob, "/sync", Collections.singletonMap("phones", phone), null);
        for (JsonElement user : JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data")) {
            if (user.getAsJsonObject().get("uid").getAsLong() == fx.alice) {
                return user.getAsJsonObject();
            }
        }
        throw new AssertionError(reply);
    }

    private File jpeg(String name, int width, int height) throws Exception {
        // Writes a blank JPEG of the given size to the app cache. try-with-resources closes the
        // stream before the file is used.
        File file = new File(fx.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void click(ListView prefs, String key) {
        ListAdapter items = prefs.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The preference screen's adapter items are Preference objects. The row is clicked by
            // position, and the list hands that click to the preference.
            if (key.equals(((android.preference.Preference) items.getItem(i)).getKey())) {
                prefs.performItemClick(null, i, i);
                return;
            }
        }
        // An unknown key fails with the key as the message.
        throw new AssertionError(key);
    }

    /**
     * Without a window, a list creates child views only once it is measured and laid out; 480×1600
     * pixels leaves room for the rows the tests read. getChildAt counts visible children, so a
     * position matches the adapter's only while the first row is at the top.
     */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    static Bitmap bitmap(View parent, int id) {
        // Expects a BitmapDrawable; any other drawable type throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
