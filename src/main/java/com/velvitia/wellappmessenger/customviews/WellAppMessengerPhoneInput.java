/*
 * Combines a country-code label and a phone field into one horizontal row and returns both as
 * plain strings. The constructor inflates the child layout into itself and applies the wpiHint and
 * wpiTextColorHint attributes to the phone field. It then formats typing through
 * PhoneFormatTextWatcher and mirrors the field's focus into this row's selected state. Both texts
 * go into a Bundle that wraps the superclass state and are put back on restore.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.velvitia.wellappmessenger.classes.PhoneFormatTextWatcher;

//CustomView for phone input and phone code with support onSaveInstanceState and onRestoreInstanceState
public class WellAppMessengerPhoneInput extends LinearLayout{

    private final String PHONE = "phone", COUNTRY_CODE = "country_code";//keys for the saved state Bundle
    private TextView country_code;
    private EditText phone;

    public WellAppMessengerPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        //apply custom attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WellAppMessengerPhoneInput,0 , 0);
        String phoneinput_hint = typedArray.getString(R.styleable.WellAppMessengerPhoneInput_wpiHint);

        //inflate appropriate xml
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customview_phoneinput, this, true);
        // Children are found by index, so the inflated layout has to keep the code label at 1 and
        // the phone field at 2.
        country_code = (TextView) getChildAt(1);
        phone = (EditText) getChildAt(2);

        phone.setHint(phoneinput_hint);
        // hasValue guards the call so an absent attribute keeps the existing hint colour instead
        // of the 0 default, which is fully transparent.
        int color = typedArray.getColor(R.styleable.WellAppMessengerPhoneInput_wpiTextColorHint, 0);
        if (typedArray.hasValue(R.styleable.WellAppMessengerPhoneInput_wpiTextColorHint)) phone.setHintTextColor(color);

        //apply custom TextWatcher for phone EditText
        phone.addTextChangedListener(new PhoneFormatTextWatcher(phone));

        //add OnFocusChangeListener for managing with color state of View
        phone.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The row's selected flag follows the field's focus, so selector drawables on the
                // row can react while the number is edited.
                if (hasFocus) {
                    setSelected(true);
                } else {
                    setSelected(false);
                }
            }
        });
        //recycle attributes
        typedArray.recycle();
    }

    public void setCountryCode(String countryCode){
        country_code.setText(countryCode);
    }


    public String getPhoneNumber(){
        // Strips the dashes the formatter inserts, so "555-12-34" becomes "5551234"; spaces and
        // other characters stay.
        return phone.getText().toString().replaceAll("-","");
    }

    public String getCountryCode(){
        // Removes every plus sign, then outer whitespace, so " +44 " becomes "44".
        return country_code.getText().toString().replaceAll("\\+","").trim();
    }


    //onSaveInstanceState and onRestoreInstanceState
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putCharSequence(COUNTRY_CODE, country_code.getText());
        // Saved as a plain String, so any spans on the field's text are not kept.
        bundle.putCharSequence(PHONE, phone.getText().toString());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if ( state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            country_code.setText(bundle.getCharSequence(COUNTRY_CODE));
            // setText runs the formatting watcher again on the restored number.
            phone.setText(bundle.getCharSequence(PHONE));
            // The wrapped superclass state is unpacked first, since View's own restore expects its
            // state object rather than this Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }
}
