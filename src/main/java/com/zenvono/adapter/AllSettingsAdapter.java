/*
 * Lists settings entries in an ArrayAdapter whose rows come from resource arrays, not from items
 * added to the adapter. The constructor loads a names string array and a typed image array.
 * getView reuses a recycled row or inflates a new one, then initView writes the name for that
 * position.
 */
package com.zenvono.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvono.R;

public class AllSettingsAdapter extends ArrayAdapter {

    private Context m_context;
    private String[] m_names;
    private TypedArray m_images;

    public AllSettingsAdapter(Context context){
        super(context, R.layout.item_settings);

        this.m_context = context;
        this.m_images = m_context.getResources().obtainTypedArray(R.array.array_settings_image);
        this.m_names = m_context.getResources().getStringArray(R.array.array_settings_name);
    }

    @Override
    public int getCount() {
        // The count comes from the names array because the adapter's own list starts empty and
        // nothing is added to it, so the inherited count would be zero.
        return m_names.length;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.item_settings , null);
        }
        initView(convertView, position);
        return convertView;
    }

    /**
     * Protected so a subclass can fill more of the row; position must lie between 0 and
     * m_names.length - 1.
     */
    protected void initView(View view, int position) {
        TextView tvName = view.findViewById( R.id.tv_name );
        tvName.setText(m_names[position]);
    }

}
