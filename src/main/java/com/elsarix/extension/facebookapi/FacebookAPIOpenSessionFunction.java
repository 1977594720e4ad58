/*
 * Copies the ActionScript permission array into a String[] and starts FacebookAPILoginActivity
 * with it, the readOnly flag and the reauthorise hook's value as extras keyed by its extrasId; the
 * outcome comes back later as events, and the call itself always returns null.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * openSession(permissions, readOnly): starts the login activity, which reports the outcome.
 */
public class FacebookAPIOpenSessionFunction implements FREFunction
{
	/**
	 * False opens a new session; FacebookAPIRequestPermissionsFunction overrides it with true, the
	 * only difference between the two functions.
	 */
	protected boolean reauthorise()
	{
		return false;
	}


	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			FREArray permissions = (FREArray) args[0];
			String[] list = new String[(int) permissions.getLength()];
			for (int i = 0; i < list.length; i++)
				list[i] = permissions.getObjectAt( i ).getAsString();

			String extrasId = FacebookAPILoginActivity.extrasId;
			Intent intent = new Intent( context.getActivity(), FacebookAPILoginActivity.class );
			intent.putExtra( extrasId + ".permissions", list );
			intent.putExtra( extrasId + ".readOnly", args[1].getAsBool() );
			intent.putExtra( extrasId + ".reauthorise", reauthorise() );
			context.getActivity().startActivity( intent );
		}
		catch (Exception e)
		{
			Log.e( FacebookAPIExtension.ID, getClass().getSimpleName(), e );
		}
		return null;
	}
}
