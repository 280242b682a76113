/*
 * Shows a single call-history entry: the contact's avatar, name, call date and duration, plus
 * call, video-call and favorite actions. createFragment packs the Contact and Call into the
 * argument bundle, and onCreate reads them back. initView then fills the views and wires the
 * buttons, and updateView syncs button states with the contact. The favorite toggle and updateView
 * both mutate and read the same m_contact.
 */
package com.zenvono.fragment.history;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zenvono.R;
import com.zenvono.model.Call;
import com.zenvono.model.Contact;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.utils.ContactUtils;
import com.zenvono.widget.ContactActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactHistoryFragment extends HistoryFragment {
    private static final String ARG_CONTACT = "contact";
    private static final String ARG_CALL = "call";
    public static final String FRAGMENT_TAG = "Contact";

    /**
     * Neither field is null-checked in initView, so createFragment must be given a non-null
     * Contact and Call.
     */
    private Contact            m_contact                =null;           //entry, which we show
    private Call               m_call                   =null;
    private ContactActionButton wActionCall;
    private ContactActionButton wActionFavorites;
    private ContactActionButton wActionVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here rather than in the view callbacks, so both fields are set before
        // HistoryFragment.onCreateView runs initView.
        if (getArguments() != null) {
            m_contact           = getArguments().getParcelable(ARG_CONTACT);
            m_call              = getArguments().getParcelable(ARG_CALL);
        }

    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        View view=inflater.inflate(R.layout.fragment_history_contact, container, false);

        // The plain call button and the call action widget both start a voice-only call through
        // call(false).
        view.findViewById(R.id.btCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(false);
            }
        });

        return view;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The base class installs the layout's title bar as the support action bar, so it must run
        // first; otherwise the up-arrow setup below would target the previous action bar.
        super.initView(view, savedInstanceState);

        ActionBar supportActionBar=this.getTabFragment().getMainActivity().getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // The back arrow is tinted with the title colour via SRC_ATOP, which keeps the icon's
            // shape but replaces its colour.
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_baseline_arrow_back_24px);
            upArrow.setColorFilter(getResources().getColor(R.color.colorTitle), PorterDuff.Mode.SRC_ATOP);
            supportActionBar.setHomeAsUpIndicator(upArrow);
        }

        ImageView iv=view.findViewById(R.id.iv_avatar);
        // The thumbnail is requested at the pixel height the layout declares for the avatar view.
        int size=iv.getLayoutParams().height;
        iv.setImageBitmap(ContactUtils.getContactPhotoThumbnail(getContext(),m_contact,size));

        ((TextView)view.findViewById(R.id.tv_name)).setText(m_contact.name);

        wActionCall=view.findViewById(R.id.w_action_call);
        wActionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(false);
            }
        });

        wActionFavorites=view.findViewById(R.id.w_action_favorites);
        wActionFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped value is written to the contact's data row and shown through
                // updateView.
                m_contact.favorites=!m_contact.favorites;
                // The contact data is updated before updateView, so the checked state shown
                // matches the stored value.
                getTabFragment().updateContactData(m_contact);
                updateView();
            }
        });

        wActionVideo=view.findViewById(R.id.w_action_video);
        wActionVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(true);
            }
        });

        // Formats as day-month-year with a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        ((TextView)view.findViewById(R.id.tv_date)).setText(sdf.format(new Date(m_call.time)));

        TextView tv=view.findViewById(R.id.tv_duration);
        // Duration is divided by 1000 before the split, so it is treated as milliseconds. For
        // example, 3,725,000 becomes 3725 s, which is 1 h, then 125 s left, 2 min, then 5 s, shown
        // as "1:02:05".
        long duration   =m_call.duration/1000;
        long hours      =duration/3600;
        duration        =duration%3600;
        long minutes    =duration/60;
        long seconds    =duration%60;
        tv.setText(String.format("%d:%02d:%02d", hours,minutes,seconds));

        updateView();
    }

    private void updateView(){
        // Call and video stay disabled when the contact has no user name, since call() dials by
        // userName.
        boolean bEnabled = !TextUtils.isEmpty(m_contact.userName);

        wActionCall.setEnabled(bEnabled);
        wActionVideo.setEnabled(bEnabled);

        // A contact with id 0 only gets the favorite widget disabled and its checked state is
        // never set.
        if(m_contact.id!=0) {
            wActionFavorites.setChecked(m_contact.favorites);
        }else{
            wActionFavorites.setEnabled(false);
        }
    }

    private void call(final boolean bWithVideo){
        // The request carries only the user name and the video flag; PortSipEngine.request
        // receives it with the current context.
        CallRequestData call=new CallRequestData(m_contact.userName,bWithVideo);
        PortSipEngine.request(getContext(),call);
    }

    public static ContactHistoryFragment createFragment(final Contact contact, final Call call){
        // Values travel in the argument bundle, which the framework restores when it recreates the
        // fragment, instead of through constructor fields.
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT,contact);
        args.putParcelable(ARG_CALL,call);

        ContactHistoryFragment fragment = new ContactHistoryFragment();
        fragment.setArguments(args);
        return(fragment);
    }
}
