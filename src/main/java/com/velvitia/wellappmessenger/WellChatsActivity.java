/*
 * Shows the list of chats and a navigation drawer with the user's profile, and opens the chat,
 * contacts, profile, settings and sync screens. onCreate opens the ChatData, WellMessageData and
 * UserData singletons that onDestroy closes, starts the chats loader, and registers four local
 * broadcast receivers. Those receivers patch the adapter in place when messages arrive, change
 * status or chats are removed. The adapter exists only after the first load finishes, so the
 * receivers ignore broadcasts that arrive before then. A view intent carrying a contact URI, or a
 * contact picked on the contacts screen, opens a chat for that user's id.
 */
package com.velvitia.wellappmessenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvitia.wellappmessenger.actions.Actions;
import com.velvitia.wellappmessenger.authsync.Authenticator;
import com.velvitia.wellappmessenger.authsync.SyncAdapter;
import com.velvitia.wellappmessenger.classes.ChatData;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.classes.UserData;
import com.velvitia.wellappmessenger.classes.WellAppCompatActivity;
import com.velvitia.wellappmessenger.classes.WellChat;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.customviews.WellAppCircleImage;

import java.io.File;
import java.util.List;

public final class WellChatsActivity extends WellAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<List<WellChat>>{

    private static final String TAG = WellChatsActivity.class.getSimpleName();
    /**
     * Request code for the contacts picker; onActivityResult matches it to open a chat with the
     * returned uid.
     */
    private static final int CONTACT_ACTION = 1;

    private ListView listView;
    private NavigationView navigationView;
    /**
     * Null until onLoadFinished runs; every receiver checks it before use.
     */
    private WellChatsAdapter chatsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the memory cache before loadProfileImageIfExist reads from it later in
        // onCreate.
        GlobalCache.Init();

        // Opened here and closed in onDestroy, so the three data singletons stay open for the
        // activity's whole life.
        ChatData.getInstance(this).open();
        WellMessageData.getInstance(this).open();
        UserData.getInstance(this).open();

        Intent intent = getIntent();
        String action = intent.getAction();
        // Handles a launch from a contact entry: the chat activity is started before this layout
        // is set, and this activity stays underneath it.
        if(action != null
                && action.equals(Intent.ACTION_VIEW)
                && intent.getData() != null){
            startChatActivity(intent.getData());
        }

        setContentView(R.layout.activity_well_chats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSpannableTitle();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked contact comes back in onActivityResult under CONTACT_ACTION.
                startActivityForResult(new Intent(WellChatsActivity.this, WellContactsActivity.class), CONTACT_ACTION);
            }
        });

        listView = (ListView) findViewById(R.id.lv_chats_activity);


        // Each receiver instance registered here must be unregistered with the same instance in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageInsertReceiver, new IntentFilter("messageInsert"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageStatusUpdate, new IntentFilter("messageStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatRemove, new IntentFilter("chatRemove"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateLastMessageReceiver, new IntentFilter("updateLastMessage"));
        // forceLoad triggers loadInBackground immediately. Loader id 2 identifies this loader
        // within the activity's LoaderManager.
        getSupportLoaderManager().initLoader(2, null, this).forceLoad();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        final Menu menu = navigationView.getMenu();
        MenuItem menuItem;
        SubMenu subMenu;
        // Applies the font to every top-level item and to each item of its submenu, one level
        // deep.
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToNavigationMenuItem(subMenuItem);
                }
            }
            applyFontToNavigationMenuItem(menuItem);
        }

        setProfileInfoToNavigationView();
    }

    /**
     * Replaces the title with a span over its full length, so the custom font covers the whole
     * text.
     */
    private void applyFontToNavigationMenuItem(MenuItem mi) {
        SpannableString sTitle = new SpannableString(mi.getTitle());
        sTitle.setSpan(new CustomFontsLoader(this, "myriad_pro_regular.ttf"), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(sTitle);
    }

    /**
     * Fills the drawer header from the "wellprofile" preferences and from the cached or on-disk
     * profile photo. It also runs after the profile editor returns, so the header shows any edits.
     */
    private void setProfileInfoToNavigationView() {
        PreferencesUtil preferencesUtil = new PreferencesUtil(this, "wellprofile");
        TextView userName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_user_name);
        userName.setText(preferencesUtil.getPreference("username"));
        TextView userStatus = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_user_status);
        userStatus.setText(preferencesUtil.getPreference("userstatus"));

        userName.setTypeface(CustomFontsLoader.getTypeface(this, "pt_sans_bold.ttf"));
        userStatus.setTypeface(CustomFontsLoader.getTypeface(this, "pt_sans_regular.ttf"));

        final WellAppCircleImage userImage = (WellAppCircleImage) navigationView.getHeaderView(0).findViewById(R.id.iv_user_picture);

        // A default drawable is shown when no photo exists or the file fails to decode.
        Bitmap bitmap = loadProfileImageIfExist();
        if (bitmap != null) {
            userImage.setImageBitmap(bitmap);
        } else {
            userImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_no_image_profile));
        }
    }

    /**
     * Checks the memory cache first, then decodes the file at the profile photo path and caches
     * the result under the same key. Returns null when neither gives a bitmap, for example when
     * the file is missing or BitmapFactory cannot decode it.
     */
    private Bitmap loadProfileImageIfExist() {
        Bitmap bitmap = GlobalCache.getBitmapFromMemCache("profileImage");

        if (bitmap == null) {
            Log.i(TAG, "bitmap == null");
            File img = new File(Helpers.Photo.getProfileFotoPath(this));
            if (img.exists()) {
                Log.i(TAG, "img.exists()");
                bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                if (bitmap != null) {
                    Log.i(TAG, "bitmap != null");
                    GlobalCache.addBitmapToMemoryCache("profileImage", bitmap);
                }
            }
        }
        if (bitmap != null) {
            Log.i(TAG, "bitmap != null");
            return bitmap;
        }
        return null;
    }


    @Override
    public Loader<List<WellChat>> onCreateLoader(int id, Bundle args) {
        return new WellChatsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<WellChat>> loader, List<WellChat> data) {
        // Each finished load builds a new adapter around the loaded list; the receivers then
        // change that list directly.
        chatsAdapter = new WellChatsAdapter(this, data);
        listView.setAdapter(chatsAdapter);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the activity only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<WellChat>> loader) {}
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
            Intent profileIntent = new Intent(this, EditProfileActivity.class);
            // REQUEST_EDITPROFILE is checked in onActivityResult whatever the result code, so the
            // header also refreshes after a cancel.
            startActivityForResult(profileIntent, Actions.REQUEST_EDITPROFILE);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_synchronization) {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("com.velvitia.wellappmessenger");
            // Only the first account of the app's type is synced; with no account, the item just
            // closes the drawer.
            if (accounts.length > 0) {
                Account account = accounts[0];
                // Clears the account's in-sync flag, then runs perfomeSync on a new thread so the
                // UI thread is not blocked.
                Authenticator.setAccountInSync(accountManager, account, false);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncAdapter.perfomeSync(getApplicationContext());
                    }
                })).start();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked contact needs both RESULT_OK and a "uid" extra; a missing display name is
        // passed on as null.
        if (resultCode == RESULT_OK && requestCode == CONTACT_ACTION) {
            if(data != null && data.hasExtra("uid")){
                startChatActivity(data.getLongExtra("uid", 0), data.getStringExtra("displayName"));
            }
        }

        if(requestCode == Actions.REQUEST_EDITPROFILE){
            setProfileInfoToNavigationView();
        }
    }

    /**
     * Ignores a uid of 0 or less, which is also the default when the "uid" extra is missing, so no
     * chat opens for an unknown user.
     */
    protected void startChatActivity(long uid, String displayName){
        if(uid > 0) {
            Intent intent = new Intent(this.getApplicationContext(), WellChatActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("displayName", displayName);
            startActivity(intent);
        }
    }

    /**
     * Reads the first row of the contact URI, taking column DATA4 as the user id and the display
     * name as the chat title. The cursor is closed on both paths, and on the success path it is
     * closed before the chat starts.
     */
    protected void startChatActivity(Uri data){
        Cursor c = getContentResolver().query(data, null, null, null, null);
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            long uid = c.getLong(c.getColumnIndex("DATA4"));
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            c.close();
            startChatActivity(uid, name);
        }
        else{
            if(c != null)
                c.close();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with onCreate: closes the singletons it opened and unregisters all four receivers
        // it registered.
        ChatData.getInstance(this).close();
        WellMessageData.getInstance(this).close();
        UserData.getInstance(this).close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageInsertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageStatusUpdate);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatRemove);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateLastMessageReceiver);
        super.onDestroy();
    }
    /**
     * For a new message, the adapter finds the chat by the remote user's phone or creates one.
     */
    private BroadcastReceiver messageInsertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message")) {
                WellMessage message = intent.getParcelableExtra("message");
                if(message != null && chatsAdapter != null) {
                    chatsAdapter.updateLastMessage(message);
                }
            }
        }
    };

    /**
     * Requires both the message and a non-empty phone; the adapter then updates only chats already
     * listed for that phone.
     */
    private BroadcastReceiver updateLastMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message") && intent.hasExtra("globalPhone")) {
                WellMessage message = intent.getParcelableExtra("message");
                String globalPhone = intent.getStringExtra("globalPhone");
                if(message != null && !TextUtils.isEmpty(globalPhone) && chatsAdapter != null) {
                    chatsAdapter.updateLastMessage(globalPhone, message);
                }
            }
        }
    };

    /**
     * Needs a global id extra plus either a local id or a status; missing numbers default to 0.
     * The status must be positive and at least one id positive. For example, local 5, global 0,
     * status 2 passes and matches by local id, while a missing status gives 0 and the broadcast is
     * dropped.
     */
    private BroadcastReceiver messageStatusUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.hasExtra("messageLocalId") || intent.hasExtra("deliveryStatus"))
                    && intent.hasExtra("messageGlobalId")) {
                int deliveryStatus = intent.getIntExtra("deliveryStatus", 0);
                long messageLocalId = intent.getLongExtra("messageLocalId", 0);
                long messageGlobalId = intent.getLongExtra("messageGlobalId", 0);
                int messageType = intent.getIntExtra("messageType", 0);
                if ((messageGlobalId > 0 || messageLocalId > 0) && deliveryStatus > 0 && chatsAdapter != null) {
                    chatsAdapter.setMessageDeliveryStatus(messageLocalId, messageGlobalId, deliveryStatus, messageType);
                }
            }
        }
    };
    /**
     * Removes every listed chat with the given phone.
     */
    private BroadcastReceiver chatRemove = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("globalPhone")) {
                String globalPhone = intent.getStringExtra("globalPhone");
                if(!TextUtils.isEmpty(globalPhone) && chatsAdapter != null) {
                    chatsAdapter.removeChat(globalPhone);
                }
            }
        }
    };
}
