/*
 * Android logging shared by the functions: log writes at debug level, and handleException writes
 * at error level with the stack trace.
 */
package com.elsarix.extension.devicemotion.util;

import android.util.Log;

import com.adobe.fre.FREContext;

public class FREUtils
{
	public static void log( String tag, String message )
	{
		Log.d( tag, message );
	}

	public static void handleException( FREContext context, Exception e )
	{
		Log.e( "FREUtils", "Exception: " + e, e );
	}
}
