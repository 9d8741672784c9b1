/*
 * Loads the device contacts in the background, shows them in a list the search field can narrow,
 * and returns the tapped contact to the caller. The adapter only exists once onLoadFinished runs,
 * so the click and text listeners rely on it being set by then, and any text typed earlier is
 * applied when the load ends.
 */
package com.velvitia.wellappmessenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.WellAppCompatActivity;

import java.util.List;

/**
 * Contact picker started for result by WellChatsActivity. A tap on a contact who uses the app
 * answers "uid" (long) and "displayName"; other contacts show the invite of their row.
 */
public class WellContactsActivity extends WellAppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<Contact>> {

    private static final String TAG = WellContactsActivity.class.getSimpleName();

    private ListView listView;
    private EditText searchEdit;
    /**
     * Null until onLoadFinished builds it, and then replaced by each later load.
     */
    private ContactsAdapter contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_well_contacts);

        listView = (ListView) findViewById(R.id.lv_contacts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) contactsAdapter.getItem(position);
                // Only a contact with a user can chat; the row of any other shows the invite.
                if (contact.getUser() != null) {
                    Intent data = new Intent();
                    data.putExtra("uid", contact.getUser().getGlobalId());
                    data.putExtra("displayName", contact.getDisplayName());
                    // setResult must come before finish so the caller receives the extras; a
                    // contact without a user leaves the picker open.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.et_search_contacts);
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Before the load finishes there is nothing to filter, and onLoadFinished applies
                // this text later.
                if (contactsAdapter != null) {
                    contactsAdapter.getFilter().filter(s.toString());
                }
            }
        });

        // Loader id 3 identifies this loader within the activity's LoaderManager; forceLoad starts
        // a load right away.
        getSupportLoaderManager().initLoader(3, null, this).forceLoad();
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new WellContactsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        Log.i(TAG, "contacts=" + data.size());
        // A new adapter over the fresh list starts unfiltered, which is why the current search
        // text is applied again below.
        contactsAdapter = new ContactsAdapter(this, data);
        listView.setAdapter(contactsAdapter);
        // Text typed before the load finished still applies.
        if (searchEdit.length() > 0) {
            contactsAdapter.getFilter().filter(searchEdit.getText().toString());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {}
}
