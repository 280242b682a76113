/*
 * Asks the SIP engine to register, as a request of type Register with no fields; it therefore
 * writes nothing to a Parcel or bundle and reads nothing back.
 */
package com.zenvono.sip.data;

import android.os.Parcel;
import android.os.PersistableBundle;

import com.zenvono.sip.PortSipRequestData;

public class RegisterRequestData extends PortSipRequestData {

    public RegisterRequestData() {}

    /**
     * The bundle holds nothing this request needs, so it is ignored.
     */
    public RegisterRequestData(PersistableBundle persistableBundle) {}

    @Override
    public RequestType getRequestType() {
        return RequestType.Register;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public static final Creator<RegisterRequestData> CREATOR = new Creator<RegisterRequestData>() {
        @Override
        public RegisterRequestData createFromParcel(Parcel in) {
            // Nothing was written, so a new instance is returned without reading from the parcel.
            return new RegisterRequestData();
        }

        @Override
        public RegisterRequestData[] newArray(int size) {
            return new RegisterRequestData[size];
        }
    };
}
