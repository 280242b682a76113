/*
 * Turns a PortSIP integer error code into the name of the PortSipErrorcode constant with that
 * value, found by reflection, for debug logging.
 */
package com.zenvono.sip;

import android.text.TextUtils;
import android.util.Log;

import com.portsip.PortSipErrorcode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class PortSipErrorDecoder {
    /**
     * Logs only when a constant name was found.
     */
    static void log(String tag, String prefix, int errorCode){
        String error = describe(errorCode);
        if(!TextUtils.isEmpty(error))
            Log.d(tag, "\"" + prefix + "\" error: " + error);
    }
    /**
     * Scans declared static int fields and returns the first name whose value equals code; no
     * match, or a reflection error printed to stderr, gives an empty string.
     */
    static String describe(int code) {
        String ret = "";
        try {
            for (Field field : PortSipErrorcode.class.getDeclaredFields()){
                int modifiers = field.getModifiers();

                if (Modifier.isStatic(modifiers)
                        && field.getType().equals(int.class)
                        && code == field.getInt(null))
                    return field.getName();
            }
        } catch (Throwable e) {
            System.err.println(e);
        }
        return ret;
    }
}
