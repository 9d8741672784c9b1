/*
 * Background loader that yields 1 for a message id when a result map reports "success" as the
 * string "true", and 0 otherwise.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.Map;

public class NewMessageLoader extends AsyncTaskLoader<Integer> {
    private static final String TAG = NewMessageLoader.class.getSimpleName();
    private long messageId;
    private Context context;

    public NewMessageLoader(Context ctx, long messageId) {
        super(ctx);
        context = ctx;
        this.messageId = messageId;
    }

    @Override
    public Integer loadInBackground() {
        // Stays 0 unless the "success" entry is a String equal to "true".
        int result = 0;
        String messageIdString = Long.toString(messageId);
        Map<String,Object> map = null;
        if (map.get("success") instanceof String){
            String success = (String) map.get("success");
            if(success.equals("true")){
                result = 1;
                Log.v(TAG,"MessageIsset");
            }
        }
        return result;
    }

    /**
     * Hands the result unchanged to the base AsyncTaskLoader delivery.
     */
    @Override
    public void deliverResult(Integer data) {
        super.deliverResult(data);
    }


}
