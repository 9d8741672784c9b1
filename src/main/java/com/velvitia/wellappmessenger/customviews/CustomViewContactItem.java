/*
 * Shows one address-book contact as a horizontal row with a round image, name, phone, status and
 * an invite area. setContactInfo fills the row: a contact linked to a User shows that user's
 * status (hidden when empty) and photo and hides the invite area, while a contact without a User
 * hides the status, shows the invite area and loads no photo. For search filtering, the name can
 * later be redrawn with a blue highlight over a matched range. Images go through a preloader that
 * runs on the caller's thread.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.LoadUserImageRunnable;
import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.User;

public class CustomViewContactItem extends LinearLayout {
    private static final String TAG = CustomViewContactItem.class.getSimpleName();
    /**
     * Key under which checkAndLoadNoImage keeps the decoded placeholder bitmap in the shared
     * memory cache.
     */
    public static final String NO_IMAGE_KEY = "noimagecontact";

    WellAppCircleImage contactImage;
    TextView contactName;
    TextView contactPhone;
    TextView contactStatus;
    LinearLayout contactInvite;
    Contact contact;
    Context context;

    public CustomViewContactItem(Context context) {
        // Passes null attributes so that both constructors inflate and set fonts the same way.
        this(context, null);

    }

    public CustomViewContactItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.customview_contact_item, this, true);
        contactImage = (WellAppCircleImage) rootView.findViewById(R.id.wellapp_contact_item_circle_image);
        contactName = (TextView) rootView.findViewById(R.id.wellapp_contact_item_user_name);
        contactPhone = (TextView) rootView.findViewById(R.id.wellapp_contatc_item_user_phone);
        contactStatus = (TextView) rootView.findViewById(R.id.wellapp_contatc_item_user_status);
        contactInvite = (LinearLayout) rootView.findViewById(R.id.layout_for_invite);

        contactName.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_bold.ttf"));
        contactPhone.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));
        contactStatus.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));

    }

    public void setContactInfo(Contact contact, int recyclerPosition) {
        this.contact = contact;
        // Set before loadImage so the image view already holds this row's position when loading
        // starts.
        contactImage.setRecyclerPosition(recyclerPosition);
        setName(contact.getDisplayName());
        setContactPhone(contact.getInternationalPhone());

        User user = contact.getUser();
        Log.i(TAG, "user=" + user);
        if (contact.getUser() != null) {
            Log.i(TAG, "status=" + user.getStatus());

            // Status visibility is set on every path because a reused row may still show the
            // previous contact's status.
            if (!TextUtils.isEmpty(user.getStatus())) {
                setContactStatus(user.getStatus());
            } else
                contactStatus.setVisibility(GONE);

            loadImage(contactImage, user.getPhotoPreviewId(), user.getPhotoPreviewSHA1(), user.getPhotoPreviewPath());

            contactInvite.setVisibility(GONE);
        } else {
            contactStatus.setVisibility(GONE);
            contactInvite.setVisibility(VISIBLE);
            loadImage(contactImage, 0, null, null);
        }
    }

    /**
     * Must be called after setContactInfo, since it reads contact. The highlight runs from
     * indexStrName up to indexStrName + lightName.length(); for example, index 2 with "ann" colors
     * characters 2 to 4. When the display name is empty, the text is the given name, a space and
     * the family name, so the index must match that string, and a range past its end makes setSpan
     * throw.
     */
    public void setLightsForFilterName(int indexStrName, CharSequence lightName) {
        Spannable spanName = new SpannableString(TextUtils.isEmpty(contact.getDisplayName()) ? contact.getGivenName() + " " + contact.getFamilyName() : contact.getDisplayName());
        Log.i("wellApp setLightsForFilterName", "spanName=" + spanName);
        spanName.setSpan(new ForegroundColorSpan(Color.BLUE),
                indexStrName, indexStrName + lightName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactName.setText(spanName);
    }

    /**
     * Decodes ic_no_image into the shared cache once; returns true if the placeholder was already
     * cached or has just been added, and false only when decoding gives null.
     */
    protected boolean checkAndLoadNoImage() {
        boolean res = true;
        if (!GlobalCache.isBitmapInMemCache(NO_IMAGE_KEY)) {
            Bitmap noImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_image);
            if (noImageBitmap != null) {
                GlobalCache.addBitmapToMemoryCache(NO_IMAGE_KEY, noImageBitmap);
            } else res = false;
        }
        return res;
    }

    public void setName(String name) {
        contactName.setText(name);
    }

    public void setContactPhone(String phone) {
        contactPhone.setText(phone);
    }

    public void setContactStatus(String status) {
        contactStatus.setVisibility(VISIBLE);
        contactStatus.setText(status);
    }

    /**
     * Calls run() directly, so the preloader does its work on the calling thread instead of
     * starting a new one.
     */
    protected static void loadImage(WellAppCircleImage image, long userPhotoId, String sha1, String filePath) {
        LoadUserImageRunnable.PreLoadUserImageInView preLoadUserImageInView =
                new LoadUserImageRunnable.PreLoadUserImageInView(image, userPhotoId, sha1, filePath, true);
        preLoadUserImageInView.run();

    }
    /**
     * Sets the bitmap directly without going through the preloader.
     */
    public void setImage(Bitmap bitmap) {
        contactImage.setImageBitmap(bitmap);
    }
}
