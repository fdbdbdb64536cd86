package com.eltatec.emailmepro.tasker;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber
{
	/**
	 * Method to scrub a bundle nested in an Intent. This scrubs the Bundle by
	 * getting the bundle's extras and then calling
	 * {@link #scrub(android.os.Bundle)}.
	 * 
	 * @param intent The intent to scrub. Can be null.
	 * @return {@code true} if the bundle was cleared.
	 *         {@code false} if the bundle was not cleared or {@code intent} was null.
	 */
	public static boolean scrub(final Intent intent)
	{
		if (null != intent)
		{
			return scrub(intent.getExtras());
		}

		return false;
	}

	/**
	 * Scrubs a bundle.
	 * 
	 * @param bundle The bundle to scrub.
	 * @return {@code true} if the bundle was cleared.
	 *         {@code false} if the bundle was not cleared or {@code bundle} was null.
	 */
	public static boolean scrub(final Bundle bundle)
	{
		boolean isScrubbed = false;

		if (null != bundle)
		{
			try
			{
				bundle.containsKey(null);
			}
			catch (final Exception e)
			{
				bundle.clear();
				isScrubbed = true;
			}
		}

		return isScrubbed;
	}
}
