/*
 * Asks the SIP engine to unregister, as a request of type Unregister with no fields; it therefore
 * writes nothing to a Parcel or bundle and reads nothing back.
 */
package com.zenvono.sip.data;

import android.os.Parcel;
import android.os.PersistableBundle;

import com.zenvono.sip.PortSipRequestData;

public class UnregisterRequestData extends PortSipRequestData {

    public UnregisterRequestData() {}

    /**
     * The bundle holds nothing this request needs, so it is ignored.
     */
    public UnregisterRequestData(PersistableBundle persistableBundle) {}

    @Override
    public RequestType getRequestType() {
        return RequestType.Unregister;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public static final Creator<UnregisterRequestData> CREATOR = new Creator<UnregisterRequestData>() {
        @Override
        public UnregisterRequestData createFromParcel(Parcel in) {
            // Nothing was written, so a new instance is returned without reading from the parcel.
            return new UnregisterRequestData();
        }

        @Override
        public UnregisterRequestData[] newArray(int size) {
            return new UnregisterRequestData[size];
        }
    };
}
