/*
 * Edits the SIP account settings and drives registration with them. initView binds the setting
 * widgets and fills them from storage through loadValues. It then wires the buttons: connect saves
 * every field, then sends an unregister request followed by a register request to PortSipEngine.
 * Disconnect and unticking the enabled box ask for confirmation before unregistering, and ticking
 * it registers at once. A QR scan result fills the login fields from JSON, and field values
 * survive recreation through a string map kept in the instance state bundle.
 */
package com.zenvono.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvono.R;
import com.zenvono.activity.QRCodeActivity;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.sip.data.UnregisterRequestData;
import com.zenvono.widget.OnSpinnerSelected;
import com.zenvono.widget.Setting;
import com.zenvono.widget.SettingCheckBox;
import com.zenvono.widget.SettingSpinner;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsFragment extends SettingsFragment {
    public static final String FRAGMENT_TAG = "AccountSettings";
    /**
     * Bundle key for the map of field values written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    public static final String SAVE_STATE_VALUES = "values";

    // Receber o retorno do QRCODE
    private static final int REQUEST_QR = 0x9988;

    /**
     * Setting widgets bound in initView, so they are null until the view has been created.
     */
    Setting sDisplayName;
    Setting sUserName;
    Setting sPassword;
    Setting sServer;
    Setting sServer2;
    Setting sPort;
    SettingSpinner sTransport;
    SettingSpinner sSrtp;
    SettingCheckBox sEnabled;

    /**
     * Package info of the running app, filled in initView and used only there for the version
     * label.
     */
    PackageInfo pinfo = null;

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_settings_account, container, false);
    }

    @Override
    protected void initView(View view, Bundle state) {
        super.initView(view, state);
        sDisplayName = view.findViewById(R.id.s_display_name);
        sUserName = view.findViewById(R.id.s_user_name);
        sPassword = view.findViewById(R.id.s_password);
        sServer = view.findViewById(R.id.s_server);
        sServer2 = view.findViewById(R.id.s_server2);
        sPort = view.findViewById(R.id.s_port);
        sSrtp =  view.findViewById(R.id.s_srtp);
        sTransport = view.findViewById(R.id.s_transport);
        sEnabled = view.findViewById(R.id.s_enabled);
        TextView tvVersionCode = view.findViewById(R.id.tvVersionCode);


        // Appends a colon and versionName to the label's existing text; requireNonNull throws if
        // the fragment has no context, and a failed package lookup only prints the stack trace and
        // leaves the label unchanged.
        try {
            pinfo = Objects.requireNonNull(getContext()).getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionName = pinfo.versionName;

            tvVersionCode.setText(tvVersionCode.getText() + ": " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs after every field is bound above, because loadValues calls into each of them.
        loadValues();

        TextView tvConnect = view.findViewById(R.id.tv_connect);
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the soft keyboard using the clicked view's window token before the values
                // are read and saved.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Order matters here: values are stored first, then the current registration is
                // dropped with an unregister request, then a new register request is sent.
                saveValues();
                UnregisterRequestData unregisterRequestData = new UnregisterRequestData();
                PortSipEngine.request(getContext(), unregisterRequestData);
                // força registro
                RegisterRequestData registerRequestData = new RegisterRequestData();
                PortSipEngine.request(getContext(), registerRequestData);
            }
        });

        // QRCODE
        TextView tvQrCode = view.findViewById(R.id.qrcode);
        tvQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // REQUEST_QR lets onActivityResult tell the scanner's result apart from any other.
                Intent intent = new Intent(getActivity(), QRCodeActivity.class);
                startActivityForResult(intent, REQUEST_QR);
            }
        });
        // The button is hidden right after wiring, so the scan path is reachable only if this
        // visibility is changed.
        tvQrCode.setVisibility(View.GONE);


        sEnabled.setCustomEventListener(new OnSpinnerSelected() {
            @Override
            public void onSelect(boolean isEnabled) {
                // Unticking opens the removal confirmation; ticking sends a register request
                // straight away without saving the other fields first.
                if (isEnabled == false ) {
                    requestRemoveConfirm();
                } else {
                    RegisterRequestData registerRequestData = new RegisterRequestData();
                    PortSipEngine.request(getContext(), registerRequestData);
                }
            }
        });

        TextView tvDisconnect = view.findViewById(R.id.tv_disconnect);
        tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disconnect goes through the same confirmation as unticking the enabled box.
                requestRemoveConfirm();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == REQUEST_QR) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Keys are read in order, so a missing one stops the rest through the
                // JSONException; for example, without callbox2 the user name, password and server
                // are already filled while server 2 and port keep their old values.
                String result = data.getStringExtra("EXTRA_DATA");
                JSONObject accountJson = null;

                try {
                    accountJson = new JSONObject(result);
                    // Values only go into the fields here; nothing is stored until the connect
                    // button runs saveValues.
                    sUserName.setValue(accountJson.getString("ramal"));
                    sPassword.setValue(accountJson.getString("senha"));
                    sServer.setValue(accountJson.getString("callbox"));
                    sServer2.setValue(accountJson.getString("callbox2"));
                    sPort.setValue(accountJson.getString("Porta"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each setting writes into one shared map, stored as a Serializable under
        // SAVE_STATE_VALUES; the transport and SRTP spinners are not added to it.
        HashMap<String, String> data = new HashMap<>();
        sDisplayName.saveValue(data);
        sUserName.saveValue(data);
        sPassword.saveValue(data);
        sServer.saveValue(data);
        sServer2.saveValue(data);
        sPort.saveValue(data);
        sEnabled.saveValue(data);
        outState.putSerializable(SAVE_STATE_VALUES, data);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Null on first creation, when the values from loadValues stand; on recreation this runs
        // after initView, so the saved map overrides what was loaded.
        if (savedInstanceState != null) {
            HashMap<String, String> objects = (HashMap)savedInstanceState.getSerializable(SAVE_STATE_VALUES);

            sDisplayName.loadValue(objects);
            sUserName.loadValue(objects);
            sPassword.loadValue(objects);
            sServer.loadValue(objects);
            sServer2.loadValue(objects);
            sPort.loadValue(objects);
            sSrtp.loadValue(objects);
            sTransport.loadValue(objects);
            sEnabled.loadValue(objects);            
        }
    }
    
    /**
     * Reads each field's stored value through the context; called once from initView.
     */
    private void loadValues() {
        Context context = getContext();
        sDisplayName.load(context);
        sUserName.load(context);
        sPassword.load(context);
        sServer.load(context);
        sServer2.load(context);
        sPort.load(context);
        sTransport.load(context);
        sSrtp.load(context);
        sEnabled.load(context);
    }

    /**
     * Called only from the connect button, before the unregister and register requests.
     */
    private void saveValues() {
        // The display name is never saved on its own: it is overwritten with the user name, so
        // user name 1001 also saves display name 1001.
        sDisplayName.setValue(sUserName.getValue());
        sDisplayName.save();
        sUserName.save();
        sPassword.save();
        sServer.save();
        sServer2.save();
        // Porta padrão quando não informada
        if(sPort.getValue().compareTo("")==0) {
            sPort.setValue("5060");
        }
        sPort.save();
        sTransport.save();
        sSrtp.save();
        sEnabled.save();
    }

    private void removeValues() {
        sDisplayName.remove();
        sUserName.remove();
        sPassword.remove();
        sServer.remove();
        sServer2.remove();
        sPort.remove();
        sEnabled.remove();
    }

    /**
     * Asks before unregistering: Yes dismisses the dialog and sends one unregister request, while
     * No or back only closes it; the fields are left unchanged either way.
     */
    private void requestRemoveConfirm() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());

        b.setMessage(R.string.confirm_account_remove);

        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                UnregisterRequestData unregisterRequestData = new UnregisterRequestData();
                PortSipEngine.request(getContext(), unregisterRequestData);
            }
        });

        b.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setCancelable(true);

        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Factory for the fragment, which takes no arguments.
     */
    public static AccountSettingsFragment createFragment() {
        return new AccountSettingsFragment();
    }
}
