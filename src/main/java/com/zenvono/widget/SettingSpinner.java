/*
 * Binds one stored setting to a drop-down picker whose label, key, value list and divider come
 * from the Setting attributes when the view is inflated. The setting is kept as the display text
 * of the chosen entry: load() searches the adapter items for that text, and save() writes the
 * current item's text back through SettingsManager under the same key. The adapter is built only
 * when attributes are given. The map and text accessors work through etValue and return empty or
 * do nothing while it is null.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvono.R;
import com.zenvono.manager.settings.SettingsManager;

import java.util.Map;

public class SettingSpinner extends FrameLayout {
    /**
     * Key used with SettingsManager and with the maps. It is empty without attributes, and becomes
     * whatever getString returns, null included, when the key attribute is absent.
     */
    String      m_key;

    TextView    tvName;
    Spinner     comboValues;

    Switch      cbValue;
    EditText    etValue;
    View        vDivider;

    public SettingSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public SettingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SettingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Inflation must come before the findViewById calls, since the child views exist only once
        // the layout is attached to this frame.
        inflate(getContext(), R.layout.widget_setting_combobox, this);

        tvName			= findViewById(R.id.tv_name);
        comboValues		= findViewById(R.id.comboValues);
        vDivider        = findViewById(R.id.v_divider);

        m_key = "";

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.Setting, 0,0);

            m_key             = a.getString(R.styleable.Setting_key);

            int nResID        = a.getResourceId(R.styleable.Setting_name, 0);

            if (nResID != 0)
                tvName.setText(nResID);

            int nType         = a.getInteger(R.styleable.Setting_type, 0);

            ArrayAdapter<CharSequence> adapter = null;

            Resources resources = getResources();
            // The type attribute, defaulting to 0, picks the entry list by matching integer
            // resources: one value selects the SRTP list, another the transport list.
            if (nType == resources.getInteger(R.integer.setting_type_srtp))
            {
                adapter = ArrayAdapter.createFromResource(getContext(), R.array.srtp_types, android.R.layout.simple_spinner_item);
            }
            else if (nType == resources.getInteger(R.integer.setting_type_transport))
            {
                adapter = ArrayAdapter.createFromResource(getContext(), R.array.transport_types, android.R.layout.simple_spinner_item);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            comboValues.setAdapter(adapter);

            boolean fShowDivider    = a.getBoolean(R.styleable.Setting_showDivider, true);
            // The divider shows by default; showDivider=false hides it with GONE, so it takes up
            // no space.
            vDivider.setVisibility(fShowDivider ? View.VISIBLE : View.GONE);

            a.recycle();
        }
    }

    public void load(Context context) {
        // A null result means the setting is absent and leaves the current selection untouched.
        String value = (String) SettingsManager.getInstance(context).get(m_key);

        if (value == null) {
            return;
        }

        ArrayAdapter<CharSequence> spinnerAdapter = (ArrayAdapter<CharSequence>) comboValues.getAdapter();
        // Exact text match against each item. A stored text equal to item 2 selects position 2,
        // while a text matching no item changes nothing.
        for (int i = 0; i < spinnerAdapter.getCount(); ++i) {
            if (spinnerAdapter.getItem(i).toString().compareTo(value) == 0) {
                comboValues.setSelection(i);

                return;
            }
        }
    }
    public void save() {
        // Stores the selected entry's text, the same form load() matches against.
        SettingsManager.getInstance(getContext()).set(m_key, comboValues.getSelectedItem().toString());
    }

    public void remove() {
        // Only the stored value and the text field are cleared; the spinner selection stays as it
        // is.
        SettingsManager.getInstance(getContext()).remove(m_key);

        if (etValue != null)
            etValue.setText("");
    }

    public void saveValue(Map<String, String> map){
        if (etValue != null) {
            map.put(m_key, etValue.getText().toString());
        }

    }
    public void loadValue(Map<String, String> map){
        try {
            if (etValue == null) {
                return;
            }
            // A null key and a key missing from the map both clear the field, so no earlier text
            // is left showing. Any exception is swallowed.
            if (m_key == null) {
                etValue.setText("");
            }
            else if(map.get(m_key) == null) {
                etValue.setText("");
            }
            else {
                etValue.setText(map.get(m_key));
            }
        }
        catch (Exception ex)
        {
        }
    }

    public String getValue()
    {
        if (etValue == null)
            return "";
        else
            return etValue.getText().toString();
    }

    public void setValue(String value)
    {
        if (etValue != null)
            etValue.setText(value);
    }
}
