/*
 * Callback taking one boolean, fired by SettingCheckBox when its switch changes.
 */
package com.zenvono.widget;

public interface OnSpinnerSelected {
    void onSelect(boolean ckStatus);
}
