/*
 * An EditTextPreference with just the three standard constructors, each passing its arguments
 * unchanged to the superclass, so it adds no behaviour of its own.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class PasswordEditTextPreference extends EditTextPreference {

	public PasswordEditTextPreference(Context context) {
        super(context);
    }

    public PasswordEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordEditTextPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
}
