/*
 * Shows a Facebook share, Open Graph or app-request dialog for the extension context and reports
 * how it ended. The outcome is sent back as a completed, cancelled or error event. onCreate reads
 * the request type, parameters and callback id from the launching intent. It then chooses the
 * native or web dialog from the context's preferred type or a per-call override, and falls back to
 * web when the native dialog can't be presented. Native results arrive through onActivityResult
 * and the UiLifecycleHelper, web results through onComplete, and each result handler dispatches
 * one event with the stored callback id and then finishes. The public lifecycle overrides run this
 * class's own handler first and then the matching Kiwi hook.
 */
package com.elsarix.extension.facebookapi;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.amazon.android.Kiwi;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.ttInject.adapt.activity.BaseAdaptActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAPIDialogActivity extends BaseAdaptActivity implements WebDialog.OnCompleteListener {

	/**
	 * These strings are compared case-insensitively with the context's preferred type and the
	 * per-call override. A value that matches none of them leaves the native flag false, so the
	 * request goes down the web UI path.
	 */
	public static String DIALOG_TYPE_NATIVE = "fbDialogType:native";
	public static String DIALOG_TYPE_WEB = "fbDialogType:web";
	public static String DIALOG_TYPE_OS_INTEGRATED = "fbDialogType:osIntegrated";

	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIDialogActivity.class.getSimpleName();

	// FacebookContext
	FacebookAPIContext 		_context = null;

	/**
	 * Request type, one of "feed", "opengraph" or "apprequests". Dialog building matches it with
	 * equals, while the fallback and onComplete ignore case.
	 */
	private String _method;
	private String _dialogMethod;
	
	private Boolean _isWebDialog = false;
	/**
	 * The status callback and the helper are created only on the native path and stay null
	 * otherwise, which is why every forwarding call below checks the helper for null.
	 */
	private Session.StatusCallback _uiDialogCallback;
	private UiLifecycleHelper _uiHelper;
	private FacebookDialog _shareDialog;
	private WebDialog _webDialog;
	
	/**
	 * Callback id from the intent, passed unchanged with every dispatched event so the caller can
	 * match the result to its request.
	 */
	String _callback;


	/**
	 * Session state changes during a native dialog are only logged; results are handled in
	 * onActivityResult.
	 */
	private class UIDialogStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, "UI Dialog callback!");
		}
	}

	/**
	 * Prefix for the intent extra keys: ".method", ".params", ".callback", ".dialogMethod" and
	 * ".imageData".
	 */
	public static String extrasId = "com.elsarix.extension.facebookapi.FacebookAPIDialogActivity";

	private void onCreateFacebookAPIDialogActivity(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The context comes from a static field on the extension; when it is null the activity
		// closes without dispatching any event.
		_context = (FacebookAPIContext) FacebookAPIExtension.context;
		if (_context == null) {
			finish();
		} else {

			_dialogMethod = _context.getPreferredDialogType();
			Bundle extras = this.getIntent().getExtras();
			// The extras and the params bundle are dereferenced directly, so the launching intent
			// must carry both.
			_method = extras.getString(extrasId + ".method");
			Bundle params = extras.getBundle(extrasId + ".params");
			_callback = extras.getString(extrasId + ".callback");
			
			String dMethod = extras.getString(extrasId + ".dialogMethod");

			String to = params.getString("to");
			// Defaults to an empty list; a "friends" value of "1,2" becomes ["1", "2"].
			List<String> friends = Arrays.asList(new String[0]);
			if (params.getString("friends") != null) {
				String[] friendIds =  params.getString("friends").split(",");
				friends = Arrays.asList(friendIds);
			}

			Boolean isWebDialog = _dialogMethod.equalsIgnoreCase(DIALOG_TYPE_WEB);
			Boolean isNativeDialog = _dialogMethod.equalsIgnoreCase(DIALOG_TYPE_NATIVE) || _dialogMethod.equalsIgnoreCase(DIALOG_TYPE_OS_INTEGRATED);
			
			// call override
			if (dMethod != null && dMethod.length() > 0) {
				isWebDialog = dMethod.equalsIgnoreCase(DIALOG_TYPE_WEB);
				isNativeDialog = dMethod.equalsIgnoreCase(DIALOG_TYPE_NATIVE) || dMethod.equalsIgnoreCase(DIALOG_TYPE_OS_INTEGRATED);
			}
			
			Log.i(TAG, "Dialog activity requested, current request type: " + _method);
			
			// fall back to the web dialog where the native one can't be presented
			if (isNativeDialog) {
				// App requests always go to the web dialog, whatever type was asked for.
				if (_method.equalsIgnoreCase("apprequests")) {
					isNativeDialog = false;
					isWebDialog = true;
				}
				else if (_method.equalsIgnoreCase("opengraph")) {
					// Open Graph falls back to web when the installed Facebook app can't show the
					// action dialog; the web branch then reports an error.
					if (!FacebookDialog.canPresentOpenGraphActionDialog(
							_context.getActivity().getApplicationContext(),
							FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
						isNativeDialog = false;
						isWebDialog = true;
					}
				}
				else {
					if (!FacebookDialog.canPresentShareDialog(
							_context.getActivity().getApplicationContext(),
							FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
						isNativeDialog = false;
						isWebDialog = true;
					}
				}
			}
			
			// Native path: the helper must exist before present() so the pending call can be
			// tracked.
			if (isNativeDialog) {
				Log.i(TAG, "Dialog activity using native app UI");
				_uiDialogCallback = new UIDialogStatusCallback();
				_uiHelper = new UiLifecycleHelper(this, _uiDialogCallback);
				_uiHelper.onCreate(savedInstanceState);
	
				if (_method.equals("feed")) {
					_shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					.setLink(params.getString("link"))
					.setCaption(params.getString("caption"))
					.setName(params.getString("name"))
					.setDescription(params.getString("description"))
					.setPicture(params.getString("picture"))
					.setRef(params.getString("ref"))
					.setFriends(friends)
					.build();
				} else if (_method.equals("opengraph")) {
					String appNamespace = params.getString("namespace");
					String storyObject = params.getString("object");
					String storyAction = params.getString("action");
					// For example, namespace "myapp" and object "dish" give the object type
					// "myapp:dish".
					String storyType = appNamespace + ':' + storyObject;
					// Bundle.getBoolean yields false when the key is absent.
					Boolean isUserGenerated = params.getBoolean("isUserGeneratedImage");
	
					OpenGraphObject object = OpenGraphObject.Factory.createForPost(storyType);
					object.setProperty("title", params.getString("title"));
					object.setProperty("image", params.getString("imageUrl"));
					object.setProperty("url", params.getString("link"));
					object.setProperty("description", params.getString("description"));
					
					List<Bitmap> images = null;
					// The image is attached to the object only when a bitmap was passed in the
					// intent.
					Bitmap bitmapImage = getIntent().getParcelableExtra(extrasId + ".imageData");
					if (bitmapImage != null) {
						images = new ArrayList<Bitmap>();
						images.add(bitmapImage);
					}
					
					OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
					// The action refers to the object under a property named after the object
					// type, matching the previewPropertyName given to the builder below.
					action.setProperty(storyObject, object);
					
					if (params.getString("userMessage") != null && !params.getString("userMessage").equals("")) {
						action.setMessage(params.getString("userMessage"));
					}
	
					// Each tagged friend becomes a GraphUser carrying only its id.
					if (params.getString("friends") != null && !params.getString("friends").equals("")) {
						String[] friendIds =  params.getString("friends").split(",");
						List<GraphUser> actionFriends = new ArrayList<GraphUser>();
						for (int i=0;i<friendIds.length;i++) {
							GraphUser u = GraphObject.Factory.create(GraphUser.class);
							u.setId(friendIds[i]);
							actionFriends.add(u);
						}
						action.setTags(actionFriends);
					}
					
					if (params.getString("placeId") != null && !params.getString("placeId").equals("")) {
						GraphPlace place = GraphObject.Factory.create(GraphPlace.class);
						place.setId(params.getString("placeId"));
						action.setPlace(place);
					}
	
					if (images != null) {
						// The action type is namespace plus action, for example "myapp:cook".
						_shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, appNamespace + ":" + storyAction, storyObject)
						.setImageAttachmentsForObject(storyObject, images, isUserGenerated)
						.build();
					} else {
						_shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, appNamespace + ":" + storyAction, storyObject)
						.build();
					}
				}
	
				// Tracking the pending call lets the helper match the result that later comes back
				// through onActivityResult.
				_uiHelper.trackPendingDialogCall(_shareDialog.present());
			}
			else {
				Log.i(TAG, "Dialog activity using web UI");
				// Window features must be requested before any content is shown.
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				
				if (_method.equals("feed")) {
					// The request params bundle is handed straight to the web dialog builder.
					_webDialog = (new WebDialog.FeedDialogBuilder(this, _context.getSession(), params))
					.setOnCompleteListener(this)
					.build();
					_webDialog.show();
					
				} else if (_method.equals("apprequests")) {
					_webDialog = (new WebDialog.RequestsDialogBuilder(this, _context.getSession(), params))
					.setOnCompleteListener(this)
					.build();
				} else if (_method.equals("opengraph")) {
					// Open Graph actions have no web dialog: the caller hears an error and the
					// activity closes.
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, "Open Graph dialogs need the Facebook app", _callback);
					// Here no web dialog is built, so the show call below is skipped and the
					// finished activity closes.
					finish();
				}
				
				// Nothing is shown when no web dialog was built.
				if (_webDialog != null)
					_webDialog.show();
				
			}
		}
	}
	

	/**
	 * Runs only when Kiwi did not consume the result.
	 */
	private void onActivityResultFacebookAPIDialogActivity(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only native dialogs produce results here; on the web path the helper is null and nothing
		// is dispatched.
		if (_uiHelper != null)
	        _uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	    			boolean didComplete =FacebookDialog.getNativeDialogDidComplete(data);
	    		    String result = FacebookDialog.getNativeDialogCompletionGesture(data);
	    		    
	    		    // A "cancel" completion gesture turns the error into a cancellation event;
	    		    // anything else is reported with the exception text.
	    		    if(result != null && result.equalsIgnoreCase("cancel"))
	    		    {
	    		    	Log.e(TAG, "Dialog error - was cancelled");
	    				_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback);
	    		    }
	    		    else
	    		    {
	    		    	Log.e(TAG, String.format("Dialog error: %s", error.toString()));
	    		    	_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, error.toString(), _callback);
	    		    }
		    		finish();
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	    			boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
	    		    String result = FacebookDialog.getNativeDialogCompletionGesture(data);
	    		    String postId = FacebookDialog.getNativeDialogPostId(data);
	    		    
	    		    // Checks run in order: not completed, then missing gesture, then cancel. Only
	    		    // a completed dialog with a non-cancel gesture counts as success.
	    		    if (!didComplete) {
	    		    	_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null , "Dialog did not complete. Unknown reason", _callback);
	    		    } else if (result == null) {
	    		    	_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null , "Dialog error, Unknown reason", _callback);
	    		    } else if (result.equalsIgnoreCase("cancel")) {
	    		    	Log.e(TAG, "Dialog complete: cancelled");
	    				_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null , "User cancelled", _callback);	    		    	
	    		    } else {
	    		    	Log.e(TAG, "Dialog complete gesture: " + result);
	    		    	Log.e(TAG, "Dialog complete post ID: " + postId);
	    		    	// A post id of "123_456" gives the message { "postId": "123_456" }.
	    		    	String postMessage = "{ \"postId\": \"" + postId + "\" }";
	    				_context.dispatchEvent( FacebookAPIEvent.DIALOG_COMPLETED, postMessage , null , _callback);
	    		    }
		    		finish();
	            }
	        });
	}
	
	
	/**
	 * Called by WebDialog when the web dialog closes; every branch dispatches exactly one event
	 * and then finishes.
	 */
	public void onComplete(Bundle values,FacebookException error) {
		
		
		if (_context == null) {
			Log.e(TAG, "Extension context is null");
			finish();
			return;
		}
		
		
		if (error != null) {
			
			// Service errors whose text contains that error code are reported as cancellations;
			// other service errors are reported as errors.
			if (error instanceof FacebookServiceException) {
				Log.e(TAG, "ERROR IS FacebookServiceException");
				if (error.toString().indexOf("facebookErrorCode: 4201") > -1) {
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User *probably* cancelled the dialog. Facebook SDK is stupid.", _callback);
				} else {
					
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, error.toString(), _callback);
				}
			}
			else if (error instanceof FacebookOperationCanceledException) {
				Log.e(TAG, "Dispatching facebook dialog cancelled from onComplete");
				_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback);				
			} else {
				Log.e(TAG, "Dispatching facebook dialog error from onComplete:: " + error.toString());
				_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, error.toString(), _callback);
			}
			
			finish();
			
		} else {
			
			String postMessage = null;
			
			// A feed dialog counts as success only when "post_id" is present. A result bundle
			// without it is reported as a cancellation at the end of this branch.
			if (_method.equalsIgnoreCase("feed")) {
				String postId = values.getString("post_id");
				if (postId != null) {
					postMessage = "{ \"postId\": \"" + postId + "\" }";
				}
			} else if (_method.equalsIgnoreCase("apprequests")) {
				// When "request" is present, the whole result bundle, not just the request id, is
				// encoded into the message.
				String request = values.getString("request");
				if (request != null) {
					postMessage = "{ \"request\": \"" + processBundleForParams(values) + "\" }";
				}
			}
			
			// Covers a feed without "post_id", an app request without "request", and any other
			// request type.
			if (postMessage == null) {
				_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback);
			} else {
				_context.dispatchEvent( FacebookAPIEvent.DIALOG_COMPLETED, postMessage, null, _callback);
			}
			
			finish();
			
		}
	}

	private void onResumeFacebookAPIDialogActivity()
	{
		super.onResume();
		if (_uiHelper != null) {
			_uiHelper.onResume();
		}
	}

	/**
	 * Saves the helper's pending-call state with the activity so the native dialog result can
	 * still be matched after the activity is re-created.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_uiHelper != null) {
			_uiHelper.onSaveInstanceState(outState);
		}
	}

	private void onPauseFacebookAPIDialogActivity()
	{
		super.onPause();
		if (_uiHelper != null) {
			_uiHelper.onPause();
		}
	}

	private void onDestroyFacebookAPIDialogActivity()
	{
		super.onDestroy();
		if (_uiHelper != null) {
			_uiHelper.onDestroy();
		}
	}
	
	/**
	 * Joins every key of the bundle as key=value pairs separated by "&", URL-encoding only the
	 * values, in keySet iteration order. For example, request "12" and to "3,4" give
	 * "request=12&to=3%2C4". The key and "=" are appended before encoding, so an encoding failure
	 * leaves that pair as "key=".
	 */
	protected String processBundleForParams(Bundle parameters) {
		
	    StringBuilder sb = new StringBuilder();
	    String keys[] = parameters.keySet().toArray(new String[0]);
	    for(int i=0;i<keys.length;i++) {
	      if (i > 0) {
	        sb.append("&");
	      }
	      try {
	    	  sb.append(keys[i]).append("=").append(URLEncoder.encode(parameters.get(keys[i]).toString(), "utf-8"));
	      } catch (UnsupportedEncodingException e) {
	    	  e.printStackTrace();
	      }
	    }
	    return sb.toString();
	  }

	// +-------------------------------------------------------------------------
	// OVERRIDES
	// +-------------------------------------------------------------------------

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Kiwi gets the result first; the dialog handler runs only when Kiwi returns false.
		if (!Kiwi.onActivityResult( this, requestCode, resultCode, data ))
			onActivityResultFacebookAPIDialogActivity(requestCode,resultCode,data);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// The dialog setup may call finish(), but Kiwi.onCreate still runs afterwards.
		onCreateFacebookAPIDialogActivity(savedInstanceState);
		Kiwi.onCreate( this, true );
	}

	public Dialog onCreateDialog( int id )
	{
		// A dialog from Kiwi takes precedence; otherwise the platform default is used.
		Dialog dialog = Kiwi.onCreateDialog( this, id );
		if (dialog != null)
			return dialog;

		return super.onCreateDialog(id);
	}

	public Dialog onCreateDialog( int id, Bundle args )
	{
		// Kiwi is asked with the id alone; the args reach only the platform default.
		Dialog dialog = Kiwi.onCreateDialog( this, id );
		if (dialog != null)
			return dialog;

		return super.onCreateDialog(id, args);
	}

	public void onDestroy()
	{
		// Teardown runs the helper first, then Kiwi.
		onDestroyFacebookAPIDialogActivity();
		Kiwi.onDestroy( this );
	}

	public void onPause()
	{
		onPauseFacebookAPIDialogActivity();
		Kiwi.onPause( this );
	}

	public void onResume()
	{
		onResumeFacebookAPIDialogActivity();
		Kiwi.onResume( this );
	}

	public void onStart()
	{
		super.onStart();
		Kiwi.onStart( this );
	}

	public void onStop()
	{
		super.onStop();
		Kiwi.onStop( this );
	}
}
