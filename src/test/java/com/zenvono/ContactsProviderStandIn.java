/*
 * Keeps contacts and data rows in two in-memory lists and serves them through the ContentProvider
 * calls a test's content resolver makes once register has bound this provider to the contacts
 * authority. Tests seed it with contact and row, and row passes through insert so ids and contact
 * ids are set in one place. query picks a source list by URI, narrows it with select, optionally
 * sorts it and copies it into a MatrixCursor, while update only edits a row addressed as data/#.
 */
package com.zenvono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for Android's contacts provider (authority com.android.contacts) in the tests: contacts
 * and one data table in memory, each contact with one raw contact of the same id. As on a phone,
 * phone numbers are data rows (DATA1 the number, DATA2 the type) beside the app's own rows. Answers
 * the URIs the app queries (Contacts, its filter URI, PhoneLookup, Phone, Data) and the inserts and
 * updates of Data rows; selections are "column = ?" terms joined by AND. Photos: none stored.
 */
public class ContactsProviderStandIn extends ContentProvider {

    /**
     * Default cursor columns whenever a query passes no projection, for any URI; a row without one
     * of these columns gives null in that cell.
     */
    private static final String[] DATA_COLUMNS = {Data._ID, Data.RAW_CONTACT_ID, Phone.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CONTACTS = 1, FILTER = 2, LOOKUP = 3, PHONES = 4, DATA = 5, DATA_ROW = 6;

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", FILTER);
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
        // The # wildcard accepts only digits, so data/phones can never reach DATA_ROW.
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
    }

    private final List<ContentValues> contacts = new ArrayList<>();
    /**
     * insert derives each _ID from this list's size, so removing rows would let a later insert
     * reuse an existing id.
     */
    public final List<ContentValues> data = new ArrayList<>();

    /**
     * Robolectric creates the provider under the contacts authority, so the test's content
     * resolver sends that authority's URIs here; call this before the app queries contacts.
     */
    public static ContactsProviderStandIn register() {
        return Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY).get();
    }

    /**
     * Stores a contact with its phones, given as number, type, number, type...
     */
    public ContactsProviderStandIn contact(long id, String name, Object... phones) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts._ID, id);
        contact.put(Contacts.DISPLAY_NAME, name);
        contacts.add(contact);
        // phones must hold an even count, read as number then type; the type goes through
        // String.valueOf, so passing the int 2 stores "2" in DATA2.
        for (int i = 0; i < phones.length; i += 2) {
            row(id, Phone.CONTENT_ITEM_TYPE, (String) phones[i], String.valueOf(phones[i + 1]));
        }
        return this;
    }

    public ContactsProviderStandIn row(long rawContactId, String mimeType, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        insert(Data.CONTENT_URI, values);
        return this;
    }

    /**
     * The data rows of that raw contact and MIME type.
     */
    public List<ContentValues> rows(long rawContactId, String mimeType) {
        // Returns the stored ContentValues objects themselves, so a later update through the
        // provider shows in rows a test already holds.
        return select(data, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{String.valueOf(rawContactId), mimeType});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows;
        String last = uri.getLastPathSegment();
        switch (URIS.match(uri)) {
            case CONTACTS:
                rows = contacts;
                break;
            case FILTER:
                rows = filter(contacts, c -> c.getAsString(Contacts.DISPLAY_NAME).toLowerCase().contains(last.toLowerCase()));
                break;
            case LOOKUP:
                // Keeps a contact when at least one of its phone rows has the same digits as the
                // looked-up number once all non-digits are stripped, so +1 (300) 1 and 13001
                // match.
                rows = filter(contacts, c -> !filter(phones(), p -> p.getAsString(Phone.CONTACT_ID).equals(c.getAsString(Contacts._ID))
                        && digits(p.getAsString(Phone.NUMBER)).equals(digits(last))).isEmpty());
                break;
            case PHONES:
                rows = phones();
                break;
            case DATA:
                rows = data;
                break;
            default:
                return null;
        }
        // select always returns a new list, so the sort below never reorders the stored contacts
        // or data lists.
        rows = select(rows, selection, args);
        if (sortOrder != null) {
            // Values are compared as strings, so "10" sorts before "9".
            rows.sort(Comparator.comparing(r -> r.getAsString(sortOrder)));
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DATA_COLUMNS);
        for (ContentValues row : rows) {
            cursor.addRow(Arrays.stream(cursor.getColumnNames()).map(row::get).toArray());
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied, _ID becomes size plus one (the third row gets 3) and
        // CONTACT_ID repeats RAW_CONTACT_ID; the URI only receives the new id appended.
        ContentValues row = new ContentValues(values);
        row.put(Data._ID, data.size() + 1L);
        row.put(Phone.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
        data.add(row);
        return Uri.withAppendedPath(uri, row.getAsString(Data._ID));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only a data/# URI can match, by _ID; selection and args are ignored, so any other URI
        // updates nothing and returns 0.
        List<ContentValues> rows = filter(data, r -> URIS.match(uri) == DATA_ROW && r.getAsString(Data._ID).equals(uri.getLastPathSegment()));
        rows.forEach(r -> r.putAll(values));
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<ContentValues> phones() {
        return filter(data, r -> Phone.CONTENT_ITEM_TYPE.equals(r.getAsString(Data.MIMETYPE)));
    }

    private static String digits(String number) {
        return number.replaceAll("\\D", "");
    }

    private static List<ContentValues> filter(List<ContentValues> rows, Predicate<ContentValues> keep) {
        return rows.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<ContentValues> select(List<ContentValues> rows, String selection, String[] args) {
        if (selection == null) {
            return filter(rows, r -> true);
        }
        // Terms split on the exact text " AND " with its spaces, and args match by position, so
        // the i-th ? is compared with args[i].
        String[] terms = selection.split(" AND ");
        return filter(rows, r -> {
            for (int i = 0; i < terms.length; ++i) {
                String[] term = terms[i].split(" = ");
                // Only "column = ?" is accepted; other forms throw, but only once a row is tested,
                // so a query over an empty list accepts any selection.
                if (term.length != 2 || !term[1].trim().equals("?")) {
                    throw new UnsupportedOperationException(selection);
                }
                // Compared as strings, so a Long column holding 5 matches the argument "5".
                if (!args[i].equals(r.getAsString(term[0].trim()))) {
                    return false;
                }
            }
            return true;
        });
    }
}
