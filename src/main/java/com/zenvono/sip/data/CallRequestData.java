/*
 * Carries a call request of type Call to the SIP engine as two fields, a user name and a video
 * flag. The request can be rebuilt from a Parcel through CREATOR, or from a PersistableBundle
 * through the bundle constructor after putPersistable wrote it. Each pair of write and read must
 * use the same keys and order.
 */
package com.zenvono.sip.data;

import android.os.Parcel;
import android.os.PersistableBundle;

import com.zenvono.sip.PortSipRequestData;

/**
 * A call to userName; both fields travel through a Parcel and through a PersistableBundle.
 */
public class CallRequestData extends PortSipRequestData {

    /**
     * Bundle keys shared by putPersistable and the bundle constructor.
     */
    private static final String PERSISTABLE_USER_NAME = "user_name";
    private static final String PERSISTABLE_SEND_VIDEO = "send_video";

    public String userName;
    public boolean sendVideo;

    public CallRequestData(String userName, boolean sendVideo) {
        this.userName = userName;
        this.sendVideo = sendVideo;
    }

    /**
     * A missing key reads back as a null user name and a false video flag.
     */
    public CallRequestData(PersistableBundle persistableBundle) {
        this(persistableBundle.getString(PERSISTABLE_USER_NAME),
                persistableBundle.getBoolean(PERSISTABLE_SEND_VIDEO));
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.Call;
    }

    @Override
    public void putPersistable(PersistableBundle persistableBundle) {
        // The base class writes its own entries first; these two keys then join them in the same
        // bundle.
        super.putPersistable(persistableBundle);
        persistableBundle.putString(PERSISTABLE_USER_NAME, userName);
        persistableBundle.putBoolean(PERSISTABLE_SEND_VIDEO, sendVideo);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a string and then an int; createFromParcel reads them in this same order.
        dest.writeString(userName);
        dest.writeInt(sendVideo ? 1 : 0);
    }

    public static final Creator<CallRequestData> CREATOR = new Creator<CallRequestData>() {
        @Override
        public CallRequestData createFromParcel(Parcel in) {
            // Any nonzero int reads back as true, matching the 1 or 0 written by writeToParcel.
            return new CallRequestData(in.readString(), in.readInt() != 0);
        }

        @Override
        public CallRequestData[] newArray(int size) {
            return new CallRequestData[size];
        }
    };
}
