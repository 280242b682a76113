/*
 * Shows one contact's detail screen. The Contact arrives as a parcelable argument; the view shows
 * its photo and name and fills up to six phone rows from the contacts provider. Tapping a number
 * cleans it and hands it to PortSipEngine as a voice call request. The base class calls
 * inflateView and then initView, and initView binds every text view before it loads the numbers.
 * When the view is torn down, the contact is passed back to the parent tab fragment.
 */
package com.zenvono.fragment.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zenvono.R;
import com.zenvono.model.Contact;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.utils.ContactUtils;
import com.zenvono.widget.ContactActionButton;

public class ContactFragment extends ContactsFragment {
    public final static String FRAGMENT_TAG = "Contact";

    /**
     * Bundle key used by createFragment to store the contact and by onCreate to read it back, so
     * both sides must use this same key.
     */
    private static final String ARG_CONTACT = "contact";

    /**
     * Read in onCreate. initView and loadPhoneNumbers dereference it without a check, so the
     * fragment expects to be built through createFragment with a non-null contact.
     */
    private Contact m_contact;

    private ContactActionButton wActionFavorites;
    private ContactActionButton wActionCall;
    private ContactActionButton wActionVideo;
    /**
     * Label and number views for phone rows 1 to 6. loadPhoneNumbers fills them in cursor order,
     * and the tap handlers read each number view's current text.
     */
    private TextView txtLabel1;
    private TextView txtNumber1;
    private TextView txtLabel2;
    private TextView txtNumber2;
    private TextView txtLabel3;
    private TextView txtNumber3;
    private TextView txtLabel4;
    private TextView txtNumber4;
    private TextView txtLabel5;
    private TextView txtNumber5;
    private TextView txtLabel6;
    private TextView txtNumber6;
    private Button btVoltar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getParcelable returns null if the key is absent, leaving m_contact null.
            m_contact = getArguments().getParcelable(ARG_CONTACT);
        }

    }

    @Override
    public void onDestroyView() {
        // Hands the contact back to the enclosing ContactsTabFragment each time this view is
        // destroyed, before the superclass cleanup runs.
        getTabFragment().updateContactData(m_contact);

        super.onDestroyView();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_contacts_contact, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Runs first so the base class can install the title bar as the support action bar; the
        // up-arrow setup below then applies to that bar.
        super.initView(view, savedInstanceState);


        ActionBar actionBar = getTabFragment().getMainActivity().getSupportActionBar();
        if (actionBar != null){
            // Enable button
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Set drawable as action bar item
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_baseline_arrow_back_24px);
            // Set up arrow color
            upArrow.setColorFilter(getResources().getColor(R.color.colorTitle), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

        }


        btVoltar = view.findViewById(R.id.btVoltar);
        btVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous back-stack entry of this fragment manager.
                getFragmentManager().popBackStack();
            }
        });

        ImageView iv_avatar = view.findViewById(R.id.iv_avatar);
        // The avatar's layout height serves as the thumbnail size, so the bitmap is requested at
        // the size the view is laid out with.
        int photoSize = iv_avatar.getLayoutParams().height;
        Bitmap bitmap = ContactUtils.getContactPhotoThumbnail(getContext(), m_contact, photoSize);
        iv_avatar.setImageBitmap(bitmap);

        TextView tv_name = view.findViewById(R.id.tv_name);
        tv_name.setText(m_contact.name);

        txtLabel1 = view.findViewById(R.id.phoneType1);
        txtNumber1 = view.findViewById(R.id.phoneNumber1);
        txtLabel2 = view.findViewById(R.id.phoneType2);
        txtNumber2 = view.findViewById(R.id.phoneNumber2);
        txtLabel3 = view.findViewById(R.id.phoneType3);
        txtNumber3 = view.findViewById(R.id.phoneNumber3);
        txtLabel4 = view.findViewById(R.id.phoneType4);
        txtNumber4 = view.findViewById(R.id.phoneNumber4);
        txtLabel5 = view.findViewById(R.id.phoneType5);
        txtNumber5 = view.findViewById(R.id.phoneNumber5);
        txtLabel6 = view.findViewById(R.id.phoneType6);
        txtNumber6 = view.findViewById(R.id.phoneNumber6);

// --------------- Ligação direta por atendimento com VoIP ------------
        txtNumber1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every number row dials its own current text as a voice call, with video set to
                // false.
                call(txtNumber1.getText().toString(),false);
            }
        });

        txtNumber2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(txtNumber2.getText().toString(),false);
            }
        });

        txtNumber3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(txtNumber3.getText().toString(),false);
            }
        });

        txtNumber4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(txtNumber4.getText().toString(),false);
            }
        });

        txtNumber5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(txtNumber5.getText().toString(),false);
            }
        });

        txtNumber6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(txtNumber6.getText().toString(),false);
            }
        });

        // Runs only after all twelve views are bound, because loadPhoneNumbers writes into them.
        loadPhoneNumbers();

        updateView();


    }

    private void updateView() {

    }

    /**
     * Queries the Phone data rows whose CONTACT_ID matches this contact, with all columns and the
     * provider's default order. Each row's number and a type label go into the next pair of views.
     * Example: a contact with a mobile number and then a work number gets "Celular" in row 1 and
     * "Trabalho" in row 2, and rows 3 to 6 are left untouched.
     */
    private void loadPhoneNumbers() {
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(m_contact.id)},
                null);

        // i counts the rows read and picks the view pair. It keeps rising past 5, where the switch
        // matches no case, so a seventh or later number is read but not shown.
        int i = 0;
        while (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

            String phoneTypeString = "";

            // Only home, mobile and work get their own label; every other type, including custom
            // types, takes the default label.
            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    phoneTypeString = "Casa";
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    phoneTypeString = "Celular";
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    phoneTypeString = "Trabalho";
                    break;
                default:
                    phoneTypeString = "Outros";
                    break;
            }

            switch (i){
                case 0:
                    txtNumber1.setText(phoneNumber);
                    txtLabel1.setText(phoneTypeString);
                    break;
                case 1:
                    txtNumber2.setText(phoneNumber);
                    txtLabel2.setText(phoneTypeString);
                    break;
                case 2:
                    txtNumber3.setText(phoneNumber);
                    txtLabel3.setText(phoneTypeString);
                    break;
                case 3:
                    txtNumber4.setText(phoneNumber);
                    txtLabel4.setText(phoneTypeString);
                    break;
                case 4:
                    txtNumber5.setText(phoneNumber);
                    txtLabel5.setText(phoneTypeString);
                    break;
                case 5:
                    txtNumber6.setText(phoneNumber);
                    txtLabel6.setText(phoneTypeString);
                    break;


            }
            i++;

        }
        cursor.close();
    }

    /**
     * Removes spaces, parentheses and plus signs in that order, and keeps every other character,
     * such as dashes. Example: "+55 (11) 9999" becomes "55119999" before it goes into the call
     * request.
     */
    private void call(String number, boolean video) {
        number = number.replace(" ","").replace("(","").replace(")","").replace("+","");
        CallRequestData callRequestData = new CallRequestData(number, video);
        PortSipEngine.request(getContext(), callRequestData);
    }
    /**
     * Puts the contact in the arguments Bundle, which the framework keeps when it re-creates the
     * fragment, so onCreate can restore the contact.
     */
    public static ContactFragment createFragment(Contact contact) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);

        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
