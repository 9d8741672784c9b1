/*
 * Returns the app's contact list from a background loader, or an empty list when the app instance
 * cannot be obtained; the list is passed on from WellApp without sorting or filtering.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.velvitia.wellappmessenger.authsync.Contact;

import java.util.ArrayList;
import java.util.List;

public class WellContactsLoader extends AsyncTaskLoader<List<Contact>>
{

    public WellContactsLoader(Context context)
    {
        super(context);
    }

    @Override
    public List<Contact> loadInBackground()
    {
        List<Contact> contacts;
        WellApp wellApp = WellApp.getInstance(getContext().getApplicationContext());
        if (wellApp != null)
        {
            contacts = wellApp.getContactList();
        }
        else
        {
            contacts = new ArrayList<>();
        }
        return contacts;
    }
}
