package com.zenvono.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device contact with the app's own data for it: the SIP user name dialled for it and whether it
 * is a favourite.
 */
public class Contact implements Parcelable {

    /**
     * The contact's _ID; 0 means no stored contact.
     */
    public long id = 0;
    /**
     * Can be null when the contact has no display name.
     */
    public String name;
    public String userName = "";
    public boolean favorites = false;

    public Contact() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public Contact(Parcel in) {
        id = in.readLong();
        name = in.readString();
        userName = in.readString();
        favorites = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: long, string, string, int. The Parcel constructor reads the fields back in the
        // same order.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(userName);
        // The boolean travels as 1 or 0 and is read back as "not 0".
        dest.writeInt(favorites ? 1 : 0);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
