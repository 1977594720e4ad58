// Stand-in for Amazon Appstore's DRM (not served). It is a licence check and stays in force: the app
// is unlicensed, so onCreate logs the refusal and finishes the activity. Only a test's own call to
// setLicensed marks it licensed.
package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

public final class Kiwi
{
	private static boolean licensed = false;

	private Kiwi()
	{
	}

	/** For tests only: nothing else marks the app licensed. */
	public static void setLicensed(boolean value)
	{
		licensed = value;
	}

	public static void onCreate(Activity activity, boolean checkLicense)
	{
		if (checkLicense && !licensed)
		{
			Log.w("Kiwi", "Licence refused: " + activity.getClass().getName());
			activity.finish();
		}
	}

	public static Dialog onCreateDialog(Activity activity, int id)
	{
		return null;
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}
}
