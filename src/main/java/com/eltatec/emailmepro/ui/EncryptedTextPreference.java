/*
 * Keeps the preference text encrypted in storage and plain for callers: setText runs the value
 * through SimpleCrypto.encrypt before EditTextPreference persists it, and getText decrypts what
 * the base class holds.
 */
package com.eltatec.emailmepro.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.eltatec.emailmepro.common.SimpleCrypto;

public class EncryptedTextPreference extends EditTextPreference {

	public EncryptedTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EncryptedTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EncryptedTextPreference(Context context) {
		super(context);
	}

	@Override
	public String getText() {

		//decrypt
		return SimpleCrypto.decrypt(super.getText());

	}

	@Override
	public void setText(String text) {

		//encrypt		
		super.setText(SimpleCrypto.encrypt(text));

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		// The persisted value is already encrypted, so it is kept as it is
		if (restoreValue) {
			super.setText(getPersistedString(null));
		} else {
			// A default value comes in as plain text, so it goes through the encrypting setText
			// override rather than straight to the base class.
			setText((String) defaultValue);
		}

	}

}
