/*
 * Entry point AIR loads for the device motion extension: createContext builds a
 * DeviceMotionContext whatever the context type and keeps it in the static context, which dispose
 * sets back to null.
 */
package com.elsarix.extension.devicemotion;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension AIR loads. context is the one context createContext made, which the algorithms
 * dispatch their events on.
 */
public class DeviceMotionExtension implements FREExtension
{
	public static String ID = "com.elsarix.extension.devicemotion";

	public static FREContext context;

	public void initialize()
	{
	}

	public FREContext createContext( String contextType )
	{
		context = new DeviceMotionContext();
		return context;
	}

	public void dispose()
	{
		context = null;
	}
}
