/*
 * Serves as a base activity that restyles the action bar title with a custom-font span once the
 * activity is created, and records the activity in the static WellApp current-activity slot while
 * it is in the foreground. onResume stores this activity in the slot, and onPause clears the slot
 * only if it still holds this one.
 */
package com.velvitia.wellappmessenger.classes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.WellApp;

public class WellAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setSpannableTitle();
    }

    /**
     * Reapplies the font span to the title the action bar already has; it only logs a warning when
     * the action bar or its title is missing.
     */
    public void setSpannableTitle(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            CharSequence currTitle = actionBar.getTitle();
            if(!TextUtils.isEmpty(currTitle)){
                setSpannableTitle(currTitle.toString(), actionBar);
            }else {
                Log.w(WellAppCompatActivity.class.getSimpleName(), "ActionBarTitleIsNull");
            }
        }else{
            Log.w(WellAppCompatActivity.class.getSimpleName(), "ActionBarIsNull");
        }
    }

    /**
     * Passes null so that the overload below looks up the support action bar itself.
     */
    public void setSpannableTitle(String title){
        setSpannableTitle(title, null);
    }

    /**
     * Wraps the whole title in one span, from index 0 to its length, built from the bundled font
     * file; an empty title or a missing action bar leaves the title unchanged.
     */
    protected void setSpannableTitle(String title, ActionBar actionBar){
        actionBar = actionBar == null ? getSupportActionBar() : actionBar;
        if(actionBar != null && !TextUtils.isEmpty(title)) {
            SpannableString sTitle = new SpannableString(title);
            CustomFontsLoader cfl = new CustomFontsLoader(this, "myriad_pro_regular.ttf");
            sTitle.setSpan(cfl, 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(sTitle);
        }
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WellApp.setCurrentActivity(this);
    }

    /**
     * The equality check keeps this activity from wiping out a slot that a different activity has
     * already claimed.
     */
    private void clearReferences(){
        Activity currActivity = WellApp.getCurrentActivity();
        if (this.equals(currActivity)) {
            WellApp.setCurrentActivity(null);
        }
    }
}
