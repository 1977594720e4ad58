/*
 * Checks the Facebook extension's sign-in, permission and dialog flows through an AirHost. Before
 * each test, the static Kiwi licence flag is set, user 100001 is registered with token TOKEN1 and
 * only email granted, and init runs with the app id. After each test, the session is closed and
 * the flag cleared, because both outlive the test instance. Each flow is stepped by hand. A test
 * calls a function and starts each activity it opens with host.start. It answers with
 * host.redirect, host.back, host.result or host.facebookAppAnswers, and host.waitFor then returns
 * the JSON level of the event with that code.
 */
package com.elsarix.extension.facebookapi;

import static com.elsarix.extension.AirHost.array;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;


import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;
import com.amazon.android.Kiwi;
import com.elsarix.extension.AirHost;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookAPITest
{
	private final AirHost host = new AirHost( new FacebookAPIExtension(), false );

	@Before
	public void signUp() throws Exception
	{
		Kiwi.setLicensed( true );
		AirHost.graph().addUser( "TOKEN1", "100001", "jane@example.com", "Jane", "Doe", Arrays.asList( "email" ) );
		host.call( "init", FREObject.newObject( "1234567890" ) );
	}

	/** Signs out, clearing the token that the SDK caches, and leaves the licence refused again. */
	@After
	public void signOut()
	{
		((FacebookAPIContext) host.context).closeSession( true );
		Kiwi.setLicensed( false );
	}

	/** Calls the function, starts the login activity, and returns with the login screen on top. */
	private void openLoginScreen( String function, String permission, boolean readOnly ) throws Exception
	{
		host.call( function, array( permission ), FREObject.newObject( readOnly ) );
		host.start();
		// The flow needs one start per activity in the chain; a flow that needs no login screen,
		// as when the permission is already held, takes only one.
		host.start();
	}

	/** The login screen's redirect, and its result back to the login activity. */
	private void answer( String redirect )
	{
		host.redirect( redirect );
		host.result();
	}

	private void signIn( String function, String permission, boolean readOnly, String token ) throws Exception
	{
		openLoginScreen( function, permission, readOnly );
		answer( "fbconnect://success#access_token=" + token + "&expires_in=3600" );
	}

	@Test
	public void openSessionSignsInAndSendsTheUser() throws Exception
	{
		signIn( "openSession", "email", true, "TOKEN1" );
		// The level is JSON whose data field is itself a JSON string holding the user, hence two
		// parses.
		JSONObject user = new JSONObject( new JSONObject( host.waitFor( "SESSION_OPENED" ) ).getString( "data" ) );
		assertEquals( "100001", user.getString( "id" ) );
		assertEquals( "jane@example.com", user.getString( "email" ) );
		assertEquals( "Jane Doe", user.getString( "first_name" ) + " " + user.getString( "last_name" ) );
	}

	@Test
	public void aFailedSignInIsReportedAndTheNextOneOpens() throws Exception
	{
		openLoginScreen( "openSession", "email", true );
		answer( "fbconnect://success?error=server_error&error_description=Try+later" );
		assertEquals( "{\"error\":\"{HttpStatus: -1, errorCode: -1, errorType: server_error, errorMessage: Try later}\"}", host.waitFor( "SESSION_OPEN_ERROR" ) );
		// A failed attempt does not block the next: this one asks for publish_actions with
		// readOnly false and opens.
		signIn( "openSession", "publish_actions", false, "TOKEN1" );
		host.waitFor( "SESSION_OPENED" );
	}

	@Test
	public void backOnTheLoginScreenCancels() throws Exception
	{
		openLoginScreen( "openSession", "email", true );
		host.back();
		// Back on the login screen, followed by its result to the login activity, yields the
		// cancellation.
		host.result();
		assertEquals( "{\"error\":\"User cancelled\"}", host.waitFor( "SESSION_OPEN_CANCELLED" ) );
	}

	@Test
	public void requestPermissionsCompletesWhenHeldOrGranted() throws Exception
	{
		openSession();
		host.call( "requestPermissions", array( "email" ), FREObject.newObject( true ) );
		// TOKEN1 already holds email, so one start suffices and completion arrives without a login
		// screen.
		host.start();
		host.waitFor( "REQUEST_PERMISSIONS_COMPLETED" );
		// The events are cleared so that the next waitFor sees the second completion, not this
		// one.
		host.events.clear();
		AirHost.graph().addUser( "TOKEN2", "100001", "jane@example.com", "Jane", "Doe", Arrays.asList( "email", "publish_actions" ) );
		signIn( "requestPermissions", "publish_actions", false, "TOKEN2" );
		assertEquals( "{\"data\":\"Permissions granted\"}", host.waitFor( "REQUEST_PERMISSIONS_COMPLETED" ) );
	}

	@Test
	public void requestPermissionsReportsCancelAndError() throws Exception
	{
		openSession();
		openLoginScreen( "requestPermissions", "publish_actions", false );
		host.back();
		host.result();
		host.waitFor( "REQUEST_PERMISSIONS_CANCELLED" );
		openLoginScreen( "requestPermissions", "publish_actions", false );
		answer( "fbconnect://success?error=server_error&error_description=Try+later" );
		assertEquals( "{\"error\":\"{HttpStatus: -1, errorCode: -1, errorType: server_error, errorMessage: Try later}\"}", host.waitFor( "REQUEST_PERMISSIONS_ERROR" ) );
	}
	/**
	 * Signs in with email as TOKEN1 and waits for the open session that later calls rely on.
	 */
	private void openSession() throws Exception
	{
		signIn( "openSession", "email", true, "TOKEN1" );
		host.waitFor( "SESSION_OPENED" );
	}

	/** Calls dialog with the params and the image given, and starts the dialog activity. */
	private void dialog( String method, String dialogMethod, String[] params, FREObject image ) throws Exception
	{
		String[] keys = new String[params.length / 2], values = new String[params.length / 2];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = params[2 * i];
			values[i] = params[2 * i + 1];
		}
		// event finds the first event with a code, so without this clear a repeated outcome such
		// as DIALOG_CANCELLED would match the previous dialog's event.
		host.events.clear();
		host.call( "dialog", FREObject.newObject( method ), array( keys ), array( values ), FREObject.newObject( "cb" ),
				FREObject.newObject( dialogMethod ), image );
		host.start();
	}

	/** The level of the first event with this code, which must carry the caller's callback. */
	private JSONObject event( String code ) throws Exception
	{
		JSONObject level = new JSONObject( host.waitFor( code ) );
		assertEquals( "cb", level.getString( "callback" ) );
		return level;
	}

	@Test
	public void feedWebDialogReportsEachOutcome() throws Exception
	{
		openSession();
		String[] feed = { "link", "https://example.com", "name", "Hello" };
		dialog( "feed", FacebookAPIDialogActivity.DIALOG_TYPE_WEB, feed, null );
		host.redirect( "fbconnect://success?post_id=100001_7" );
		// A post_id in the redirect completes the dialog, with that id as postId.
		assertEquals( "{ \"postId\": \"100001_7\" }", event( "DIALOG_COMPLETED" ).getString( "data" ) );
		dialog( "feed", FacebookAPIDialogActivity.DIALOG_TYPE_WEB, feed, null );
		host.redirect( "fbconnect://success" );
		event( "DIALOG_CANCELLED" );
		dialog( "feed", FacebookAPIDialogActivity.DIALOG_TYPE_WEB, feed, null );
		// An error code with a message is reported as an error that contains that message.
		host.redirect( "fbconnect://success?error_code=190&error_msg=Expired" );
		assertTrue( event( "DIALOG_ERROR" ).getString( "error" ).contains( "Expired" ) );
		dialog( "feed", FacebookAPIDialogActivity.DIALOG_TYPE_WEB, feed, null );
		// Error 4201 with a cancel message is reported as a cancel, not an error.
		host.redirect( "fbconnect://success?error_code=4201&error_msg=User+canceled" );
		event( "DIALOG_CANCELLED" );
	}

	@Test
	public void appRequestsAlwaysUseTheWebDialog() throws Exception
	{
		openSession();
		host.installFacebookApp();
		// Even with the Facebook app installed and native asked for, apprequests is answered by a
		// web redirect.
		dialog( "apprequests", FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE, new String[] { "message", "Join" }, null );
		// %5B and %5D are the percent-encoded brackets, and the reported data carries them
		// decoded, as to[0].
		host.redirect( "fbconnect://success?request=555&to%5B0%5D=100002" );
		String data = event( "DIALOG_COMPLETED" ).getString( "data" );
		assertTrue( data, data.contains( "request=555" ) && data.contains( "to[0]=100002" ) );
	}

	@Test
	public void feedNativeDialogThroughTheFacebookApp() throws Exception
	{
		host.installFacebookApp();
		String[] feed = { "link", "https://example.com" };
		// With an empty dialog type and the app installed, the feed goes to the Facebook app.
		dialog( "feed", "", feed, null );
		host.facebookAppAnswers( AirHost.facebookAppResult( "post", "100001_9" ), null );
		assertEquals( "{ \"postId\": \"100001_9\" }", event( "DIALOG_COMPLETED" ).getString( "data" ) );
		dialog( "feed", "", feed, null );
		host.facebookAppAnswers( AirHost.facebookAppResult( "cancel", null ), null );
		event( "DIALOG_CANCELLED" );
		dialog( "feed", "", feed, null );
		Bundle error = new Bundle();
		error.putString( NativeProtocol.BRIDGE_ARG_ERROR_DESCRIPTION, "Posting failed" );
		// An answer with no result and only an error description is reported as an error that
		// carries the description.
		host.facebookAppAnswers( null, error );
		assertTrue( event( "DIALOG_ERROR" ).getString( "error" ).contains( "Posting failed" ) );
	}

	@Test
	public void preferredDialogTypeAndPerCallOverride() throws Exception
	{
		openSession();
		host.installFacebookApp();
		host.call( "setPreferredDialogType", FREObject.newObject( FacebookAPIDialogActivity.DIALOG_TYPE_WEB ) );
		dialog( "feed", "", new String[0], null );
		// With web preferred, no further activity start is left pending after host.start.
		assertNull( shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() );
		// A per-call native type overrides the preference and reaches the Facebook app.
		dialog( "feed", FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE, new String[0], null );
		host.facebookAppAnswers( AirHost.facebookAppResult( "post", "100001_9" ), null );
		event( "DIALOG_COMPLETED" );
	}

	@Test
	public void openGraphNativeDialogCarriesTheActionAndImage() throws Exception
	{
		host.installFacebookApp();
		// namespace and action form the action type, friends become the action's tags in order,
		// and placeId becomes its place.
		String[] story = { "namespace", "myapp", "object", "dish", "action", "eat", "title", "Soup", "link", "https://example.com/soup",
				"friends", "100002,100003", "placeId", "200001" };
		dialog( "opengraph", "", story, new FREBitmapData( 2, 1, new int[] { 0xFFFF0000, 0xFF0000FF } ) );
		// facebookAppAnswers hands back the request the extension sent to the app, so its
		// arguments can be checked.
		Intent request = host.facebookAppAnswers( AirHost.facebookAppResult( "post", "100001_9" ), null );
		Bundle args = request.getBundleExtra( NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS );
		assertEquals( "myapp:eat", args.getString( NativeProtocol.METHOD_ARGS_ACTION_TYPE ) );
		JSONObject action = new JSONObject( args.getString( NativeProtocol.METHOD_ARGS_ACTION ) );
		JSONObject object = action.getJSONObject( "dish" );
		assertEquals( "Soup", object.getString( "title" ) );
		// The image is attached by a content provider URL named with the app id from init.
		assertTrue( object.toString(), object.getJSONArray( "image" ).getJSONObject( 0 ).getString( "url" ).contains( "NativeAppCallContentProvider1234567890" ) );
		assertEquals( "100003", action.getJSONArray( "tags" ).getString( 1 ) );
		assertEquals( "200001", action.getString( "place" ) );
		event( "DIALOG_COMPLETED" );
	}

	@Test
	public void openGraphWithoutTheFacebookAppIsAnError() throws Exception
	{
		dialog( "opengraph", "", new String[] { "namespace", "myapp", "object", "dish", "action", "eat" }, null );
		// Without the app installed, opengraph is reported as an error with this fixed message.
		assertEquals( "Open Graph dialogs need the Facebook app", event( "DIALOG_ERROR" ).getString( "error" ) );
	}
}
