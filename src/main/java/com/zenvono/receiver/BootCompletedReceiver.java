/*
 * Handles two broadcasts, but only when saved preferences load. On a connectivity change it asks
 * PortSipService to refresh registration if the active network type differs from the last one
 * seen. On boot it sends a register request if the sip_service_on setting is true. The last
 * network type is held in a static field, so it is kept only as long as the process lives.
 */
package com.zenvono.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.utils.SharedPreferencesUtil;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Empty until the first connectivity broadcast with an active network, which only records the
     * type; after that, a switch from WIFI to MOBILE triggers a refresh.
     */
    static String netStatus = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil();
        // When loadPreferences returns false, neither broadcast is acted on.
        if (sharedPreferencesUtil.loadPreferences(context)) {

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
                    Log.i("Receiver", "NetStatus");
                    Log.i("Receiver", networkInfo.getTypeName());
                }

                // With no active network the last type is kept, so reconnecting to the same type
                // later causes no refresh.
                if (networkInfo != null) {

                    // Refresh the registration only when the network type changes after a known one
                    if(!netStatus.equals(networkInfo.getTypeName()) && !netStatus.equals("")) {
                        netStatus = networkInfo.getTypeName();
                        Intent i = new Intent(context, PortSipService.class);
                        i.setAction("l5android.RefreshRegistration");
                        PortSipService.startServiceCompatibility(context, i);
                    }
                    else
                    {
                        netStatus = networkInfo.getTypeName();
                    }
                }
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {

                SettingsManager settingsManager = SettingsManager.getInstance(context);
                // The setting defaults to false, so no registration happens at boot until it has
                // been stored as true.
                boolean sipServiceOn = settingsManager.get("sip_service_on", false);

                if(sipServiceOn) {
                    PortSipEngine.request(context, new RegisterRequestData());
                }
            }
        }
    }
}
