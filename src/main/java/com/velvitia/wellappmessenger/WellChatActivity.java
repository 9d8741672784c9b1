package com.velvitia.wellappmessenger;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvitia.wellappmessenger.audioredactor.AudioRedactor;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.NotificationUtility;
import com.velvitia.wellappmessenger.classes.RemoveMessagesRunnable;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.UserData;
import com.velvitia.wellappmessenger.classes.WellAppCompatActivity;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.customviews.CustomViewAudioMessage;
import com.velvitia.wellappmessenger.customviews.CustomViewInputMessage;
import com.velvitia.wellappmessenger.customviews.CustomViewMusicMessage;
import com.velvitia.wellappmessenger.imageredactor.ImageRedactor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Chat with one user: the history, the input bar and live updates from the local broadcasts.
 * Opened with the extras "uid" (long) and "displayName" (String or CharSequence).
 */
public class WellChatActivity extends WellAppCompatActivity
        implements CustomViewInputMessage.CustomViewInputMessageCallbacks,
        LoaderManager.LoaderCallbacks<List<WellMessage>>, AbsListView.MultiChoiceModeListener {

    private static final String TAG = WellChatActivity.class.getSimpleName();

    private static final int PICK_IMAGE = 1;
    private static final int REDACT_IMAGE = 2;
    private static final int PICK_AUDIO = 3;
    private static final int REDACT_AUDIO = 4;
    private static final int RECORD_PERMISSIONS = 5;
    /**
     * Longest side the image editor hands back; SendImageMessageTask scales further.
     */
    private static final int IMAGE_REQUIRED_SIZE = 1024;

    private long uid;
    private User owner;
    private User recipient;

    private ListView listView;
    private WellChatAdapter adapter;
    private CustomViewInputMessage inputMessage;

    private MediaRecorder recorder;
    private File recordFile;
    private long micPressedAt;
    private boolean micTapped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        uid = intent.getLongExtra("uid", 0);
        CharSequence displayName = intent.getCharSequenceExtra("displayName");

        WellApp wellApp = WellApp.getInstance(getApplicationContext());
        if (wellApp != null) {
            owner = wellApp.getMyUserInstance();
            recipient = wellApp.getUserById(uid);
        }
        // The contacts may still be loading, so the stored user is the fallback.
        if (recipient == null && uid > 0) {
            UserData userData = UserData.getInstance(getApplicationContext());
            userData.open();
            recipient = userData.getUserByGlobalId(uid);
            userData.close();
        }
        if (owner == null || recipient == null) {
            Log.e(TAG, "Unknown user " + uid);
            finish();
            return;
        }

        setContentView(R.layout.activity_well_chat);
        setTitle(TextUtils.isEmpty(displayName) ? recipient.getGlobalPhone() : displayName);

        listView = (ListView) findViewById(R.id.lv_chat_activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playAudio(view, adapter.getItem(position));
            }
        });

        inputMessage = (CustomViewInputMessage) findViewById(R.id.cvim_chat_input);
        inputMessage.setUpCallbacks(this);
        inputMessage.setupEmojiconPopup(findViewById(R.id.chat_root));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageInsertReceiver, new IntentFilter("messageInsert"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageStatusReceiver, new IntentFilter("messageStatus"));

        Bundle bundle = new Bundle();
        bundle.putString("owner", owner.getGlobalPhone());
        bundle.putString("user", recipient.getGlobalPhone());
        getSupportLoaderManager().initLoader(1, bundle, this).forceLoad();
    }

    /**
     * Non-null from onCreate on; NotificationUtility reads it while this chat is resumed.
     */
    public User getRecipient() {
        return recipient;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationUtility.getInstance(getApplicationContext()).checkAndClearNotificationsFromSender(uid);
    }

    @Override
    protected void onPause() {
        stopRecording(true);
        CustomViewAudioMessage.stopPlayAudio();
        CustomViewMusicMessage.stopPlayAudio();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // listView is null when onCreate finished early for an unknown user.
        if (listView != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageInsertReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageStatusReceiver);
            // releasePlayer throws while playing, so playback is stopped first.
            CustomViewAudioMessage.stopPlayAudio();
            CustomViewAudioMessage.releasePlayer();
            CustomViewMusicMessage.stopPlayAudio();
            CustomViewMusicMessage.releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public Loader<List<WellMessage>> onCreateLoader(int id, Bundle args) {
        return new WellChatMessagesLoader(getApplicationContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<WellMessage>> loader, List<WellMessage> data) {
        adapter = new WellChatAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onLoaderReset(Loader<List<WellMessage>> loader) {}

    /**
     * A tap on a voice or music row plays it; a second tap on the same row stops it. Only one of
     * the two players plays at a time.
     */
    private void playAudio(View row, WellMessage message) {
        WellMessage.MESSAGE_TYPE type = message.getMessageType();
        try {
            if (type == WellMessage.MESSAGE_TYPE.AUDIO || type == WellMessage.MESSAGE_TYPE.AUDIO_INCOMING) {
                CustomViewMusicMessage.stopPlayAudio();
                CustomViewAudioMessage.startPlayAudio((CustomViewAudioMessage) row.findViewById(
                        message.isIncomingMessage() ? R.id.audioMessageItemIncoming : R.id.audioMessageItemOutgoing));
            } else if (type == WellMessage.MESSAGE_TYPE.MUSIC) {
                CustomViewAudioMessage.stopPlayAudio();
                CustomViewMusicMessage.startPlayAudio((CustomViewMusicMessage) row.findViewById(R.id.musicMessageItemOutgoing));
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + message.getFilePath() + ": " + e.toString());
        }
    }

    private WellMessage createMessage(WellMessage.MESSAGE_TYPE type) {
        WellMessage message = new WellMessage();
        message.setMessageType(type);
        message.setIncomingMessage(false);
        message.setSender(owner);
        message.setRecipient(recipient);
        // Every bubble reads this back with Long.valueOf.
        message.setCreatedAt(String.valueOf(System.currentTimeMillis()));
        message.setDeliveryStatus(WellMessage.DELIVERY_STATUS.CREATE);
        message.setDelimiterType(WellMessage.DELIMITER_TYPE.NOTYPE);
        return message;
    }

    @Override
    public void onSendClick(String clean_text) {
        WellMessage message = createMessage(WellMessage.MESSAGE_TYPE.TEXT);
        message.setMessageTextData(clean_text);
        new SendTextMessageTask(message, getApplicationContext()).start();
        inputMessage.cleanInputText();
    }

    @Override
    public void onPhotoClick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Comes after onMicCanceled on every release; only a release that ended a tap opens the
     * music picker.
     */
    @Override
    public void onMicClick() {
        if (micTapped) {
            micTapped = false;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("audio/*");
            startActivityForResult(intent, PICK_AUDIO);
        }
    }

    @Override
    public void onMicPressed() {
        micPressedAt = System.currentTimeMillis();
        micTapped = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RECORD_PERMISSIONS);
            return;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        recordFile = Helpers.FileHelper.createTempFile("WellApp/WellAppAudio", "AUDIO_" + timeStamp + "_", ".m4a");
        if (recordFile == null) {
            Log.e(TAG, "Cannot create audio file");
            return;
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordFile.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Cannot start recording: " + e.toString());
            stopRecording(true);
        }
    }

    @Override
    public void onMicReleased() {
        File file = recordFile;
        if (stopRecording(false)) {
            WellMessage message = createMessage(WellMessage.MESSAGE_TYPE.AUDIO);
            message.setFilePath(file.getAbsolutePath());
            new SendAudioMessageTask(getApplicationContext(), message).start();
        }
    }

    @Override
    public void onMicCanceled() {
        stopRecording(true);
        micTapped = System.currentTimeMillis() - micPressedAt < ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Ends a running recording and returns true if it left a file to send. The file is deleted
     * when discard is set or when the recorder failed.
     */
    private boolean stopRecording(boolean discard) {
        if (recorder == null) return false;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded
            recorded = false;
        }
        recorder.release();
        recorder = null;
        if ((discard || !recorded) && recordFile != null && recordFile.exists() && !recordFile.delete()) {
            Log.w(TAG, "Cannot delete " + recordFile);
        }
        recordFile = null;
        return recorded && !discard;
    }

    @Override
    public void onEmojiClick() {}

    @Override
    public void softKbdOpen(int keybd_height) {}

    @Override
    public void softKbdHide() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == PICK_IMAGE && data.getData() != null) {
            Intent intent = new Intent(this, ImageRedactor.class);
            intent.putExtra("file_uri", data.getData().toString());
            intent.putExtra("required_size", IMAGE_REQUIRED_SIZE);
            intent.putExtra("bitmap_config", false);
            intent.putExtra("del_orig_image", false);
            startActivityForResult(intent, REDACT_IMAGE);
        } else if (requestCode == REDACT_IMAGE) {
            ArrayList<String> paths = data.getStringArrayListExtra("get_array_path");
            if (paths != null) {
                // One thread runs the tasks in turn, so the rows are stored in the editor's order.
                final List<SendImageMessageTask> tasks = new ArrayList<>();
                for (String path : paths) {
                    WellMessage message = createMessage(WellMessage.MESSAGE_TYPE.IMAGE);
                    message.setFilePath(path);
                    tasks.add(new SendImageMessageTask(getApplicationContext(), message));
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (SendImageMessageTask task : tasks) task.run();
                    }
                }).start();
            }
        } else if (requestCode == PICK_AUDIO && data.getData() != null) {
            Intent intent = new Intent(this, AudioRedactor.class);
            intent.putExtra("file_uri", data.getData().toString());
            intent.putExtra("del_orig_audio", false);
            startActivityForResult(intent, REDACT_AUDIO);
        } else if (requestCode == REDACT_AUDIO && !TextUtils.isEmpty(data.getStringExtra("get_path"))) {
            WellMessage message = createMessage(WellMessage.MESSAGE_TYPE.MUSIC);
            message.setFilePath(data.getStringExtra("get_path"));
            new SendMusicMessageTask(getApplicationContext(), message).start();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
            adapter.addSelectedItem(position);
        } else {
            adapter.deselectItem(position);
        }
        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_chat_selection, menu);
        adapter.setInChoiceMode(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete_messages) {
            removeSelectedMessages();
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.setInChoiceMode(false);
        adapter.clearSelection();
    }

    /**
     * Drops the selected rows here, deletes them and their files off the UI thread, and tells the
     * chat list about the chat's new last message (or that the chat is empty).
     */
    private void removeSelectedMessages() {
        Iterator<Map.Entry<Integer, Long>> iterator = adapter.getSelectedItemsIterator();
        if (iterator == null) return;
        List<Long> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            long id = iterator.next().getValue();
            ids.add(id);
            adapter.removeWhereMessageId(id, false);
        }
        CustomViewAudioMessage.stopPlayAudio();
        CustomViewMusicMessage.stopPlayAudio();
        new Thread(new RemoveMessagesRunnable(getApplicationContext(), ids, true)).start();

        Intent intent;
        if (adapter.getCount() > 0) {
            intent = new Intent("updateLastMessage");
            intent.putExtra("message", adapter.getLastMessage());
        } else {
            intent = new Intent("chatRemove");
        }
        intent.putExtra("globalPhone", recipient.getGlobalPhone());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds messages of this chat only. Incoming ones are read at once, since the chat is open.
     */
    private BroadcastReceiver messageInsertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WellMessage message = intent.getParcelableExtra("message");
            if (message != null && adapter != null) {
                User other = message.isIncomingMessage() ? message.getSender() : message.getRecipient();
                if (other != null && TextUtils.equals(other.getGlobalPhone(), recipient.getGlobalPhone())) {
                    adapter.add(message);
                    listView.setSelection(adapter.getCount() - 1);
                    if (message.isIncomingMessage()) {
                        WellChatMessagesLoader.sendReadRequestFromChat(getApplicationContext(),
                                message.getMessageLocalId(), message.getMessageGlobalId(),
                                message.getMessageType().getConvertedValue());
                    }
                }
            }
        }
    };

    private BroadcastReceiver messageStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter == null) return;
            int deliveryStatus = intent.getIntExtra("deliveryStatus", 0);
            long messageLocalId = intent.getLongExtra("messageLocalId", 0);
            long messageGlobalId = intent.getLongExtra("messageGlobalId", 0);
            int messageType = intent.getIntExtra("messageType", 0);
            if (deliveryStatus == WellMessage.DELIVERY_STATUS.SEND.getValue()) {
                adapter.setMessageAsSent(messageLocalId, messageGlobalId);
            } else if (deliveryStatus == WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
                adapter.setMessageAsDelivered(messageGlobalId, messageType);
            } else if (deliveryStatus == WellMessage.DELIVERY_STATUS.READ.getValue()) {
                adapter.setMessageAsRead(messageGlobalId, messageType);
            }
        }
    };
}
