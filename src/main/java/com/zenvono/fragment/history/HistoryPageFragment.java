/*
 * Lists stored calls for one direction, which the subclass picks through isOutgoing. update reads
 * every call of that direction from CallDbHelper into the HistoryAdapter and switches between the
 * list and an empty-state text. Two local broadcast receivers, registered for the view's lifetime,
 * refresh the list. A contacts change only redraws rows, while a calls change first trims the
 * table with limitCount after an insert and then reloads. Row clicks from the adapter come back as
 * call requests to PortSipEngine or as a request to show contact details.
 */
package com.zenvono.fragment.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.AppDefines;
import com.zenvono.R;
import com.zenvono.adapter.history.HistoryAdapter;
import com.zenvono.db.CallDbHelper;
import com.zenvono.model.Call;
import com.zenvono.model.Contact;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.CallRequestData;

import java.util.List;

public abstract class HistoryPageFragment extends Fragment {
    private HistoryAdapter m_adapter;

    private RecyclerView    rvCalls;
    private TextView        tvEmpty;

    /**
     * Redraws the existing rows without re-querying, so contact changes appear in names and
     * avatars while the call list is unchanged.
     */
    private BroadcastReceiver m_contactsChangeReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver m_callsChangeReceiver =   new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes the broadcast always carries extras; getExtras returning null would fail
            // here.
            Bundle b=intent.getExtras();
            // change 0 means a call was inserted
            if(b.getInt("change")==CallDbHelper.CHANGE_CREATE) {
                limitCount();
            }
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no calls; update() fills it once the view exists.
        m_adapter = new HistoryAdapter(this,null);
    }

    @Override
    public void onDestroy() {
        m_adapter=null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_history, container, false);

        tvEmpty     =v.findViewById(R.id.tv_empty);

        //recycler view
        rvCalls=v.findViewById(R.id.rv_calls);
        RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(getContext());
        rvCalls.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL);
        rvCalls.addItemDecoration(dividerItemDecoration);

        // make RecyclerView are constant size. Changing the content of the adapter will not change the size of the RecyclerView.
        rvCalls.setHasFixedSize(true);

        //set adapter
        rvCalls.setAdapter(m_adapter);

        // Receivers are registered here and removed in onDestroyView, so they only fire while
        // rvCalls and tvEmpty exist for updateView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(m_contactsChangeReceiver,new IntentFilter("notification_contacts_changed"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(m_callsChangeReceiver,   new IntentFilter("notification_calls_changed"));

        // Initial load, which also sets the empty-state visibility before the view is shown.
        update();

        return v;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(m_contactsChangeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(m_callsChangeReceiver);

        super.onDestroyView();
    }

    public void onContactInfoClick(final Contact contact, final Call call){
        getPagesFragment().getTabFragment().showContact(contact,call);
    }

    public void onMakeCallClick(final Call call){
        // Uses the display name without "sip:", or the user name when that is empty, and drops
        // everything from "@" on. For example, empty display name and user name "sip:1001@host"
        // give "1001".
        String name=call.displayName.replace("sip:","").trim();
        if( name.compareTo("")==0)
            name=call.userName.replace("sip:","").trim();

        if(name.contains("@"))
            name=name.substring(0,name.indexOf("@"));

        CallRequestData callRequest=new CallRequestData(name,false);
        PortSipEngine.request(getContext(),callRequest);
    }

    public void onContactClick(final Contact contact){
        CallRequestData callRequest=new CallRequestData(contact.userName,false);
        PortSipEngine.request(getContext(),callRequest);
    }

    public void clear(){
        // Deletes only this page's direction; the list is refreshed only if a calls-changed
        // broadcast follows.
        new CallDbHelper().deleteAll(isOutgoing());
    }

    protected abstract boolean isOutgoing();

    // keeps only the newest 50 calls
    protected void limitCount(){
        CallDbHelper dbHelper=new CallDbHelper();
        // When the count exceeds AppDefines.MAX_CALL_HISTORY, the call at index MAX_CALL_HISTORY-1
        // of getAll supplies the cutoff time for deleteOlder. With a limit of 3 and 5 stored
        // calls, the third returned call's time is the cutoff.
        long iCount=dbHelper.getCount(isOutgoing());
        if(iCount>AppDefines.MAX_CALL_HISTORY){
            List<Call> calls=dbHelper.getAll(isOutgoing());
            Call call=calls.get(AppDefines.MAX_CALL_HISTORY-1);
            dbHelper.deleteOlder(isOutgoing(),call.time);
        }
    }

    protected void update(){
        CallDbHelper dbHelper=new CallDbHelper();
        List<Call> calls=dbHelper.getAll(isOutgoing());
        m_adapter.setCalls(calls);
        updateView();
    }

    void updateView(){
        // INVISIBLE rather than GONE keeps both views' space in the layout while swapping which
        // one shows.
        if(rvCalls.getAdapter().getItemCount() > 0){
            tvEmpty.setVisibility(View.INVISIBLE);
            rvCalls.setVisibility(View.VISIBLE);
        }else{
            tvEmpty.setText(R.string.history_empty);
            tvEmpty.setVisibility(View.VISIBLE);
            rvCalls.setVisibility(View.INVISIBLE);
        }
    }

    protected PagesHistoryFragment getPagesFragment(){
        // Requires the parent to be a PagesHistoryFragment, which onContactInfoClick relies on.
        return (PagesHistoryFragment)getParentFragment();
    }

}
