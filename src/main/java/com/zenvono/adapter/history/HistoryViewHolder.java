/*
 * Binds one call-history row. It shows the matching contact's name or else the raw user name, the
 * call's day/month and hour:minute, and an icon chosen by direction and by whether the duration is
 * positive. The bound Call is stored so the call button's listener, set once in the constructor,
 * passes the current row's call to the fragment.
 */
package com.zenvono.adapter.history;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.R;
import com.zenvono.model.Call;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryViewHolder extends RecyclerView.ViewHolder {

    private HistoryAdapter m_adapter;

    private Call m_call;
    private Contact m_contact;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tData;
    private TextView tHora;
    private Button   btCall;
    private TextView tvUserName;

    public HistoryViewHolder(View view, HistoryAdapter adapter) {
        super(view);
        this.m_adapter = adapter;

        ivAvatar = view.findViewById( R.id.iv_avatar );
        tvName = view.findViewById( R.id.tv_name );
        tData = view.findViewById( R.id.txtData );
        tHora = view.findViewById( R.id.txtHora );
        btCall = view.findViewById( R.id.btCall);

        btCall.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads m_call at click time, so a recycled holder calls the call it currently
                // shows.
                m_adapter.m_fragment.onMakeCallClick( m_call );
            }
        });

        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        } );
    }

    public void setContent(Context context, Call call) {
        m_call = call;

        // The lookup is by the call's user name; a null result means no stored contact, so the raw
        // user name is shown instead.
        m_contact = ContactUtils.getContact(context, m_call.userName);
        if(m_contact == null)
            tvName.setText( m_call.userName );
        else
            tvName.setText( m_contact.name );

        // m_call.time is used as epoch milliseconds; the round trip through Timestamp yields the
        // same instant.
        Timestamp stamp = new Timestamp(m_call.time);
        Date date = new Date(stamp.getTime());

        // Both patterns format in the device's default time zone; HH is the 24-hour clock, so 3:05
        // pm shows as 15:05.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

        tData.setText( sdf.format(date) );
        tHora.setText( sdf_time.format(date) );

        int size = ivAvatar.getLayoutParams().height;
        int offset = size / 2;
        // Four icons by two tests: outgoing or incoming, then the plain icon when duration is
        // above zero and the red variant when it is zero or negative.
        if(m_call.outgoing){
            if(m_call.duration > 0)
                ivAvatar.setImageResource( R.drawable.icon_call_out );
            else
                ivAvatar.setImageResource( R.drawable.icon_call_out_red );
        }
        else{
            if(m_call.duration > 0)
                ivAvatar.setImageResource( R.drawable.icon_call_in );
            else
                ivAvatar.setImageResource( R.drawable.icon_call_in_red );
        }
    }

}
