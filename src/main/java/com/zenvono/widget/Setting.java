/*
 * Wraps a labeled edit field bound to one key of SettingsManager, with the input kind (text,
 * number or password) chosen in XML. load and save move the field to and from SettingsManager,
 * converting numbers between Integer and String. saveValue and loadValue copy the field to and
 * from a caller's String map under the same key, and getValue and setValue work on the field
 * alone.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvono.R;
import com.zenvono.manager.settings.SettingsManager;

import java.util.Map;

public class Setting extends FrameLayout {

    private enum ValueType {
        Text,
        Number,
        Password
    }

    TextView tvName;
    EditText etValue;
    View vDivider;
    String m_key;
    ValueType m_valueType;

    public Setting(Context context) {
        super(context);
        init(context, null);
    }

    public Setting(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Setting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Setting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.widget_setting, this);

        tvName = findViewById(R.id.tv_name);
        etValue = findViewById(R.id.et_value);
        vDivider = findViewById(R.id.v_divider);

        // These are the defaults when there are no attributes: an empty key and plain text input.
        m_key = "";
        m_valueType = ValueType.Text;

        if (attrs != null) {

            TypedArray ta = context.obtainStyledAttributes(
                    attrs, R.styleable.Setting, 0, 0);

            // getString returns null when the key attribute is absent, which replaces the empty
            // default key.
            m_key = ta.getString(R.styleable.Setting_key);

            int resId = ta.getResourceId(R.styleable.Setting_name, 0);
            if (resId != 0) tvName.setText(resId);

            resId = ta.getResourceId(R.styleable.Setting_hint, 0);
            if (resId != 0) etValue.setHint(resId);

            // The type is compared with the integer resources setting_type_number and
            // setting_type_password; a value matching neither means Text.
            int intVal = ta.getInteger(R.styleable.Setting_type, 0);
            Resources res = getResources();
            if (intVal == res.getInteger(R.integer.setting_type_number))
                m_valueType = ValueType.Number;
            else if (intVal == res.getInteger(R.integer.setting_type_password))
                m_valueType = ValueType.Password;
            else m_valueType = ValueType.Text;

            int inType = InputType.TYPE_CLASS_TEXT;
            switch (m_valueType) {
                case Text: break;
                case Number: inType = InputType.TYPE_CLASS_NUMBER; break;
                // Password adds the password variation to the text class; the two occupy separate
                // bit fields, so adding equals a bitwise OR here.
                case Password: inType += InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
            }
            etValue.setInputType(inType);

            boolean showDivider = ta.getBoolean(R.styleable.Setting_showDivider, true);
            vDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            ta.recycle();
        }
    }

    public void load(Context context) {
        SettingsManager sm = SettingsManager.getInstance(context);
        String value = "";
        switch (m_valueType)  {
            // Text and Password values are read as String and Number as Integer; these casts
            // expect that matching type under the key.
            case Text: value = (String)sm.get(m_key); break;
            case Password: value = (String)sm.get(m_key); break;
            case Number:
                Integer intVal = (Integer)sm.get(m_key);
                // A missing number leaves the field empty; e.g. no stored value gives "", while a
                // stored 42 gives "42".
                if (intVal != null) value = String.valueOf(intVal);
                break;
        }
        etValue.setText(value);
    }

    public void save() {
        SettingsManager sm = SettingsManager.getInstance(getContext());
        String value = etValue.getText().toString();
        // An empty field removes the key instead of storing an empty string.
        if (TextUtils.isEmpty(value)) sm.remove(m_key);
        else {
            switch (m_valueType)  {
                case Text: sm.set(m_key, value); break;
                // Input outside the int range or not a number deletes the key, as an empty field does.
                case Number:
                    try { sm.set(m_key, Integer.valueOf(Integer.parseInt(value))); }
                    catch (NumberFormatException ex) { sm.remove(m_key); }
                    break;
                case Password: sm.set(m_key, value); break;
            }
        }
    }

    public void remove() {
        SettingsManager.getInstance(getContext()).remove(m_key);
        etValue.setText("");
    }

    /**
     * Copies the raw field text under m_key without touching SettingsManager, so number fields
     * stay strings here.
     */
    public void saveValue(Map<String, String> outValues) {
        outValues.put(m_key, etValue.getText().toString());
    }

    public void loadValue(Map<String, String> values) {
        etValue.setText(values.get(m_key));
    }

    public String getValue() {
        return etValue.getText().toString();
    }

    public void setValue(String value) {
        etValue.setText(value);
    }
}
