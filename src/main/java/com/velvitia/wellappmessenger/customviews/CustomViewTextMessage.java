/*
 * Shows one chat text message with emoji-capable text and a date line. messageProcessing fills
 * both from a WellMessage and sets a delivery-status dot at the end of the date line. The dot is
 * light gray for created, normal gray for sent, light green for delivered, main green for read
 * outgoing messages, and none for read incoming messages or any other status.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.WellMessage;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Date;

public class CustomViewTextMessage extends BaseMessageLinearLayout {

    private EmojiconTextView messageText;
    private TextView dateTime;

    public CustomViewTextMessage(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.customviewtextmessage, this, true);

        messageText = (EmojiconTextView) findViewById(R.id.cvtmi_text);
        dateTime = (TextView) findViewById(R.id.cvtmi_datetime);
    }

    public void setText(String text){
        // A null text leaves whatever the view showed before unchanged.
        if(messageText != null && text != null)
            messageText.setText(text);
    }

    public void setDate(Date date){
        // The date is shown as year-month-day followed by hours, minutes and seconds.
        dateTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString());
    }

    // TODO: refactor this method
    public void setIndicator(int status, boolean isIncoming) {
        // The drawable goes in the right slot, so the dot appears after the date text.
        if (status == WellMessage.DELIVERY_STATUS.CREATE.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_gray, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.SEND.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_normal_gray, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_light_green, 0);
        }
        else if (status == WellMessage.DELIVERY_STATUS.READ.getValue()) {
            // Read incoming messages show no dot; only read outgoing ones get the main green dot.
            if(isIncoming)
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            else
                dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_main_green, 0);
        }
        else {
            // Any status value not matched above clears the drawable.
            dateTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void messageProcessing(WellMessage message, int position) {
        setText(message.getMessageTextData());
        setIndicator(message.getDeliveryStatus().getValue(), message.isIncomingMessage());
        // The creation time is turned into a Date and passed to setDate.
        setDate(new Date(Long.valueOf(message.getCreatedAt())));
    }
}
