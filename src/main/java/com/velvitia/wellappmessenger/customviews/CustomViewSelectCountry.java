/*
 * Shows a clickable row with a country-name label taken from an inflated layout. Setting a real
 * name switches the label to black text. The label text is saved with the view's state, and on
 * restore the black colour is applied only when the text differs from the placeholder string.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;

public class CustomViewSelectCountry extends LinearLayout {
    private TextView country_name;
    private final String COUNTRY_NAME = "country_name";

    public CustomViewSelectCountry(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Makes the whole row take clicks, not just its children.
        setClickable(true);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customview_select_country, this, true);

        // Relies on the name label being the second child of the inflated layout.
        country_name = (TextView) getChildAt(1);
        country_name.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));
    }

    /**
     * Sets the country name
     * @param countryName
     */
    public void setCountryName(String countryName) {
        // Any name set through here, even the placeholder text, switches the label to black.
        country_name.setTextColor(getResources().getColor(R.color.wellapp_text_black));
        country_name.setText(countryName);
    }

    /**
     * Gets the country name
     * @return string
     */
    public String getContryName() {
        // Returns the label as shown, which may still be the placeholder text.
        return country_name.getText().toString();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putCharSequence(COUNTRY_NAME, country_name.getText());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) { // implicit null check
            Bundle bundle = (Bundle) state;
            // Expects the key written by onSaveInstanceState; the text is compared with the
            // placeholder string to choose the colour.
            String countryText = bundle.getCharSequence(COUNTRY_NAME).toString();
            Log.i("onRestoreInstanceState", "countryText=" + countryText + " " + getResources().getString(R.string.custom_select_country));
            // The placeholder keeps its layout colour; any other restored name gets the black that
            // setCountryName would have set.
            if (!countryText.equals(getResources().getString(R.string.custom_select_country)))
                country_name.setTextColor(getResources().getColor(R.color.wellapp_text_black));
            country_name.setText(bundle.getCharSequence(COUNTRY_NAME));
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }
}
