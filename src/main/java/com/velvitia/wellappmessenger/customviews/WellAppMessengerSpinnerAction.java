/*
 * Builds a clickable horizontal row of an image and a country-name label from an inflated layout.
 * All of its setup comes from the wsa attributes: the label hint, its colour, the image drawable
 * and its left and right margins. setCountryName replaces the label text. That text outlives a
 * configuration change by being stored in a Bundle next to the superclass state.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

//Spinner-like view showing a country name with an image on the left
public class WellAppMessengerSpinnerAction extends LinearLayout {

    private TextView country_name;
    private ImageView left_image;
    private final String COUNTRY_NAME = "country_name";


    public WellAppMessengerSpinnerAction(Context context, AttributeSet attrs) {
        super(context, attrs);

        //set necessary settings
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Clickable so the whole row takes pressed state and delivers clicks set on it.
        setClickable(true);

        //obtain attributes from xml
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WellAppMessengerSpinnerAction, 0, 0);

        //inflate appropriate xml-layout
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customview_spinneraction, this, true);

        // Children are found by position, so the inflated layout has to put the image at 0 and the
        // label at 1.
        left_image = (ImageView) getChildAt(0);
        country_name = (TextView) getChildAt(1);

        country_name.setHint(typedArray.getString(R.styleable.WellAppMessengerSpinnerAction_wsaHint));

        int color = typedArray.getColor(R.styleable.WellAppMessengerSpinnerAction_wsaTextColorHint, 0);
        // hasValue guards the call so an absent attribute keeps the existing hint colour instead
        // of the transparent 0 default.
        if (typedArray.hasValue(R.styleable.WellAppMessengerSpinnerAction_wsaTextColorHint)) country_name.setHintTextColor(color);

        // A missing wsaImage gives null, which leaves the image view empty.
        left_image.setImageDrawable(typedArray.getDrawable(R.styleable.WellAppMessengerSpinnerAction_wsaImage));

        // New params replace whatever the inflated image had, so it is always wrap_content with
        // only horizontal margins.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each margin defaults to 0 when its attribute is absent, and dimension values are rounded
        // to whole pixels.
        layoutParams.setMargins(typedArray.getDimensionPixelSize(R.styleable.WellAppMessengerSpinnerAction_wsaImageMarginLeft, 0),
                                0,
                                typedArray.getDimensionPixelSize(R.styleable.WellAppMessengerSpinnerAction_wsaImageMarginRight, 0),
                                0
        );
        left_image.setLayoutParams(layoutParams);
        //recycle attributes
        typedArray.recycle();
    }

    public void setCountryName(String name){
        country_name.setText(name);
    }

    //onSaveInstanceState and onRestoreInstanceState
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Only the label text is saved; the hint, colour and image come back from the XML
        // attributes when the view is rebuilt.
        bundle.putCharSequence(COUNTRY_NAME, country_name.getText());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if ( state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            country_name.setText(bundle.getCharSequence(COUNTRY_NAME));
            // The superclass state is unwrapped before super runs, because View's restore expects
            // its own state object rather than this Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

}
