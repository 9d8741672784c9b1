/*
 * Shows a phone-number input made of a country-code label and an editable number field, both taken
 * from an inflated layout and set in the same font. The number field is reformatted as the user
 * types, and the container's selected state follows the field's focus. The getters return cleaned
 * strings, and the country code and number are saved and restored with the view's state.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.PhoneFormatTextWatcher;

/**
 * Displays custom layout phone input
 */

public class CustomViewPhone extends LinearLayout {
    /**
     * Bundle keys for the two texts; the super state sits beside them under "instanceState".
     */
    private TextView country_code;
    private EditText phone;
    private final String PHONE = "phone";
    private final String COUNTRY_CODE = "country_code";

    public CustomViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customview_phoneinput, this, true);

        // Children are looked up by index, so this depends on the layout keeping the country code
        // second and the number field third.
        country_code = (TextView) getChildAt(1);
        phone = (EditText) getChildAt(2);
        country_code.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));
        phone.setTypeface(CustomFontsLoader.getTypeface(context, "pt_sans_regular.ttf"));

        phone.addTextChangedListener(new PhoneFormatTextWatcher(phone));
        // The whole view's selected state mirrors the number field's focus: gaining focus selects
        // it, losing focus clears it.
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    CustomViewPhone.this.setSelected(true);
                else
                    CustomViewPhone.this.setSelected(false);
            }
        });
    }

    /**
     * Sets the country code
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        country_code.setText(countryCode);
    }

    /**
     * The phone number fully.
     * @return string
     */

    public String getPhoneNumber() {
        // Removes every hyphen, so "123-45-67" becomes "1234567".
        return phone.getText().toString().replaceAll("-", "");
    }

    /**
     * Gets the country code
     * @return string
     */
    public String getCountryCode() {
        // Drops every plus sign and then trims, so "+7 " becomes "7".
        return country_code.getText().toString().replaceAll("\\+", "").trim();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The super state is wrapped in the Bundle so the base class can restore its own part
        // later.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putCharSequence(COUNTRY_CODE, country_code.getText());
        bundle.putCharSequence(PHONE, phone.getText().toString());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) { // implicit null check
            Bundle bundle = (Bundle) state;
            country_code.setText(bundle.getCharSequence(COUNTRY_CODE));
            phone.setText(bundle.getCharSequence(PHONE));
            // The wrapped super state is unwrapped before calling super, which receives the state
            // it saved rather than this Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }
}
