/*
 * Row view for one chat in a chat list. chatProcessing fills it from a WellChat: it copies the
 * contact's phone, id and display name into fields, then sets the photo, the date label, the
 * delivery dot, the name and a last-message line chosen by message type. A tap opens
 * WellChatActivity for the stored id. A long press offers a menu whose first entry starts
 * SelfRemoveThread, which deletes the stored phone's messages off the UI thread and broadcasts
 * "chatRemove". Audio and music rows tag the text view with the row position and hand it, through
 * a weak reference, to background tasks.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.LoadUserImageRunnable;
import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.SetAudioDurationTask;
import com.velvitia.wellappmessenger.SetMusicNameTask;
import com.velvitia.wellappmessenger.WellChatActivity;
import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.WellChat;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class CustomViewDialogItem extends LinearLayout
{
    private static final String TAG = CustomViewDialogItem.class.getSimpleName();

    /**
     * Kept from the constructor because the long-press dialog and SelfRemoveThread need it.
     */
    private Context context;

    private TextView dateTime;
    private WellAppCircleImage circleImage;
    private TextView tvName;
    private EmojiconTextView tvLastMessage;
    /**
     * Set only by chatProcessing. Before the first call, uid is 0, so a tap does nothing, and
     * globalPhone is null, so removal is skipped.
     */
    private String globalPhone;
    private long uid;
    /**
     * Row index from the last chatProcessing call. The audio and music setters tag the text view
     * with it and pass it to their tasks, so it must be set before they run.
     */
    private int position;
    private String displayName;

    public CustomViewDialogItem(Context cont)
    {
        this(cont, null);
    }

    public CustomViewDialogItem(Context cont, AttributeSet attrs)
    {
        super(cont, attrs);
        context = cont;
        setOrientation(HORIZONTAL);
        // Inflates the row layout straight into this LinearLayout, so the findViewById calls below
        // search its children.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customview_dialog_item, this, true);

        circleImage = (WellAppCircleImage) findViewById(R.id.iv_contact_image);
        tvName = (TextView) findViewById(R.id.tv_contact_name);
        tvLastMessage = (EmojiconTextView) findViewById(R.id.tv_last_message);
        dateTime = (TextView) findViewById(R.id.tv_date_message);

        tvName.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_bold.ttf"));
        tvLastMessage.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));
        dateTime.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));
        setGravity(Gravity.CENTER_VERTICAL);

        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A uid of 0 or less means no chat has been bound yet, so the tap is ignored.
                if (uid > 0) {
                    Intent intent = new Intent (getContext(), WellChatActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("displayName", tvName.getText());
                    // Starting an activity from a context that is not an Activity needs this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });

        setLongClickable(true);
        setOnLongClickListener(new OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // The menu is built on the stored context each time and is titled with the display
                // name from the last binding.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(true);
                builder.setTitle(displayName);
                builder.setItems(R.array.dialog_list_menu, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the first entry of dialog_list_menu is handled; any other entry
                        // does nothing beyond closing the dialog.
                        if (which == 0) {
                            // The removal runs on its own thread, which keeps the database work
                            // off the UI thread, and it uses the phone stored at click time.
                            Thread removeSelf = new SelfRemoveThread(context, globalPhone);
                            removeSelf.start();
                        }
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });

    }

    public void setTextName (String textName)
    {
        tvName.setText(textName);
    }

    public void setTextName (CharSequence textName)
    {
        tvName.setText(textName);
    }


    public void setLastMessageText (String textStatus)
    {
        setLastMessageText(textStatus, true);
    }

    /**
     * When hideIcon is true, this clears any type icon left by an earlier photo, audio, music or
     * Twitter binding. The typed variants pass false so their own icon stays.
     */
    public void setLastMessageText (String textStatus, boolean hideIcon)
    {
        tvLastMessage.setText(textStatus);
        if (hideIcon) tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Unlike the String overloads, this leaves the compound drawable as it is.
     */
    public void setLastMessageText (CharSequence textStatus)
    {
        tvLastMessage.setText(textStatus);
    }

    public void setLastMessageAsPhoto ()
    {
        tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_photo_camera, 0, 0, 0);
        // The icon is set first, and false is passed so that setLastMessageText keeps it.
        setLastMessageText(getResources().getString(R.string.photo), false);
    }

    public void setLastMessageAsAudio (String filePath, long messageLocalId)
    {
        tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_av_mic_dialog, 0, 0, 0);
        // No text is set here. The task gets the weak reference, the position stored in the tag
        // and the message local id.
        tvLastMessage.setTag(position);
        (new SetAudioDurationTask (new WeakReference<>(tvLastMessage), position, messageLocalId)).execute(filePath);
    }

    public void setLastMessageAsMusic (String filePath, long messageLocalId)
    {
        tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mus_dialog, 0, 0, 0);
        // Same pattern as the audio case, but with SetMusicNameTask and the music icon.
        tvLastMessage.setTag(position);
        (new SetMusicNameTask (new WeakReference<>(tvLastMessage), position, messageLocalId)).execute(filePath);
    }

    public void setLastMessageAsTwitter ()
    {
        tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_twitter, 0, 0, 0);
        setLastMessageText(getResources().getString(R.string.twitter), false);
    }

    public void setImage (Bitmap photoBitmap)
    {
        if (photoBitmap != null) {
            // A null bitmap leaves the current image in place, and any exception from the image
            // view is swallowed so the row still binds.
            try {
                circleImage.setImageBitmap(photoBitmap);
            } catch (Exception e) {
            }
        }
    }

    public void setImage (Uri photoUri)
    {
        if (photoUri != null) {
            try {
                circleImage.setImageURI(photoUri);
            } catch (Exception e) {
            }
        }
    }

    /**
     * @param status delivery status value
     * @param isIncoming if isIncoming = false - show
     */
    public void setIndicator (int status, boolean isIncoming)
    {
            // Chooses the dot to the right of the date by delivery status: light gray for CREATE,
            // normal gray for SEND, light green for DELIVERED, and main green for READ on outgoing
            // messages. Incoming READ and unknown values show no dot.
            if (status == WellMessage.DELIVERY_STATUS.CREATE.getValue()) {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_gray, 0);
            } else if (status == WellMessage.DELIVERY_STATUS.SEND.getValue()) {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_normal_gray, 0);
            } else if (status == WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_green, 0);
            } else if (status == WellMessage.DELIVERY_STATUS.READ.getValue()) {
                if (isIncoming) {
                    dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_main_green, 0);
                }
            } else {
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
    }

    public void setDate (final Date date)
    {
        // The check compares year plus day-of-year, not elapsed time, so a message sent one minute
        // ago just before midnight shows as yesterday. On the first day of a year, subtracting one
        // day moves c1 to the last day of the previous year, so the second comparison still
        // matches.
        Calendar c1 = Calendar.getInstance(); // today
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date); // your date


        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))
        {
            dateTime.setText(R.string.today);
        } else
        {
            c1.add(Calendar.DAY_OF_YEAR, -1);
            if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))
            {
                dateTime.setText(R.string.yesterday);
            } else
            {
                // Any date that is neither today nor yesterday, including a future one, gets the
                // full timestamp pattern.
                dateTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString());
            }
        }
    }

    public void chatProcessing (WellChat chat, int position)
    {
        this.position = position;

        circleImage.setRecyclerPosition(position);
        WellMessage lastMessage = chat.getLastMessage();
        Contact contact = chat.getContact();
        // There are no null checks here. The chat, its last message, its contact and the user must
        // all be present, or this throws NullPointerException.
        User user = contact.getUser();

        globalPhone = user.getGlobalPhone();
        uid = user.getGlobalId();
        displayName = chat.getDisplayName();


        loadImage (circleImage, user.getPhotoPreviewId(),
                   user.getPhotoPreviewSHA1(),
                   user.getPhotoPreviewPath());

        // The Date constructor reads getCreatedAt as milliseconds since the epoch.
        setDate(new Date(Long.valueOf(lastMessage.getCreatedAt())));

        setIndicator(lastMessage.getDeliveryStatus().getValue(), lastMessage.isIncomingMessage());
        this.setTextName(chat.getDisplayName());

        WellMessage.MESSAGE_TYPE type = lastMessage.getMessageType();

        // Incoming and outgoing variants of each type render the same. Types outside these four
        // pairs leave the last-message line as it was before.
        if (type == WellMessage.MESSAGE_TYPE.TEXT || type == WellMessage.MESSAGE_TYPE.TEXT_INCOMING)
        {
            if (lastMessage.getMessageTextData () == null)
            {
                // A missing text shows as empty. Because this uses the String overload, it also
                // clears any icon from a previous binding of this view.
                setLastMessageText("");
            } else
            {
                setLastMessageText(lastMessage.getMessageTextData());
            }
        } else if (type == WellMessage.MESSAGE_TYPE.IMAGE || type == WellMessage.MESSAGE_TYPE.IMAGE_INCOMING)
        {
            setLastMessageAsPhoto();
        } else if (type == WellMessage.MESSAGE_TYPE.AUDIO || type == WellMessage.MESSAGE_TYPE.AUDIO_INCOMING)
        {
            setLastMessageAsAudio(chat.getLastMessage().getFilePath(), lastMessage.getMessageLocalId());
        } else if (type == WellMessage.MESSAGE_TYPE.MUSIC || type == WellMessage.MESSAGE_TYPE.MUSIC_INCOMING)
        {
            setLastMessageAsMusic(chat.getLastMessage().getFilePath(), lastMessage.getMessageLocalId());
        }

    }

    /**
     * run() is called directly, so the preload runs on the caller's thread and no thread is
     * started here.
     */
    protected static void loadImage (WellAppCircleImage circleImage, long id, String sha1, String path)
    {
        (new LoadUserImageRunnable.PreLoadUserImageInView(circleImage, id, sha1, path, true)).run();
    }

    /**
     * Being a static nested class, it holds no reference to the row; it keeps only the context and
     * phone passed in.
     */
    private static class SelfRemoveThread extends Thread
    {

        private final String globalPhone;
        private final Context context;

        public SelfRemoveThread (Context context, String globalPhone)
        {
            this.globalPhone = globalPhone;
            this.context = context;
        }

        @Override
        public void run ()
        {
            String ownerGlobalPhone = Helpers.getOwnerGlobalPhone(context);
            // Both the delete and the broadcast are skipped when the owner's phone or the chat's
            // phone is null or empty.
            if (!TextUtils.isEmpty(ownerGlobalPhone) && !TextUtils.isEmpty(globalPhone))
            {
                WellMessageData wellMessageData = WellMessageData.getInstance(context);
                // The data source is opened just for the single removal call and closed right
                // after it.
                wellMessageData.open();
                wellMessageData.removeAllMessagesByGlobalPhone(ownerGlobalPhone, globalPhone);
                wellMessageData.close();

                // A local broadcast named chatRemove carries the removed phone to in-process
                // receivers.
                Intent intent = new Intent ("chatRemove");
                intent.putExtra("globalPhone", globalPhone);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
