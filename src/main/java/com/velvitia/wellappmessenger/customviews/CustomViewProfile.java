/*
 * Shows a profile header with a round avatar, a bold name, a status line, and add- and
 * delete-photo buttons. The XML attributes cvpOnlyDisplay, cvpTextName and cvpTextStatus set the
 * initial mode and texts. The name and status are also kept in fields so that getters and the
 * saved state can return them. Clicks on the two buttons go to a ProfileImageButtons callback
 * supplied through setListener.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;

public class CustomViewProfile extends LinearLayout {

    private Context context;
    private final String TEXT_NAME = "text_name";
    private final String TEXT_STATUS = "text_status";
    private WellAppCircleImage civProfileAvatar;
    private ImageView ivProfileDelPhoto;
    private ImageView ivProfileAddPhoto;
    private TextView tvName;
    private TextView tvStatus;
    /**
     * Both stay null until a setter runs; getName and getStatus return that null, and saving
     * leaves the key out.
     */
    private CharSequence name = null;
    private CharSequence status = null;
    /**
     * Read from the layout attribute, which is false when absent; it is not part of the saved
     * state.
     */
    private Boolean isOnlyDisplay;
    public CustomViewProfile(Context cont, AttributeSet attrs) {
        super(cont, attrs);
        this.context = cont;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customview_profile, this, true);

        civProfileAvatar = (WellAppCircleImage) findViewById(R.id.iv_profile_image);

        tvName = (TextView) findViewById(R.id.tv_profile_name);
        tvStatus = (TextView) findViewById(R.id.tv_profile_status);

        tvName.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_bold.ttf"));
        tvStatus.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));

        ivProfileAddPhoto = (ImageView) findViewById (R.id.iv_profile_add_photo);

        ivProfileDelPhoto = (ImageView) findViewById (R.id.iv_profile_delete_photo);

        // The TypedArray must be recycled at the end and not read after that.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomViewProfile);

        isOnlyDisplay = arr.getBoolean(R.styleable.CustomViewProfile_cvpOnlyDisplay, false);
        setOnlyDisplay(isOnlyDisplay);

        // A text attribute is applied only when present, so an absent one leaves the layout's own
        // text.
        if(arr.getString(R.styleable.CustomViewProfile_cvpTextName)!= null)
            setTextName(arr.getString(R.styleable.CustomViewProfile_cvpTextName));
        if(arr.getString(R.styleable.CustomViewProfile_cvpTextStatus)!= null)
            setTextStatus(arr.getString(R.styleable.CustomViewProfile_cvpTextStatus));

        arr.recycle();
    }

    public void setTextName(String textName) {
        tvName.setText(textName);
        name = textName;
    }

    public void setTextName(CharSequence textName) {
        tvName.setText(textName);
        name = textName;
    }

    public void setTextStatus(String textStatus) {
        tvStatus.setText(textStatus);
        status = textStatus;
    }

    public void setTextStatus(CharSequence textStatus) {
        tvStatus.setText(textStatus);
        status = textStatus;
    }

    public CharSequence getName(){
        return name;
    }

    public CharSequence getStatus(){
        return status;
    }

    /**
     * A null bitmap is ignored, and any exception from the avatar is swallowed, so the previous
     * image stays.
     */
    public void setImage(Bitmap photoBitmap) {
        if (photoBitmap != null) {
            try {
                civProfileAvatar.setImageBitmap(photoBitmap);
            } catch (Exception ex) {
            }
        }
    }

    public Bitmap getImage(){
        // Requires the avatar to hold a BitmapDrawable; any other drawable type fails this cast.
        BitmapDrawable drawable = (BitmapDrawable) civProfileAvatar.getDrawable();
        return drawable.getBitmap();
    }

    public void setImage(Uri photoUri) {
        if (photoUri != null) {
            try {
                civProfileAvatar.setImageURI(photoUri);
            } catch (Exception ex) {
            }
        }
    }

    public void setNoImage(){
        civProfileAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_image_profile));
    }

    /**
     * Must not be given null, because the Boolean is unboxed in the test. INVISIBLE hides the
     * buttons but keeps their layout space.
     */
    public void setOnlyDisplay(Boolean isOnlyDisplay){
        this.isOnlyDisplay = isOnlyDisplay;
        if(isOnlyDisplay){
            ivProfileAddPhoto.setVisibility(INVISIBLE);
            ivProfileDelPhoto.setVisibility(INVISIBLE);
        } else {
            ivProfileAddPhoto.setVisibility(VISIBLE);
            ivProfileDelPhoto.setVisibility(VISIBLE);
        }
    }

    public Boolean getOnlyDisplay(){
        return isOnlyDisplay;
    }

    @Override
    public Parcelable onSaveInstanceState(){
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // TODO: not use static keys!
        if(name != null) {
            // Keys are written only for non-null values; restoring checks containsKey, so an unset
            // name or status stays unset.
            bundle.putCharSequence(TEXT_NAME, name);
        }
        if(status != null) {
            bundle.putCharSequence(TEXT_STATUS, status);
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Log.i("onRestoreInstanceState", "state " + state);
        if (state instanceof Bundle) { // implicit null check
            Bundle bundle = (Bundle) state;
            Log.i("onRestoreInstanceState", "TEXT_NAME " + bundle.getCharSequence(TEXT_NAME));
            // Restore sets the displayed text together with the name and status fields.
            if(bundle.containsKey(TEXT_NAME))
                setTextName(bundle.getCharSequence(TEXT_NAME).toString());
            if(bundle.containsKey(TEXT_STATUS))
                setTextStatus(bundle.getCharSequence(TEXT_STATUS));
            // The super state is unwrapped from the Bundle before being handed to the base class.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    public void setListener(final ProfileImageButtons pib){
        // A null listener changes nothing, so any click handlers already set stay in place.
        if(pib != null){
            this.ivProfileAddPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pib.addPhoto();
                }
            });
            this.ivProfileDelPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pib.deletePhoto();
                }
            });
        }
    }

    /**
     * Callback for the two photo buttons: add is called for the add button, delete for the delete
     * button.
     */
    public interface ProfileImageButtons {
        void addPhoto();
        void deletePhoto();
    }
}
