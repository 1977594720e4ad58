/*
 * Holds what the Facebook functions and activities share: the preferred dialog type, a lazily
 * built Session kept until closeSession, and dispatchEvent, which wraps data, error and callback
 * into a JSON level. getFunctions names the five functions ActionScript can call. init should run
 * before the first getSession, since the session is built from the SDK's settings at that moment.
 */
package com.elsarix.extension.facebookapi;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.facebook.Session;
import com.facebook.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * FRE context for the extension: the session the activities share, the preferred dialog type, and
 * the events they send back.
 */
public class FacebookAPIContext extends FREContext
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIContext.class.getSimpleName();

	/**
	 * Native until setPreferredDialogType changes it; no value is checked.
	 */
	private String _preferredDialogType = FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE;
	private Session _session = null;


	public void dispose()
	{
	}


	/**
	 * A new map on every call; the keys are the names ActionScript calls the functions by.
	 */
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put( "init",					new FacebookAPIInitFunction() );
		functionMap.put( "setPreferredDialogType",	new FacebookAPISetPreferredDialogTypeFunction() );
		functionMap.put( "openSession",				new FacebookAPIOpenSessionFunction() );
		functionMap.put( "requestPermissions",		new FacebookAPIRequestPermissionsFunction() );
		functionMap.put( "dialog",					new FacebookAPIDialogFunction() );

		return functionMap;
	}


	/**
	 * The SDK reads the app id from its settings too, where the dialogs look for it.
	 */
	public void init( String appId )
	{
		Settings.setApplicationId( appId );
	}


	/**
	 * Made when there is none, for the app id that init gave the SDK's settings, and kept until
	 * closeSession.
	 */
	public Session getSession()
	{
		if (_session == null)
			_session = new Session.Builder( getActivity() ).build();
		return _session;
	}


	public void closeSession( boolean clearToken )
	{
		if (_session == null)
			return;
		// closeAndClearTokenInformation also drops the cached access token, so the next login
		// starts over; close keeps it.
		if (clearToken)
			_session.closeAndClearTokenInformation();
		else
			_session.close();
		// The next getSession then builds a new Session.
		_session = null;
	}


	public String getPreferredDialogType()
	{
		return _preferredDialogType;
	}


	public void setPreferredDialogType( String type )
	{
		_preferredDialogType = type;
	}


	public boolean isStage3D()
	{
		return false;
	}


	public void dispatchEvent( String type, String data )
	{
		dispatchEvent( type, data, null, null );
	}


	/**
	 * The level is a JSON object holding those of data, error and callback that are not null.
	 */
	public void dispatchEvent( String type, String data, String error, String callback )
	{
		JSONObject level = new JSONObject();
		try
		{
			level.putOpt( "data", data );
			level.putOpt( "error", error );
			level.putOpt( "callback", callback );
		}
		catch (JSONException e)
		{
			Log.e( TAG, "dispatchEvent", e );
		}
		// Sent even if a field failed, with whatever was put; e.g. (SESSION_OPEN_ERROR, null,
		// "denied", "cb") gives a level holding only error and callback.
		dispatchStatusEventAsync( type, level.toString() );
	}
}
