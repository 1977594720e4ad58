/*
 * Stores args[0], unchecked, as the context's preferred dialog type; errors are only logged and
 * the call always returns null.
 */
package com.elsarix.extension.facebookapi;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FacebookAPISetPreferredDialogTypeFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			((FacebookAPIContext) context).setPreferredDialogType( args[0].getAsString() );
		}
		catch (Exception e)
		{
			Log.e( FacebookAPIExtension.ID, "FacebookAPISetPreferredDialogTypeFunction", e );
		}
		return null;
	}
}
