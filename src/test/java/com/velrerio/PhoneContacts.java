/*
 * Stands in for the contacts provider with an in-memory SQLite database. A contacts table holds
 * display names, and a data table holds typed rows linked to them; add fills both and query reads
 * them. install registers it under the contacts authority and runs onCreate, which add needs
 * first. Queries on the phone or e-mail URIs are narrowed to rows of that MIME type; inserts,
 * updates and deletes throw.
 */
package com.velrerio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/** The phone's contacts: the contacts provider's tables, answering the app's queries on them. */
public class PhoneContacts extends ContentProvider {
    /**
     * Created by onCreate and null before it, so add works only on an installed provider.
     */
    private SQLiteDatabase mDb;

    /** Installs the provider on this phone, with no contacts yet. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact with a name and a phone number or an e-mail address (either may be null). */
    public void add(String first, String last, String phone, String email) {
        ContentValues contact = new ContentValues();
        // "Ann" and "Lee" give "Ann Lee"; a null part appears as "null" through string
        // concatenation.
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, first + " " + last);
        // The generated _id links every data row written below to this contact.
        long id = mDb.insert("contacts", null, contact);
        String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, null, first, last },
                { Phone.CONTENT_ITEM_TYPE, phone, null, null }, { Email.CONTENT_ITEM_TYPE, email, null, null } };
        for (String[] row : rows) {
            if (row[0] == StructuredName.CONTENT_ITEM_TYPE || row[1] != null) {
                ContentValues data = new ContentValues();
                data.put(ContactsContract.Data.CONTACT_ID, id);
                data.put(ContactsContract.Data.MIMETYPE, row[0]);
                // DATA1 holds the number or address. DATA2 and DATA3 hold given and family name on
                // the name row and are null elsewhere.
                data.put(ContactsContract.Data.DATA1, row[1]);
                data.put(ContactsContract.Data.DATA2, row[2]);
                data.put(ContactsContract.Data.DATA3, row[3]);
                mDb.insert("data", null, data);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that exists only in memory, so each installed provider
        // starts empty.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            return mDb.query("contacts", projection, selection, args, null, null, sort);
        }
        if (uri.equals(Phone.CONTENT_URI) || uri.equals(Email.CONTENT_URI)) {
            String kind = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
            // The caller's selection is wrapped in parentheses so an OR inside it cannot escape
            // the MIME-type condition; args still bind its placeholders unchanged.
            selection = "(" + selection + ") AND mimetype = '" + kind + "'";
        }
        // Any other URI reads the whole data table with the caller's selection as given.
        return mDb.query("data", projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
