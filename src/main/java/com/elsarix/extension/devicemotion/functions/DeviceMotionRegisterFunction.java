/*
 * Starts sensor updates from an ActionScript call whose arguments are, in order, the rate int, the
 * algorithm name, the format string and the auto-orient flag; the context's registerListener
 * result goes back as a Boolean, or null after a logged exception.
 */
package com.elsarix.extension.devicemotion.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.devicemotion.DeviceMotionContext;
import com.elsarix.extension.devicemotion.DeviceMotionOptions;
import com.elsarix.extension.devicemotion.util.FREUtils;

public class DeviceMotionRegisterFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			int rate = args[0].getAsInt();
			String algorithm = args[1].getAsString();
			int format = DeviceMotionOptions.formatFromString( args[2].getAsString() );
			boolean autoOrient = args[3].getAsBool();
			return FREObject.newObject( ((DeviceMotionContext) context).registerListener( rate, algorithm, format, autoOrient ) );
		}
		catch (Exception e)
		{
			FREUtils.handleException( context, e );
		}
		return null;
	}
}
