/*
 * Loads the signed-in user's chats off the main thread for a support-library loader. It fetches
 * them from the chat store by the user's global phone and sorts them, or returns an empty list
 * when the app or user instance is missing.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.ChatData;
import com.velvitia.wellappmessenger.classes.WellChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WellChatsLoader extends AsyncTaskLoader<List<WellChat>>
{
    private static final String TAG = WellChatsLoader.class.getSimpleName();
    private final Context context;

    public WellChatsLoader(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public List<WellChat> loadInBackground()
    {
        List<WellChat> chats;
        Log.v(TAG, "WellChatsLoader start");
        WellApp wellApp = WellApp.getInstance(context.getApplicationContext());

        if (wellApp != null)
        {
            ChatData chatData = ChatData.getInstance(getContext());
            // The store is opened here and closed below on both inner branches, so each load pairs
            // one open with one close.
            chatData.open();

            if (wellApp.getMyUserInstance() != null)
            {
                chats = chatData.getAllChatsOptimized(wellApp.getMyUserInstance().getGlobalPhone());
                // Sorting uses WellChat's natural ordering from its compareTo.
                Collections.sort(chats);
            }
            else
            {
                chats = new ArrayList<WellChat>();
                Log.e(TAG, "Cannot load user instance");
            }

            chatData.close();
        }
        else
        {
            chats = new ArrayList<WellChat>();
            Log.e(TAG, "Error while loading chats");
        }

        return chats;
    }
}
