/*
 * Wraps one Graph API request in a Thread whose run builds it on the context's session, blocks on
 * executeAndWait, and, for the login request only, dispatches the outcome tagged with the
 * callback.
 */
package com.elsarix.extension.facebookapi;

import android.os.Bundle;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

/**
 * Runs one Graph API request on the context's session, off the main thread. The login's request
 * reports the user's JSON in SESSION_OPENED, or the error in SESSION_OPEN_ERROR.
 */
public class FacebookAPIRequestThread extends Thread
{
	private final FacebookAPIContext _context;
	private final String _graphPath;
	private final Bundle _params;
	private final String _httpMethod;
	private final String _callback;
	private final boolean _isLoginRequest;


	public FacebookAPIRequestThread( FacebookAPIContext context, String graphPath, Bundle params, String httpMethod, String callback, boolean isLoginRequest )
	{
		_context = context;
		_graphPath = graphPath;
		_params = params;
		_httpMethod = httpMethod;
		_callback = callback;
		_isLoginRequest = isLoginRequest;
	}


	@Override
	public void run()
	{
		// _httpMethod must match an HttpMethod name exactly, such as GET, or valueOf throws on
		// this thread; getSession may build the session here if none exists yet.
		Request request = new Request( _context.getSession(), _graphPath, _params, HttpMethod.valueOf( _httpMethod ) );
		Response response = request.executeAndWait();
		// Non-login requests send no event at all; their response is dropped.
		if (!_isLoginRequest)
			return;
		if (response.getError() != null)
			_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_ERROR, null, response.getError().getErrorMessage(), _callback );
		else
			_context.dispatchEvent( FacebookAPIEvent.SESSION_OPENED, response.getGraphObject().getInnerJSONObject().toString(), null, _callback );
	}
}
