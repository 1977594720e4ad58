/*
 * Answers whether an algorithm supports an output format: args[0] is the name, args[1] the format
 * string that DeviceMotionOptions.formatFromString turns into an int, and the context gives the
 * Boolean. Missing or mistyped arguments throw, are logged, and yield null.
 */
package com.elsarix.extension.devicemotion.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.devicemotion.DeviceMotionContext;
import com.elsarix.extension.devicemotion.DeviceMotionOptions;
import com.elsarix.extension.devicemotion.util.FREUtils;

public class DeviceMotionIsAlgorithmSupportedFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			String algorithm = args[0].getAsString();
			int format = DeviceMotionOptions.formatFromString( args[1].getAsString() );
			return FREObject.newObject( ((DeviceMotionContext) context).isAlgorithmSupported( algorithm, format ) );
		}
		catch (Exception e)
		{
			FREUtils.handleException( context, e );
		}
		return null;
	}
}
