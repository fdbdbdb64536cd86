/*
 * Holds compile-time flags, all set to false, and reads the installed app's version code from the
 * package manager so that PluginBundleManager can stamp it into plug-in bundles.
 */
package com.eltatec.emailmepro.tasker;

import android.content.Context;

public final class Constants {
	public static final boolean IS_LOGGABLE = false;
	public static final boolean IS_PARAMETER_CHECKING_ENABLED = IS_LOGGABLE;
	public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = IS_LOGGABLE;

	public static int getVersionCode(Context appContext) {
		// Stays 1 when the package manager throws UnsupportedOperationException; any other
		// exception is rethrown wrapped in a RuntimeException.
		int versionCode = 1;
		try {
			versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (final UnsupportedOperationException e) {
			// Do nothing; fall back to the default version code.
		} catch (final Exception e) {
			// Wrap unexpected exception
			throw new RuntimeException(e);
		}

		return versionCode;
	}

	private Constants() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}
}
