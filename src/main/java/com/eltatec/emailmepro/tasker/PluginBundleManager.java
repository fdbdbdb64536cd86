package com.eltatec.emailmepro.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public final class PluginBundleManager {
	public static final String BUNDLE_EXTRA_STRING_MESSAGE = "com.eltatec.emailmepro.extra.MESSAGE";
	public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "com.eltatec.emailmepro.extra.INT_VERSION_CODE";

	/**
	 * @param bundle bundle
	 * @return true if the Bundle is not null and the message is not 
	 * empty
	 */
	public static boolean isBundleValid(final Bundle bundle) {
		return null != bundle
	        	&&  bundle.containsKey(BUNDLE_EXTRA_STRING_MESSAGE)
				&& !TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE));
	}

	public static Bundle generateBundle(final Context context, final String msg) {
		final Bundle result = new Bundle();
		
		result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode(context));
		result.putString(BUNDLE_EXTRA_STRING_MESSAGE, msg);
		
		// Let Tasker replace variables inside the message
		result.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", BUNDLE_EXTRA_STRING_MESSAGE);
		return result;
	}

	// This class is never instantiated
	private PluginBundleManager() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}
}
