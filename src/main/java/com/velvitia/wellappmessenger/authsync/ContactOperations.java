package com.velvitia.wellappmessenger.authsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Helper class for storing data in the platform content providers.
 */
public final class ContactOperations {

    // Used to record the batch operation call's position in the
    // batch so that back references can be created.
    private int backReference;

    // Indicates whether this is a new raw contact
    private boolean isNewContact;

    // Used when constructing each data row insert URI
    private long rawContactId;

    // Defines the object that writes operations in this batch to
    // the platform provider.
    private BatchOperation batchOperation;

    // A container for ContentValues used to insert or update the
    // profile row.
    private ContentValues contentValues;
    private boolean isSyncOperation;
    private Context context;

    // Flag that indicates whether yield is allowed when building a Content
    // Provider operation
    private boolean isYieldAllowed;

    /**
     * Factory method for creating new contact.
     *
     * @param context
     * @param account the account the contact belongs to
     * @return ContactOperations object.
     */

    public static ContactOperations createNewContact(
            Context context, Account account, boolean isSyncOperation, BatchOperation batchOperation) {
        return new ContactOperations(context, account, isSyncOperation, batchOperation);
    }

    /**
     * Queues a single delete of every raw contact whose account name and type match, using them as
     * query parameters. The returned object has no raw contact of its own and nothing runs until
     * the batch executes.
     */
    public static ContactOperations deleteAllExistingContacts(
            Context context, Account account, boolean isSyncOperation, BatchOperation batchOperation){
        ContactOperations contactOperations = new ContactOperations(context, isSyncOperation, batchOperation);
        ContentProviderOperation.Builder builder = newDeleteCpo(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build(), isSyncOperation, true);
        batchOperation.add(builder.build());

        return contactOperations;
    }

    //
    // Constructor for general ContactOperations object
    //
    private ContactOperations() {
    }

    /**
     * Yield starts as allowed, so the first data row queued after a raw contact insert may become
     * a yield point.
     */
    private ContactOperations(
            Context context,
            boolean isSyncOperatopn,
            BatchOperation batchOperation) {
        this.contentValues = new ContentValues();
        this.context = context;
        this.isSyncOperation = isSyncOperatopn;
        this.batchOperation = batchOperation;
        this.isYieldAllowed = true;
    }

    //
    // Constructor for inserting a new raw contact
    //
    private ContactOperations(
            Context context,
            Account account,
            boolean isSyncOperation,
            BatchOperation batchOperation) {
        this(context, isSyncOperation, batchOperation);

        // Sets the raw contact value and marks the contact as new
        this.backReference = batchOperation.size();
        this.isNewContact = true;

        // Creates a new raw contact in the RawContacts table.
        this.contentValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        this.contentValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        // This insert takes index backReference in the batch, which is the batch size just before
        // it is added. For example, with 3 operations already queued it becomes index 3. Later
        // data rows and the aggregation exception resolve the new raw contact id through that
        // index.
        ContentProviderOperation.Builder builder =
                newInsertCpo(ContactsContract.RawContacts.CONTENT_URI, isSyncOperation, true).withValues(contentValues);
        batchOperation.add(builder.build());
    }

    //
    // Constructor for updating a existing raw contact
    //
    private ContactOperations(
            Context context,
            long rawContactId,
            boolean isSyncOperation,
            BatchOperation batchOperation) {
        // No operation is queued here. Data rows carry rawContactId directly instead of a back
        // reference.
        this(context, isSyncOperation, batchOperation);

        // Sets the raw contact value and marks the contact as existing
        this.isNewContact = false;

        this.rawContactId = rawContactId;
    }

    /**
     * Adds a name to the profile
     *
     * @param displayName  The display name
     * @param givenName    The given name
     * @param familyName   The family name
     * @param middleName   The middle name
     * @return instance of ContactOperations
     */
    public ContactOperations addName(
            String displayName,
            String givenName,
            String familyName,
            String middleName) {
        // contentValues is reused by every call. Clearing it stops columns from the previous row,
        // such as RAW_CONTACT_ID or other name parts, from carrying into this one.
        this.contentValues.clear();

        // Adds the display name to the ContentValues object
        if (TextUtils.isEmpty(displayName) == false) {
            // A non-empty display name takes precedence, and the given, family and middle names
            // are then ignored.
            this.contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
            this.contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        } else {

            // If the display name is not available, adds the
            // given name to the ContentValues object
            if (TextUtils.isEmpty(givenName) == false) {
                this.contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
                this.contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            }

            // Adds the family name to the ContentValues object
            if (TextUtils.isEmpty(familyName) == false) {
                this.contentValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
                this.contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            }

            // Adds the middlename to the ContentValues object
            if (TextUtils.isEmpty(middleName) == false) {
                this.contentValues.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
                this.contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            }
        }

        // If the ContentValues array has any columns, tell the Provider to add
        // a new row
        if (contentValues.size() > 0) {
            // If every name is empty, no name row is queued and chaining continues.
            addInsertOp();
        }
        return this;
    }

    /**
     * Adds Well profile of contact to the platform contacts provider.
     *
     * @param internationalPhoneNumber  The international phone number.
     * @return instance of ContactOperations
     */
    public ContactOperations addProfileData(
            long globalId,
            String internationalPhoneNumber,
            String displayName
    ) {
        this.contentValues.clear();

        // The profile row is queued only when globalId is positive and the phone number is
        // non-empty. Otherwise nothing is added.
        if(globalId > 0 && !TextUtils.isEmpty(internationalPhoneNumber)){
            this.contentValues.put(ContactsContract.Data.DATA1, globalId);
            this.contentValues.put(ContactsContract.Data.DATA2, "WellApp");
            this.contentValues.put(ContactsContract.Data.DATA3, internationalPhoneNumber);

            this.contentValues.put(
                    ContactsContract.Data.DATA4, globalId);
            this.contentValues.put(
                    ContactsContract.Data.DATA5,
                    displayName);
            // The custom MIME type marks this row as the app's profile kind. DATA1 and DATA4 both
            // hold the global id, DATA3 the phone and DATA5 the display name.
            this.contentValues.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.uone.wellappmessenger.android.profile");
            addInsertOp();
        }
        return this;
    }

    /**
     * Merge sync contactId with raw contact
     *
     * @param rawContactId id to raw contact
     */

    public void mergeWith(long rawContactId) {
        ContentProviderOperation.Builder builder = null;
        this.contentValues.clear();
        if(rawContactId > 0) {
            // A KEEP_TOGETHER exception joins the device raw contact (ID1) with the raw contact
            // inserted by this object (ID2, via backReference), so the contacts app shows them as
            // one contact. When rawContactId is zero or less, nothing is queued.
            builder = newUpdateCpo(ContactsContract.AggregationExceptions.CONTENT_URI, isSyncOperation, true);
            this.contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId);
            this.contentValues.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
            builder.withValues(contentValues);
            // the second raw contact is the one inserted by this object
            builder.withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, backReference);
            // Yield is re-enabled for whatever data row is queued next. This builder was already
            // built with yield allowed.
            isYieldAllowed = true;
            batchOperation.add(builder.build());
        }
    }


    // Convenience method for creating a ContentProvider
    // insert operation builder.
    private static ContentProviderOperation.Builder newInsertCpo(
            Uri uri,
            boolean isSyncOperation,
            boolean isYieldAllowed) {
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).
                withYieldAllowed(isYieldAllowed);
    }

    // Adds the ContactsContract.Data row using the current ContentValues
    // and isNewContact values.
    private void addInsertOp() {

        ContentProviderOperation.Builder builder;

        // Existing contacts reference their known id. New contacts get the id from the back
        // reference below.
        if (this.isNewContact == false) {
            this.contentValues.put(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    this.rawContactId);
        }

        builder = ContactOperations.newInsertCpo(
                ContactsContract.Data.CONTENT_URI,
                this.isSyncOperation,
                this.isYieldAllowed);

        builder.withValues(contentValues);
        if (this.isNewContact) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, this.backReference);
        }
        // Only the first data row after a raw contact may yield. Later rows of the same contact do
        // not, so a yield point never falls between rows of one contact.
        this.isYieldAllowed = false;
        this.batchOperation.add(builder.build());
    }

    // Convenience method for creating a ContentProvider
    // update operation builder.
    private static ContentProviderOperation.Builder newUpdateCpo(
            Uri uri,
            boolean isSyncOperation,
            boolean isYieldAllowed) {
        return ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    // Convenience method for creating a ContentProvider
    // delete operation builder.
    private static ContentProviderOperation.Builder newDeleteCpo(
            Uri uri,
            boolean isSyncOperation,
            boolean isYieldAllowed) {
        return ContentProviderOperation
                .newDelete(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    /**
     * Adds the caller-is-syncadapter parameter to a content URI.
     *
     * @param uri The base URI.
     * @param isSyncOperation True for a sync operation.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {

        // For a sync operation, adds the syncadapter
        // query parameter to the URI.
        if (isSyncOperation) {
            // The caller-is-syncadapter flag tells the contacts provider that the change comes
            // from a sync adapter. Rows are then not marked dirty, and deletes remove rows instead
            // of only flagging them.
            return uri.buildUpon()
                    .appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER,
                            "true")
                    .build();
        } else {
            return uri;
        }
    }
}
