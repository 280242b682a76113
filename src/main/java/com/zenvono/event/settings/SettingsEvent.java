/*
 * Pairs a setting name with an untyped value that getValue casts to whatever type the caller
 * assigns it to.
 */
package com.zenvono.event.settings;

public class SettingsEvent {
	private String m_name;
	private Object m_value;

    public SettingsEvent(String name, Object value) {
    	m_name = name;
    	m_value = value;
    }
    
    public String getName() {
    	return m_name;
    }
    
    public <T> T getValue() throws ClassCastException {
    	return (T)m_value;
    }
}
