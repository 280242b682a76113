/*
 * Describes one call-log row that ORMLite stores in the call table and that Android passes between
 * components as a Parcelable. The no-argument constructor is for ORMLite; the four-argument one
 * builds a new entry with id and duration left at 0, and the database assigns the id on insert.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them, so the
 * two must be changed together.
 */
package com.zenvono.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "call")
public class Call implements Parcelable {

    /**
     * 0 means the row is not inserted yet; ORMLite fills in the generated id on create.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    public int m_id = 0;

    @DatabaseField(columnName = "outgoing", canBeNull = false)
    public boolean outgoing;

    @DatabaseField(columnName = "time")
    public long time = 0;

    @DatabaseField(columnName = "duration")
    public long duration = 0;

    @DatabaseField(columnName = "display_name", canBeNull = false)
    public String displayName;

    @DatabaseField(columnName = "user_name", canBeNull = false)
    public String userName;

    public Call() {

    }

    public Call(boolean outgoing, long time, String userName, String displayName) {
        this.outgoing = outgoing;
        this.time = time;
        this.userName = userName;
        this.displayName = displayName;
    }

    public Call(Parcel in) {
        m_id = in.readInt();
        // The boolean travels as an int: 1 for outgoing, 0 otherwise.
        outgoing = in.readInt() != 0;
        time = in.readLong();
        duration = in.readLong();
        displayName = in.readString();
        userName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in Call(Parcel): id, direction, time, duration,
        // display name, user name.
        dest.writeInt(m_id);
        dest.writeInt(outgoing ? 1 : 0);
        dest.writeLong(time);
        dest.writeLong(duration);
        dest.writeString(displayName);
        dest.writeString(userName);
    }

    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
}
