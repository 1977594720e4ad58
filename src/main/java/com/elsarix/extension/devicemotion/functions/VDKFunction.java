/*
 * Answers the developer-key call with false after logging the refusal and clearing the context's
 * initialised flag; if args[0] is missing or not a string, reading it throws first, so the flag is
 * left untouched and the call returns null.
 */
package com.elsarix.extension.devicemotion.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.devicemotion.DeviceMotionContext;
import com.elsarix.extension.devicemotion.DeviceMotionExtension;
import com.elsarix.extension.devicemotion.util.FREUtils;

public class VDKFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			// The developer-key check. This build holds no way to check a key, so every key is
			// refused and the context stays uninitialised.
			args[0].getAsString();
			FREUtils.log( DeviceMotionExtension.ID, "Developer key refused" );
			((DeviceMotionContext) context).initialised = false;
			return FREObject.newObject( false );
		}
		catch (Exception e)
		{
			FREUtils.handleException( context, e );
		}
		return null;
	}
}
