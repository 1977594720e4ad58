/*
 * Returns DeviceMotionContext.IMPLEMENTATION to ActionScript as an FREObject; if building it
 * throws, the exception is logged through FREUtils and the call returns null.
 */
package com.elsarix.extension.devicemotion.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.devicemotion.DeviceMotionContext;
import com.elsarix.extension.devicemotion.util.FREUtils;

public class DeviceMotionImplementationFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			return FREObject.newObject( DeviceMotionContext.IMPLEMENTATION );
		}
		catch (Exception e)
		{
			FREUtils.handleException( context, e );
		}
		return null;
	}
}
