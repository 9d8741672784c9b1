// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It keeps raw contacts, data rows, aggregation exceptions and account settings in an
// in-memory SQLite database and answers what the app asks of it: the phone list (data/phones),
// data rows and single data rows, inserts, the KEEP_TOGETHER aggregation exception, deleting an
// account's raw contacts and batches with back references. Register it with
// Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
// addContact puts an address-book entry with a phone number into it.
package stubhost;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int PHONES = 5;
    private static final int AGGREGATION_EXCEPTIONS = 6;
    private static final int SETTINGS = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL" + dataColumns + ")");
        db.execSQL("CREATE TABLE aggregation_exceptions (type INTEGER, raw_contact_id1 INTEGER,"
                + " raw_contact_id2 INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2))");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER,"
                + " should_sync INTEGER, UNIQUE (account_name, account_type))");
        // A data row as the provider shows it: with its raw contact's contact and the name of that
        // raw contact as display_name.
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        return true;
    }

    // All or nothing, as on the device
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case DATA:
                return Data.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            case PHONES:
                table = "view_data";
                selection = DatabaseUtils.concatenateWhere(selection, "mimetype = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Phone.CONTENT_ITEM_TYPE});
                break;
            // Only these URIs are answered. The device provider also serves contacts, phone lookup
            // and more.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // The real provider's cursor crosses a process and finds columns in any letter case
        MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        row[i] = cursor.getString(i);
                }
            }
            result.addRow(row);
        }
        cursor.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", "account_name", row);
                // A new raw contact is a contact of its own until an aggregation exception joins it
                ContentValues contact = new ContentValues();
                // The device provider joins new raw contacts automatically, for example by
                // matching names or numbers. This stub does no such matching, so each raw
                // contact's own id becomes its contact_id.
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            case DATA:
                id = db.insertOrThrow("data", null, row);
                if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                    notifyPhones();
                }
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            case SETTINGS:
                db.insertWithOnConflict("settings", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                return ContactsContract.Settings.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case AGGREGATION_EXCEPTIONS:
                return updateAggregationException(values);
            // Updates of raw contacts, data or settings throw here, while the device provider
            // accepts them.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return deleteRawContacts(uri, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * Deletes the raw contacts the selection names, with their data rows and aggregation
     * exceptions. The account may be given as the uri's query parameters.
     */
    private int deleteRawContacts(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        if (accountName != null && accountType != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "account_name = ? AND account_type = ?");
            args.add(accountName);
            args.add(accountType);
        }
        String[] whereArgs = args.toArray(new String[0]);
        String ids = "SELECT _id FROM raw_contacts" + where(selection);

        boolean phones = countPhones("raw_contact_id IN (" + ids + ")", whereArgs) > 0;
        db.beginTransaction();
        try {
            db.delete("data", "raw_contact_id IN (" + ids + ")", whereArgs);
            String[] twice = new String[whereArgs.length * 2];
            System.arraycopy(whereArgs, 0, twice, 0, whereArgs.length);
            System.arraycopy(whereArgs, 0, twice, whereArgs.length, whereArgs.length);
            db.delete("aggregation_exceptions",
                    "raw_contact_id1 IN (" + ids + ") OR raw_contact_id2 IN (" + ids + ")", twice);
            // Rows are removed at once here. The device provider only marks raw contacts as
            // deleted, unless the uri carries caller_is_syncadapter=true.
            int count = db.delete("raw_contacts", selection, whereArgs);
            db.setTransactionSuccessful();
            if (phones) {
                notifyPhones();
            }
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps the exception for the pair; KEEP_TOGETHER moves the second raw contact into the first
     * one's contact.
     */
    private int updateAggregationException(ContentValues values) {
        Long id1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
        Long id2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
        Integer type = values.getAsInteger(AggregationExceptions.TYPE);
        if (id1 == null || id2 == null || type == null) {
            throw new IllegalArgumentException("Aggregation exception needs both raw contacts and a type");
        }
        db.insertWithOnConflict("aggregation_exceptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Only KEEP_TOGETHER changes contacts here, and only the second raw contact moves. On the
        // device KEEP_SEPARATE splits the pair, and TYPE_AUTOMATIC removes the exception and lets
        // automatic aggregation decide.
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                    + " WHERE _id = ?", new Object[]{id1, id2});
        }
        return 1;
    }

    private int countPhones(String selection, String[] selectionArgs) {
        return (int) DatabaseUtils.queryNumEntries(db, "data",
                DatabaseUtils.concatenateWhere(selection, "mimetype = ?"),
                DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{Phone.CONTENT_ITEM_TYPE}));
    }

    // Observers of the phone list (the app's contacts observer) hear of changed phone numbers
    private void notifyPhones() {
        // Only the phone list is notified, and only when phone rows change. The device provider
        // signals changes on its whole authority after writes of any kind.
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null, false);
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    /**
     * Adds an address-book contact (a raw contact of no account) with a name and a mobile number.
     *
     * @return the raw contact id
     */
    public static long addContact(ContentResolver resolver, String name, String phone) {
        Uri rawContact = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        long rawContactId = ContentUris.parseId(rawContact);

        ContentValues nameRow = new ContentValues();
        nameRow.put(Data.RAW_CONTACT_ID, rawContactId);
        nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, nameRow);

        ContentValues phoneRow = new ContentValues();
        phoneRow.put(Data.RAW_CONTACT_ID, rawContactId);
        phoneRow.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, phone);
        phoneRow.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, phoneRow);
        return rawContactId;
    }
}
