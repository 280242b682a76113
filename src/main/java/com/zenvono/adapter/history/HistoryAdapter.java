/*
 * RecyclerView adapter for call history, backed by a list of Call that setCalls replaces,
 * refreshing the whole list each time. Rows are inflated from item_history and bound by handing
 * the call at that position to a HistoryViewHolder, which reaches back to m_fragment for click
 * handling.
 */
package com.zenvono.adapter.history;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.R;
import com.zenvono.fragment.history.HistoryPageFragment;
import com.zenvono.model.Call;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

    HistoryPageFragment m_fragment;
    private List<Call> m_calls = null;

    public HistoryAdapter(HistoryPageFragment fragment,
                    Cursor cursor) {

        m_fragment = fragment;

    }

    @Override
    public int getItemCount() {
        // The list stays empty until setCalls supplies a non-null list.
        return  m_calls != null ? m_calls.size() :  0;
    }

    @Override
    public long getItemId(int position) {
        // Each call's m_id serves as its item id.
        return m_calls != null ? m_calls.get( position ).m_id : 0L;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // Safe while m_calls is null, because RecyclerView binds only positions below
        // getItemCount, which is then zero.
        Call call = m_calls.get( position );
        holder.setContent( m_fragment.getContext(), call );
    }

    public void setCalls(List<Call> calls) {
        // The list is kept as given, so later edits to it reach the view only through another
        // setCalls or notify call.
        m_calls = calls;
        this.notifyDataSetChanged();
    }

}
