/*
 * Shows a dialog with one message and an OK button that dismisses it. Each factory stores its text
 * under its own argument key: a string resource id under "text" or a literal under "stext".
 * onCreateDialog builds a borderless, titleless dialog centred on screen, six sevenths of the
 * screen wide, and shows whichever text was given.
 */
package com.velvitia.wellappmessenger.customviews;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

public class WellAppMessengerInfoDialog extends DialogFragment {

    TextView dialogText;
    Button ok;
    DisplayMetrics dm;

    /**
     * Pass a real string resource id; 0 is read as no id, and the dialog then shows the absent
     * string argument.
     */
    public static WellAppMessengerInfoDialog newInstance(int text){
        WellAppMessengerInfoDialog dialog = new WellAppMessengerInfoDialog();
        Bundle args = new Bundle();
        args.putInt("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    public static WellAppMessengerInfoDialog newInstance(String text){
        WellAppMessengerInfoDialog dialog = new WellAppMessengerInfoDialog();
        Bundle args = new Bundle();
        args.putString("stext", text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int text = getArguments().getInt("text", 0);
        String stext = getArguments().getString("stext");
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, or the platform throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.infodialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dm = getResources().getDisplayMetrics();
        // Six sevenths of the screen width in pixels with integer division; a 1080-pixel screen
        // gives 925.
        dialog.getWindow().setLayout((dm.widthPixels*6)/7, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialogText = (TextView) dialog.findViewById(R.id.dialoginfo_text);

        // A non-zero id takes precedence; otherwise the string argument is used.
        if (text != 0) {
            dialogText.setText(text);
        } else {
            dialogText.setText(stext);
        }

        ok = (Button) dialog.findViewById(R.id.dialoginfo_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

}
