/*
 * Reformats a phone number field as the user types, putting a dash after the 3rd, 6th, 8th and
 * 10th characters and moving the cursor to follow the edit. beforeTextChanged records the old
 * length. onTextChanged rebuilds the text and sets the selection. afterTextChanged empties the
 * formated buffer for the next edit.
 */
package com.velvitia.wellappmessenger.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

public class PhoneFormatTextWatcher implements TextWatcher {
    private final String TAG = "PhoneAutoRormatField";
    private EditText phone_number;
    private int length_before;


    private String tempNumber;
    int set_position;
    String formated;

    public PhoneFormatTextWatcher(EditText phone_number) {
        this.phone_number = phone_number;
        this.formated = "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        length_before = s.toString().length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if(s.toString().length() != 0)
            {

                // Detached before setText so the programmatic change does not call back into this
                // watcher. It is re-added once the cursor is placed.
                phone_number.removeTextChangedListener(this);

                tempNumber = s.toString();
                // Existing dashes are stripped so they are re-inserted only at fixed positions.
                // Example: "1234" becomes "123-4", and "12345678901" becomes "123-456-78-90-1".
                tempNumber = tempNumber.replaceAll("-", "");
                for (int i = 0; i < tempNumber.length(); i++) {
                    if (i == 3 && tempNumber.charAt(i) != "-"
                            .charAt(0))
                        formated += "-";

                    if (i == 6 && tempNumber.charAt(i) != "-"
                            .charAt(0))
                        formated += "-";

                    if (i == 8 && tempNumber.charAt(i) != "-"
                            .charAt(0))
                        formated += "-";

                    if (i == 10 && tempNumber.charAt(i) != "-"
                            .charAt(0))
                        formated += "-";
                    formated += tempNumber.charAt(i);
                }

                phone_number.setText(formated);
                // If the text grew, the cursor steps past the typed character, plus a dash now at
                // the edit start. If it shrank, it steps back over a dash just before the deletion
                // point. Otherwise it stays at start.
                if (length_before < formated.length())
                {
                    if(formated.charAt(start)== "-"
                            .charAt(0))
                        set_position = start+2;
                    else
                        set_position = start+1;
                }
                else
                {
                    if (length_before > formated.length()) {
                        // start - 1 is clamped to 0 so a deletion at the very start reads index 0.
                        if (s.toString().charAt(start - 1 != -1 ? start-1:0) == "-"
                                .charAt(0))
                            set_position = start-1;
                        else
                            set_position = start;
                    }else
                        set_position = start;
                }
                phone_number.setSelection(set_position);
                phone_number.addTextChangedListener(this);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            Log.v(TAG, "Index out of bounds: " + e.getMessage());
        }
        catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // onTextChanged appends to formated, so without this reset each edit would build on the
        // previous result.
        this.formated = "";
    }
}
