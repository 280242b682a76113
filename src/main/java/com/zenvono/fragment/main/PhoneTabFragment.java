package com.zenvono.fragment.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.widget.PadButton;
import com.portsip.PortSipEnumDefine;

import java.util.Objects;

/**
 * Painel de chamada
 */
public class PhoneTabFragment extends TabFragment
        implements View.OnClickListener{

    //region Construction

    public static PhoneTabFragment createFragment() {
        return new PhoneTabFragment();
    }

    //endregion

    //region Member

    TextView tvPhoneNumber;
    /**
     * Shows the display name found for the typed number, and is blank when there is no match or
     * the number has three characters or fewer.
     */
    TextView contactName;
    /**
     * Kept visible only while the number field is non-empty; every path that changes the field
     * also updates this visibility.
     */
    PadButton btBackspace;

    /**
     * In-memory copy of the last number sent; it is checked before the stored preference when the
     * call key is pressed on an empty field.
     */
    private String sLastNumberDialed = "";

    /**
     * Taken from the main activity in initView; it can be null, so each use checks it first.
     */
    PortSipEngine engine;
    /**
     * Key in the activity's private preferences that holds the last dialed number, so recall still
     * works after the fragment is recreated.
     */
    final String lastNumberPath = "lastNumberPath";
    final String TAG = PhoneTabFragment.class.getSimpleName();

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the hosting activity's intent on every resume, so the field is filled again on
        // each resume until that intent changes.
        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        String action = intent.getAction();
        // An intent without an action, for example a plain launch, leaves the field as it is.
        if(action == null) return;
        if(action.equals(Intent.ACTION_VIEW)){
            if (getActivity().getCallingActivity() == null) {
                Log.d("TAG", "null calling activity");
            }

            if (getActivity().getCallingPackage() == null) {
                Log.d("TAG", "null calling package");
            }

            // This block only logs the link; if it throws, the method returns and the number is
            // not prefilled.
            try {
                String appLinkAction = intent.getAction();
                Uri appLinkData = intent.getData();
                if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
                    Log.d(TAG, "onResume: "+appLinkData.getLastPathSegment());
                    Log.d(TAG, "onResume: appLinkAction");
                }

            }
            catch (Exception e){
                e.printStackTrace();
                return;
            }
            Uri url = intent.getData();
            // A VIEW intent without data has nothing to prefill.
            if(url == null) return;
            Log.i("MAIN", "onResume: " + url.toString().substring(0,5));
            if(url.toString().substring(0,5).equals("l5://")){
                showLinkedNumber(url.toString().substring(5));
            }

            else if(url.toString().substring(0,6).equals("sip://")){
                showLinkedNumber(url.toString().substring(6));
            }
        }
    }
    //region Lifecycle

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_tab_phone, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The base call sets up the title bar; the account-name title below reads titleBar, so
        // this call must come first.
        super.initView(view, savedInstanceState);

        //region Inicia campo de número
        tvPhoneNumber = view.findViewById(R.id.tv_phone_number);
        contactName = view.findViewById(R.id.contactLabel);
        //endregion

        //region Inicia botões do teclado
        view.findViewById(R.id.pb_0).setOnClickListener(this);
        // Every pad key shares this fragment's onClick, which uses the view id to choose the
        // symbol to append.
        view.findViewById(R.id.pb_1).setOnClickListener(this);
        view.findViewById(R.id.pb_2).setOnClickListener(this);
        view.findViewById(R.id.pb_3).setOnClickListener(this);
        view.findViewById(R.id.pb_4).setOnClickListener(this);
        view.findViewById(R.id.pb_5).setOnClickListener(this);
        view.findViewById(R.id.pb_6).setOnClickListener(this);
        view.findViewById(R.id.pb_7).setOnClickListener(this);
        view.findViewById(R.id.pb_8).setOnClickListener(this);
        view.findViewById(R.id.pb_9).setOnClickListener(this);
        view.findViewById(R.id.pb_star).setOnClickListener(this);
        view.findViewById(R.id.pb_hash).setOnClickListener(this);
        view.findViewById(R.id.pb_vm).setOnClickListener(this);

        btBackspace = view.findViewById(R.id.pb_backspace);
        btBackspace.setOnClickListener(this);

        // Long-press clears the whole number. Returning true consumes the event, so the
        // single-character backspace click does not also run.
        btBackspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tvPhoneNumber.setText("");
                btBackspace.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        // Long-press on 0 appends "+" instead of "0"; returning true stops the click from also
        // appending "0".
        view.findViewById(R.id.pb_0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tvPhoneNumber.setText(tvPhoneNumber.getText() + "+");
                btBackspace.setVisibility(View.VISIBLE);
                return true;
            }
        });
        //endregion

        //region Inicia botão call
        view.findViewById(R.id.pb_call).setOnClickListener(this);
        //endregion

        //Setuping the engine
        engine = getMainActivity().getEngine();
        //setup title

        SettingsManager settings = SettingsManager.getInstance(getMainActivity());

        // The account name replaces the title only when the engine exists, is registered and the
        // name is non-empty; otherwise the layout's title stays.
        if(engine != null && engine.isRegistered()){
            String acc_name = settings.get(getString(R.string.setting_acc_key_name));
            if(!TextUtils.isEmpty(acc_name)) {
                TextView tv_title = titleBar.findViewById(R.id.tv_title);
                tv_title.setText(acc_name);
            }
        }
    }

    //endregion

    //region Button Handling

    @Override
    public void onClick(View view) {
        // Pad keys change the number and then refresh the name lookup and backspace state. The
        // pb_vm key matches no case, so pressing it runs only that refresh.
        if (view instanceof PadButton) {
            switch (view.getId()) {
                case R.id.pb_1:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "1");
                    break;
                case R.id.pb_2:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "2");
                    break;
                case R.id.pb_3:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "3");
                    break;
                case R.id.pb_4:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "4");
                    break;
                case R.id.pb_5:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "5");
                    break;
                case R.id.pb_6:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "6");
                    break;
                case R.id.pb_7:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "7");
                    break;
                case R.id.pb_8:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "8");
                    break;
                case R.id.pb_9:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "9");
                    break;
                case R.id.pb_0:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "0");
                    break;
                case R.id.pb_star:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "*");
                    break;
                case R.id.pb_hash:
                    tvPhoneNumber.setText(tvPhoneNumber.getText() + "#");
                    break;
                case R.id.pb_backspace:

                    CharSequence text = tvPhoneNumber.getText();
                    // Removing a character from an empty field is skipped.
                    if (text.length() > 0) {
                        tvPhoneNumber.setText(text.subSequence(0, text.length() - 1));
                    }

                    break;
                case R.id.pb_call:
                    call();
                    break;
            }

            // The contact lookup starts at four characters. For example, "123" clears the name,
            // while "1234" queries the contacts provider.
            if(tvPhoneNumber.getText().length() > 3)
                getContactName(getContext(), tvPhoneNumber.getText().toString());
            else
                contactName.setText("");

            if (tvPhoneNumber.getText().length() > 0)
                btBackspace.setVisibility(View.VISIBLE);
            else
                btBackspace.setVisibility(View.INVISIBLE);
        }else if (view instanceof Button) {
            switch (view.getId()) {
                case R.id.pb_call:
                    call();
                    break;
            }
        }
    }

    /**
     * Preenche o campo de número para que o usuário confirme a chamada
     */
    private void showLinkedNumber(String number) {
        // Only fills the field and looks up the name; no call starts until the user presses the
        // call key.
        tvPhoneNumber.setText(number);
        btBackspace.setVisibility(number.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        getContactName(getContext(), number);
    }

    /**
     * Método responsável por realiza uma chamada
     */
    private void call(){
        // Cleared first, so it keeps a value only if this attempt starts a call or recalls a
        // stored number.
        PortSipEngine.phoneNumber = "";
        // Sets the audio route to the earpiece before the number is checked, including when no
        // call ends up being placed.
        if (engine != null) engine.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
        String number = tvPhoneNumber.getText().toString();
        // The call screen intent is created up front but started only when a call request is
        // actually made.
        Intent intent = new Intent(Objects.requireNonNull(getActivity()).getApplicationContext(), CallActivity.class);
        if(number.length() > 0) {
            sLastNumberDialed = tvPhoneNumber.getText().toString();
            // apply() saves the number in the background, so it can be recalled after restarts.
            getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(lastNumberPath, number).apply();

            SettingsManager settings = SettingsManager.getInstance(getContext());
            // A number equal to the configured account name is rejected with a toast. For example,
            // with the account name "100", dialing "100" places no call.
            if(!number.equals((String) settings.get(getString(R.string.setting_acc_key_name)))) {
                Log.d("Call Request", "Vai fazer call request no fragment");
                CallRequestData data = new CallRequestData(number, false);
                // The request is sent before the call screen opens. The number is then published
                // to the static field, and the field, name and backspace are reset for the next
                // number.
                PortSipEngine.request(getContext(), data);
                Log.d("Call Request", "Fez call request no fragment");
                getActivity().startActivity(intent);
                PortSipEngine.phoneNumber = tvPhoneNumber.getText().toString();
                tvPhoneNumber.setText("");
                contactName.setText("");
                btBackspace.setVisibility(View.INVISIBLE);
            }
            else {
                Toast.makeText(getContext(), R.string.error_own_user_name, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // On an empty field the call key only recalls a number and does not dial; the user
            // must press it again to call.
            if(sLastNumberDialed.length() > 0){
                tvPhoneNumber.setText(sLastNumberDialed);
                btBackspace.setVisibility(View.VISIBLE);
            }
            else {
                String lastNumber = getActivity().getPreferences(Context.MODE_PRIVATE).getString(lastNumberPath, "");
                // No number in memory or preferences, so a toast asks for a number and the field
                // stays empty.
                if(lastNumber == null || lastNumber.equals("")) {
                    Toast.makeText(getContext(), R.string.error_empty_user_name, Toast.LENGTH_LONG).show();
                    btBackspace.setVisibility(View.INVISIBLE);
                }
                else {
                    tvPhoneNumber.setText(lastNumber);
                    btBackspace.setVisibility(View.VISIBLE);
                    PortSipEngine.phoneNumber = tvPhoneNumber.getText().toString();
                }
            }
            // Refreshes the name for the recalled number; if the field is still empty, the label
            // is cleared.
            getContactName(getContext(), tvPhoneNumber.getText().toString());
        }
    }

    /**
     * Método responsável por exibir o nome do contato de um número de telefone com base em um objeto do tipo Context
     */
    private void getContactName(Context context, String phoneNumber) {
        // Queries the contacts phone lookup for the number and shows the first matching row's
        // display name. The name stays null when the number is empty, no row matches or the cursor
        // is null, and setting null clears the label.
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        String name = null;
        boolean numberEmpty = phoneNumber.isEmpty();
        if(!numberEmpty) {
            // Uri.encode keeps symbols such as "+", "*" and "#" inside a single path segment of
            // the lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor =  cr.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    Log.v("fragment_phone", "Started uploadcontactphoto: Contact Found @ " + phoneNumber);
                    Log.v("fragment_phone", "Started uploadcontactphoto: Contact name  = " + name);
                } else {
                    Log.v("fragment_phone", "Contact Not Found @ " + phoneNumber);
                }
                // The cursor is closed whether or not a row matched.
                cursor.close();
            }
        }
        contactName.setText(name);
    }

    //endregion
}
