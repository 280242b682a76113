/*
 * Binds an on/off switch to one key of SettingsManager, storing "S" for on and "N" for off. init
 * inflates the layout and installs a no-op listener first, so the switch's change callback can
 * call mEnableListener without a null check until setCustomEventListener replaces it. load and
 * save go through SettingsManager. saveValue, loadValue, getValue and setValue use the same
 * letters in a caller's map or string.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvono.R;
import com.zenvono.manager.settings.SettingsManager;

import java.util.Map;

public class SettingCheckBox extends FrameLayout {

    private enum ValueType {
        Text,
        Number,
        Password
    }

    TextView tvName;
    EditText etValue;
    Switch cbValue;
    View vDivider;
    String m_key;
    ValueType m_valueType;
    /**
     * Receives each checked change of the switch, including changes made by load, loadValue and
     * setValue.
     */
    OnSpinnerSelected mEnableListener;

    public SettingCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Replaces the default no-op listener; the switch callback reads this field on each change, so
     * the swap takes effect at once.
     */
    public void setCustomEventListener(OnSpinnerSelected eventListener) {
        this.mEnableListener = eventListener;
    }

    public SettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SettingCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.widget_setting_checkbox, this);

        tvName = findViewById(R.id.tv_name);
        cbValue = findViewById(R.id.chkValue);
        vDivider = findViewById(R.id.v_divider);

        m_key = "";
        m_valueType = ValueType.Text;

        mEnableListener = new OnSpinnerSelected() {
            @Override
            public void onSelect(boolean ckStatus) {

            }
        };
        cbValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mEnableListener.onSelect(isChecked);
            }
        });

        if (attrs != null) {

            TypedArray ta = context.obtainStyledAttributes(
                    attrs, R.styleable.Setting, 0, 0);

            // The key comes from the same Setting styleable as the Setting widget; if the
            // attribute is absent, m_key becomes null.
            m_key = ta.getString(R.styleable.Setting_key);

            int resId = ta.getResourceId(R.styleable.Setting_name, 0);
            if (resId != 0) tvName.setText(resId);

            ta.getResourceId(R.styleable.Setting_hint, 0);

            boolean showDivider = ta.getBoolean(R.styleable.Setting_showDivider, true);
            vDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            ta.recycle();
        }
    }

    public void load(Context context) {
        SettingsManager sm = SettingsManager.getInstance(context);
        // The stored value is cast to String, so the key is expected to hold the text that save
        // writes.
        String value = (String) sm.get(m_key);
        // "S" means on, "N" means off; anything else defaults to on
        if (value == null) {
            cbValue.setChecked(true);
        } else {
            if (value.compareTo("S") == 0) {
                cbValue.setChecked(true);
            } else if (value.compareTo("N") == 0) {
                cbValue.setChecked(false);
            } else {
                cbValue.setChecked(true);
            }
        }
    }

    public void save() {
        SettingsManager sm = SettingsManager.getInstance(getContext());
        // A letter is always written, so save never removes the key, and a later load sees "S" or
        // "N".
        if (cbValue.isChecked()) {
            sm.set(m_key, "S");
        } else {
            sm.set(m_key, "N");
        }
    }

    public void remove() {
        SettingsManager.getInstance(getContext()).remove(m_key);
        // etValue is never assigned in this class, so the text branches here and below do nothing;
        // the switch carries the value.
        if (etValue != null) {
            etValue.setText("");
        }
    }

    public void saveValue(Map<String, String> outValues) {
        if (cbValue.isChecked()) {
            outValues.put(m_key, "S");
        } else {
            outValues.put(m_key, "N");
        }
    }

    /**
     * Reads the "S" or "N" that saveValue wrote; like load, anything but "N" turns the switch on.
     */
    public void loadValue(Map<String, String> values) {
        // Any exception in this block is swallowed, leaving the switch unchanged.
        try {
            if (etValue != null) {
                etValue.setText(values.get(m_key));
            }
            cbValue.setChecked(!"N".equals(values.get(m_key)));
        }
        catch(Exception ex){

        }
    }

    public String getValue() {
        if (etValue != null) {
            return etValue.getText().toString();
        }
        // Returns the same letters that save writes: "S" when on and "N" when off.
        return cbValue.isChecked() ? "S" : "N";
    }

    public void setValue(String value) {
        if (etValue != null) {
            etValue.setText(value);
        }
        // Mirrors loadValue: only exactly "N" turns the switch off, while null, "S" or any other
        // text turns it on.
        cbValue.setChecked(!"N".equals(value));
    }
}
