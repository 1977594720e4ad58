/*
 * Runs a Facebook SDK login or permission request inside an activity and reports the outcome to
 * the extension context as events. Creation reads the permission list and the readOnly and
 * reauthorise flags from the intent extras. It then asks the context's session for missing read or
 * publish permissions, opens the session for read or publish, or finishes at once when the session
 * is already open. A shared SessionStatusCallback is attached in onStart and detached in onStop,
 * and activity results are forwarded to the session so the SDK can finish its flow. The status
 * callback, the back key and the immediate paths all lead to finishLogin, which picks an event and
 * closes the activity.
 */
package com.elsarix.extension.facebookapi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.amazon.android.Kiwi;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ttInject.adapt.activity.BaseAdaptActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//
// The activity used to handle the login callback
// handle permission callback for re-authorising the session
//
public class FacebookAPILoginActivity extends BaseAdaptActivity
{

	public static final String 							TAG						= FacebookAPIExtension.ID+"::"+FacebookAPILoginActivity.class.getSimpleName();
	/**
	 * Prefix for the intent extra keys, for example extrasId+".permissions" and
	 * extrasId+".readOnly".
	 */
	public static String 								extrasId				= "com.elsarix.extension.social.SocialFacebookLoginActivity";

	
	private class SessionStatusCallback implements Session.StatusCallback 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			Log.d(TAG, "Session status callback called...");
			// In reauthorise mode every callback ends the activity, and finishLogin sorts out
			// granted, error or cancelled. In login mode, states that are neither open nor failed
			// are ignored until a later callback.
			if (_reauthorise || session.isOpened() || exception != null) {
				finishLogin( exception );
			}
		}
		
    }
	

	////////////////////////////////////////////////////////////
	//	VARIABLES
	//
	
	private FacebookAPIContext 							_context				= null;

	private List<String>								_permissions			= null;
	/**
	 * Chooses between permission-request handling and login handling, both here and in
	 * finishLogin.
	 */
	private boolean										_reauthorise			= false;
	
	private Handler										_delayHandler;
	
	private Session.StatusCallback						_statusCallback			= null;

	

	

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The helper runs super.onCreate before Kiwi.onCreate is called.
		onCreateFacebookAPILoginActivity( savedInstanceState );

		Kiwi.onCreate(this, true);
	}
	

	private void onCreateFacebookAPILoginActivity(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    _context = (FacebookAPIContext)FacebookAPIExtension.context;

	    // Without an extension context nothing can receive events, so the activity closes without
	    // dispatching any.
	    if (_context == null) {
			finish();
			return;
	    }
	    
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
	   
    	Bundle extras = getIntent().getExtras();
		// The extras and the permissions array must be present, or Arrays.asList throws here.
		_permissions = new ArrayList<String>( Arrays.asList( extras.getStringArray( extrasId+".permissions" ) ) );
		// Missing boolean extras read as false, which means a publish open in login mode.
		boolean readOnly = extras.getBoolean( extrasId+".readOnly" );
		_reauthorise = extras.getBoolean( extrasId+".reauthorise" );
		
		Session session = _context.getSession();
	    
	    _statusCallback = new SessionStatusCallback();
	    // A new permission request is made only if some requested permission is missing. If every
	    // permission is already granted, control falls through to the open check.
	    if (_reauthorise && !session.getPermissions().containsAll(_permissions))
	    {
	    	Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(this, _permissions)
	    			.setCallback(_statusCallback);
	        try {
		        if (readOnly) {
		        	session.requestNewReadPermissions(permissionsRequest);
		        } else {
		        	session.requestNewPublishPermissions(permissionsRequest);
		        }
	        } catch (Exception e) {
	        	finishLogin(e);
	        }
	    }
	    else if (!session.isOpened()) 
	    {
	        Session.OpenRequest openRequest = new Session.OpenRequest(this)
	        		.setPermissions(_permissions)
	        		.setCallback(_statusCallback);
	        Log.d(TAG, "Session opened state is: "+ session.getState().toString() );
	        // Only a session in CREATED or CREATED_TOKEN_LOADED is opened directly. Any other
	        // state, such as CLOSED, is closed and the session is fetched again from the context.
	        if ((!session.getState().equals(SessionState.CREATED))
	        		&& (!session.getState().equals(SessionState.CREATED_TOKEN_LOADED))) 
	        {
	        	Log.d(TAG, "Session is not CREATED and not TOKEN LOADED, closing session...");
	        	_context.closeSession(true);
	        	session = _context.getSession();
	        }
	        
	        // When isStage3D is true, no open call is made here. The activity then waits for a
	        // callback, a result or the back key.
	        if (!_context.isStage3D())
	    	{
		        try {
			        if (readOnly) {
			        	Log.d(TAG, "Opening session for read");
			        	session.openForRead(openRequest);
			        } else {
			        	Log.d(TAG, "Opening session for publish");
			        	session.openForPublish(openRequest);
			        }
		        } catch (Exception e) {
		        	Log.d(TAG, "Caught exception, finishing login...");
		        	finishLogin(e);
		        }
	    	}
	    } 
	    else 
	    {
	    	//If session is open then the app must already have permissions (if it logged in with the relevant ones)
	    	finishLogin();
	    } 
	}

	
	@Override
	public void onStart() {
	    onStartFacebookAPILoginActivity();
	    
	    Kiwi.onStart(this);
	}
	
	
	private void onStartFacebookAPILoginActivity() 
	{
		super.onStart();
		if (_context != null) {
			// The callback is attached only while the activity is started, which pairs with the
			// removal in onStop.
			_context.getSession().addCallback(_statusCallback);
		}
	}
	
	
	@Override
	public void onStop() {
		onStopFacebookAPILoginActivity();
		
	    Kiwi.onStop(this);
	}
	
	
	private void onStopFacebookAPILoginActivity() 
	{
		super.onStop();
	    if (_context != null) {
	    	_context.getSession().removeCallback(_statusCallback);
	    }
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Kiwi sees each result first. Only when it returns false does the result reach super and
		// the session.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, data) == false)
		{
			onActivityResultFacebookAPILoginActivity( requestCode, resultCode, data );			
		}
	}
	
	
	private void onActivityResultFacebookAPILoginActivity(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (_context != null) {
			 _context.getSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Back key release is consumed and treated as a cancellation through onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        onBackPressed();
	        return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}
	
	
	@Override
	public void onBackPressed()
	{
		finishLogin( new FacebookOperationCanceledException() );
	}
	
	
	private void finishLogin(Exception exception) 
	{
		if (exception != null) 
			exception.printStackTrace();
		
		if (_context == null) {
			Log.d(TAG, "finishLogin : Extension context is null!");
			finish();
			return;
		}
		
		Session session = _context.getSession();
		// A null exception gives false here, because instanceof on null is false.
		Boolean wasCancelled = exception instanceof FacebookOperationCanceledException;
		if (_reauthorise) 
		{
			// Granted permissions take precedence over any exception. For example, if the session
			// ends up holding every requested permission, COMPLETED is dispatched even when an
			// error was passed in.
			if (session.getPermissions().containsAll(_permissions)) {
				_context.dispatchEvent(FacebookAPIEvent.REQUEST_PERMISSIONS_COMPLETED, "Permissions granted");
			} else if (exception != null && !wasCancelled) {
				_context.dispatchEvent(FacebookAPIEvent.REQUEST_PERMISSIONS_ERROR, null, exception.getMessage(), null);
			} else {
				_context.dispatchEvent(FacebookAPIEvent.REQUEST_PERMISSIONS_CANCELLED, null, "User cancelled", null);
			}
		} 
		else 
		{
			if (session.isOpened()) 
			{
				Log.d(TAG, "Session Opened!");
				// No open event is dispatched here. A GET for the user's id, email and names is
				// started with the context instead.
				FacebookAPIRequestThread requestThread = new FacebookAPIRequestThread(_context, "me?fields=id,email,first_name,last_name", null, "GET", null, true);
				requestThread.start();
			} 
			else if (wasCancelled)
			{
				Log.d(TAG, "Was cancelled, closing session...");
				_context.closeSession(false);
				_context.dispatchEvent(FacebookAPIEvent.SESSION_OPEN_CANCELLED, null, "User cancelled", null);
			} 
			else if (exception != null) 
			{
				// A session that is not open, with no exception and no cancellation, dispatches no
				// event, but the activity still finishes.
				_context.dispatchEvent(FacebookAPIEvent.SESSION_OPEN_ERROR, null, exception.getMessage(), null);
			}
		}
		
		// Reached on every path once the context is non-null.
		finish();
	}
	
	private void finishLogin() {
		finishLogin(null);
	}



	
	@Override
    public Dialog onCreateDialog(int id) 
	{	
		Dialog		dialog = null;
		
		// Kiwi gets the first chance to build the dialog, and super is used only when it returns
		// null.
		dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null)
		{
	        dialog = super.onCreateDialog(id);		
		}

        return dialog;
    }
	

	@Override
	public Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog		dialog = null;
		
		// Kiwi receives only the id; the args bundle goes only to super.
		dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null)
		{
	        dialog = super.onCreateDialog(id, args);		
		}

        return dialog;
	}

	
	@Override
	public void onDestroy()
	{
		// Unlike onCreate, super runs before the Kiwi hook in onDestroy, onPause and onResume.
		super.onDestroy();
		Kiwi.onDestroy(this);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		Kiwi.onPause(this);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Kiwi.onResume(this);
	}
}
