/*
 * Entry point AIR loads for the Facebook extension: createContext makes a FacebookAPIContext
 * whatever the context type and keeps it in the static field until dispose nulls it.
 */
package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension AIR loads. context is the one context createContext made, which the activities
 * dispatch their events on.
 */
public class FacebookAPIExtension implements FREExtension
{
	public static String ID = "com.elsarix.extension.facebookapi";

	public static FREContext context;

	public void initialize()
	{
	}

	public FREContext createContext( String contextType )
	{
		context = new FacebookAPIContext();
		return context;
	}

	public void dispose()
	{
		context = null;
	}
}
