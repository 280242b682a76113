/*
 * Works with device contacts in two ways: it looks contacts up through the Contacts and
 * PhoneLookup providers, and it reads and writes the app's own data row for each contact.
 * parseContact turns a cursor row into a Contact, and fillContactData then adds the stored user
 * name and favourite flag; getContact chains the two for a phone lookup. updateContactData updates
 * the row, or inserts it when none exists, and then broadcasts the change. getName and
 * getContactPhotoThumbnail build display values on top of these.
 */
package com.zenvono.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvono.AppDefines;
import com.zenvono.activity.MainActivity;
import com.zenvono.model.Call;
import com.zenvono.model.Contact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads device contacts and keeps the app's own data row for each: a ContactsContract.Data row of
 * MIME_TYPE under the contact's id as RAW_CONTACT_ID, DATA1 the SIP user name and DATA2 "true" or
 * "false" for favourite.
 */
public class ContactUtils {

    public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.com.zenvono.sip";

    /**
     * The columns that parseContact reads, for use when querying Contacts.
     */
    public static final String[] contactProjection = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    };

    /**
     * Filled by queryData with the contact's id and MIME_TYPE, in that order.
     */
    private static final String DATA_SELECTION = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
            + ContactsContract.Data.MIMETYPE + " = ?";

    public static Contact parseContact(Cursor cursor) {
        Contact contact = new Contact();
        // The cursor must be on a row that has both columns, because getColumnIndex returns -1 for
        // a missing column.
        contact.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        return contact;
    }

    /**
     * Without a data row the user name stays empty and the contact is no favourite.
     */
    public static void fillContactData(Context context, Contact contact) {
        // A null cursor leaves the contact unchanged.
        Cursor cursor = queryData(context, contact);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            // Only the first matching row is read; any other rows for the same contact are
            // ignored.
            contact.userName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            // Only "true", in any letter case, gives true; null or any other text gives false.
            contact.favorites = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        }
        cursor.close();
    }

    /**
     * Writes the contact's data row, inserting it the first time, and tells the listeners of
     * NOTIFICATION_CONTACTS_CHANGED.
     */
    public static void updateContactData(MainActivity activity, Contact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DATA1, contact.userName);
        values.put(ContactsContract.Data.DATA2, Boolean.toString(contact.favorites));

        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = queryData(activity, contact);
        // An existing row is updated in place by its own _ID, which keeps one row per contact.
        if (cursor != null && cursor.moveToFirst()) {
            long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            resolver.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId), values, null, null);
        } else {
            // A new row needs the owner id and MIME_TYPE as well, or queryData would not find it
            // later.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, MIME_TYPE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Sent after either the update or the insert, without checking whether the write took
        // effect.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AppDefines.NOTIFICATION_CONTACTS_CHANGED));
    }

    /**
     * The contact whose phone number matches userName, with its data filled, or null.
     */
    public static Contact getContact(Context context, String userName) {
        // Null or empty input returns null without any query.
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        // Encoding keeps characters such as + or # inside one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(userName));
        // These columns share their names with Contacts._ID and DISPLAY_NAME, so parseContact can
        // read this cursor as well.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        Contact contact = null;
        if (cursor != null) {
            // When several contacts match the number, only the first is used.
            if (cursor.moveToFirst()) {
                contact = parseContact(cursor);
                fillContactData(context, contact);
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * The stored contact's name, else the call's user name, else its display name.
     */
    public static String getName(Context context, Call call) {
        Contact contact = getContact(context, call.userName);
        if (contact != null) {
            return contact.name;
        }
        // For example, a call with an empty userName and a displayName of "Desk" that matches no
        // contact gives "Desk".
        return !TextUtils.isEmpty(call.userName) ? call.userName : call.displayName;
    }

    /**
     * The contact's photo scaled to size by size, or null when it has none.
     */
    public static Bitmap getContactPhotoThumbnail(Context context, Contact contact, int size) {
        // An id of 0 has no stored contact to look up.
        if (contact == null || contact.id == 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
        // The provider returns a null stream for a contact with no photo; try-with-resources skips
        // closing a null resource.
        try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri)) {
            Bitmap photo = stream != null ? BitmapFactory.decodeStream(stream) : null;
            // The photo is scaled to a square without keeping its aspect ratio; with a size of 48,
            // a 200×100 photo becomes 48×48.
            return photo != null ? Bitmap.createScaledBitmap(photo, size, size, true) : null;
        } catch (IOException e) {
            // This also covers a failure while closing the stream.
            return null;
        }
    }

    private static Cursor queryData(Context context, Contact contact) {
        // May return null; every caller checks for that before using the cursor.
        return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2},
                DATA_SELECTION,
                new String[]{String.valueOf(contact.id), MIME_TYPE},
                null);
    }
}
