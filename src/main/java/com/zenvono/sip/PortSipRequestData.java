/*
 * Base type for requests handed to PortSipService as Parcelable intent extras, each subclass
 * reporting one RequestType. putPersistable stores the type's enum name in a PersistableBundle.
 * getPersistable reads that name back to pick the subclass whose bundle constructor rebuilds the
 * request.
 */
package com.zenvono.sip;

import android.os.Parcelable;
import android.os.PersistableBundle;

import com.zenvono.sip.data.CallRequestData;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.sip.data.UnregisterRequestData;

public abstract class PortSipRequestData implements Parcelable {

    public enum RequestType{
        Register,
        Unregister,
        Call,
    }
    private static final String PERSISTABLE_REQUEST_TYPE = "request_type";

    protected PortSipRequestData() {}

    public abstract RequestType getRequestType();
    @Override
    public int describeContents() {
        // Zero tells the Parcelable contract that no file descriptors are written.
        return 0;
    }

    public void putPersistable(PersistableBundle persistableBundle) {
        persistableBundle.putString(PERSISTABLE_REQUEST_TYPE, getRequestType().name());
    }

    public static PortSipRequestData getPersistable(PersistableBundle persistableBundle) {
        PortSipRequestData prd;
        // A missing key makes valueOf throw NullPointerException and an unknown name
        // IllegalArgumentException; neither is caught here.
        RequestType rt = PortSipRequestData.RequestType.valueOf(persistableBundle.getString(PERSISTABLE_REQUEST_TYPE));
        switch (rt) {
            case Register:
                prd = new RegisterRequestData(persistableBundle);
                break;
            case Unregister:
                prd = new UnregisterRequestData(persistableBundle);
                break;
            case Call:
                prd = new CallRequestData(persistableBundle);
                break;
            default:
                prd = null;
                break;
        }
        return prd;
    }
}
