package com.elsarix.extension.facebookapi;

import static com.elsarix.extension.AirHost.array;
import static org.junit.Assert.assertEquals;

import com.adobe.fre.FREObject;
import com.amazon.android.Kiwi;
import com.elsarix.extension.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookAPILoginTest
{
	private final AirHost host = new AirHost( new FacebookAPIExtension(), false );

	@Before
	public void signUp() throws Exception
	{
		Kiwi.setLicensed( true );
		AirHost.graph().addUser( "TOKEN1", "100001", "jane@example.com", "Jane", "Doe", Arrays.asList( "email" ) );
		host.call( "init", FREObject.newObject( "1234567890" ) );
	}

	/** Signs out, clearing the token that the SDK caches. */
	@After
	public void signOut()
	{
		((FacebookAPIContext) host.context).closeSession( true );
	}

	/** Calls the function, starts the login activity, and returns with the login screen on top. */
	private void openLoginScreen( String function, String permission, boolean readOnly ) throws Exception
	{
		host.call( function, array( permission ), FREObject.newObject( readOnly ) );
		host.start();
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
		signIn( "openSession", "publish_actions", false, "TOKEN1" );
		host.waitFor( "SESSION_OPENED" );
	}

	@Test
	public void backOnTheLoginScreenCancels() throws Exception
	{
		openLoginScreen( "openSession", "email", true );
		host.back();
		host.result();
		assertEquals( "{\"error\":\"User cancelled\"}", host.waitFor( "SESSION_OPEN_CANCELLED" ) );
	}

	@Test
	public void requestPermissionsCompletesWhenHeldOrGranted() throws Exception
	{
		signIn( "openSession", "email", true, "TOKEN1" );
		host.waitFor( "SESSION_OPENED" );
		host.call( "requestPermissions", array( "email" ), FREObject.newObject( true ) );
		host.start();
		host.waitFor( "REQUEST_PERMISSIONS_COMPLETED" );
		host.events.clear();
		AirHost.graph().addUser( "TOKEN2", "100001", "jane@example.com", "Jane", "Doe", Arrays.asList( "email", "publish_actions" ) );
		signIn( "requestPermissions", "publish_actions", false, "TOKEN2" );
		assertEquals( "{\"data\":\"Permissions granted\"}", host.waitFor( "REQUEST_PERMISSIONS_COMPLETED" ) );
	}

	@Test
	public void requestPermissionsReportsCancelAndError() throws Exception
	{
		signIn( "openSession", "email", true, "TOKEN1" );
		host.waitFor( "SESSION_OPENED" );
		openLoginScreen( "requestPermissions", "publish_actions", false );
		host.back();
		host.result();
		host.waitFor( "REQUEST_PERMISSIONS_CANCELLED" );
		openLoginScreen( "requestPermissions", "publish_actions", false );
		answer( "fbconnect://success?error=server_error&error_description=Try+later" );
		assertEquals( "{\"error\":\"{HttpStatus: -1, errorCode: -1, errorType: server_error, errorMessage: Try later}\"}", host.waitFor( "REQUEST_PERMISSIONS_ERROR" ) );
	}
}
