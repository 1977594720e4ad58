/*
 * Runs the extensions under Robolectric as AIR and Android would: the constructor makes the
 * context on a set-up activity and records every status event, call invokes a function by name and
 * then drains the main looper, and waitFor polls the record. Activities a function launches are
 * started with start and stacked, so result and facebookAppAnswers can feed results to the one on
 * top. Sensor readings share one clock, and the Facebook helpers point the SDK at GraphStandIn and
 * answer its web and native dialogs.
 */
package com.elsarix.extension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.facebook.Settings;
import com.facebook.internal.NativeProtocol;
import com.facebook.widget.FacebookDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import standin.facebook.GraphStandIn;

/**
 * What the tests and the example host share of the hosts' parts: AIR's (the extension, its context
 * and activity, its status events), Android's (starting an activity that a function launched, and
 * handing its result back), the device's (sensors and readings) and Facebook's (the Graph stand-in,
 * and the answers of its web dialogs).
 */
public class AirHost
{
	/**
	 * Shared by every instance, because the URL handler factory set alongside it can be set only
	 * once per JVM.
	 */
	private static GraphStandIn graph;

	public final FREContext context;
	/** Each status event as "code level", in the order they came. */
	public final List<String> events = Collections.synchronizedList( new ArrayList<>() );
	/**
	 * Stack of the activities start launched, newest on top; the context's own activity is not in
	 * it.
	 */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Nanoseconds, as sensor timestamps are; only reading moves it.
	 */
	private long clock = 0;

	public AirHost( FREExtension extension, boolean print )
	{
		// Android grants the manifest's INTERNET permission when the app is installed.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( android.Manifest.permission.INTERNET );
		extension.initialize();
		context = extension.createContext( "" );
		// setup runs the activity through create, start and resume; the functions need getActivity
		// to start intents and reach system services.
		context.setActivity( Robolectric.buildActivity( Activity.class ).setup().get() );
		context.setStatusListener( ( code, level ) -> {
			if (print)
				System.out.println( "event " + code + " " + level );
			events.add( code + " " + level );
		} );
	}

	public FREObject call( String name, FREObject... args )
	{
		// A name getFunctions lacks gives a NullPointerException; idling afterwards runs the work
		// the function posted to the main looper.
		FREObject result = context.getFunctions().get( name ).call( context, args );
		idle();
		return result;
	}

	public static FREObject array( String... values )
	{
		FREArray array = FREArray.newArray( values.length );
		for (int i = 0; i < values.length; i++)
			array.setObjectAt( i, FREObject.newObject( values[i] ) );
		return array;
	}

	public void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Waits up to ten seconds for an event with this code, and returns its level. */
	public String waitFor( String code ) throws InterruptedException
	{
		// 1000 tries with a 10 ms sleep make the ten seconds; each try idles first so posted work
		// can dispatch its events.
		for (int i = 0; i < 1000; i++)
		{
			idle();
			// Iterating a synchronizedList needs its lock, since another thread may add an event
			// while this loop reads.
			synchronized (events)
			{
				// The trailing space keeps code SESSION_OPEN from matching SESSION_OPENED; the
				// first match is returned and not removed, so a later wait for the same code finds
				// it again.
				for (String event : events)
					if (event.startsWith( code + " " ))
						return event.substring( code.length() + 1 );
			}
			Thread.sleep( 10 );
		}
		throw new AssertionError( "No " + code + " event; events: " + events );
	}

	// Android

	/** Starts the activity that was launched last, as Android would. */
	public Activity start() throws ClassNotFoundException
	{
		// Takes and removes the next recorded launch, so each launch is started once; the class
		// named in its component is loaded by name.
		Intent intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName( intent.getComponent().getClassName() );
		ActivityController<? extends Activity> controller = Robolectric.buildActivity( type, intent );
		shadowOf( controller.get() ).setCallingPackage( RuntimeEnvironment.getApplication().getPackageName() );
		activities.push( controller.setup() );
		idle();
		return activities.peek().get();
	}

	/** Hands the result of the activity on top, which has finished, to the one that started it. */
	public void result()
	{
		// Needs two activities on the stack: the finished one is popped, and the one below gets
		// its request intent, result code and result data.
		Activity done = activities.pop().get();
		shadowOf( activities.peek().get() ).receiveResult( done.getIntent(), shadowOf( done ).getResultCode(), shadowOf( done ).getResultIntent() );
		idle();
	}

	// The device

	public Sensor addSensor( int type )
	{
		// Must be added before a reading or a registration, since both look the sensor up through
		// getDefaultSensor.
		Sensor sensor = ShadowSensor.newInstance( type );
		shadowOf( sensorManager() ).addSensor( sensor );
		return sensor;
	}

	/** A reading of the sensor of this type, 20 ms after the last one. */
	public void reading( int type, float... values )
	{
		// Every reading moves the clock 20 ms whatever its type: two gyroscope readings with an
		// accelerometer reading between are 40,000,000 ns apart, a dt of 0.04 s in
		// FusionAlgorithm.
		clock += 20_000_000L;
		shadowOf( sensorManager() ).sendSensorEventToListeners( SensorEventBuilder.newBuilder()
				.setSensor( sensorManager().getDefaultSensor( type ) ).setTimestamp( clock ).setValues( values ).build() );
	}

	public void rotation( int surfaceRotation )
	{
		// Takes a Surface.ROTATION_ value for the default display.
		shadowOf( ShadowDisplay.getDefaultDisplay() ).setRotation( surfaceRotation );
	}

	public SensorManager sensorManager()
	{
		return (SensorManager) context.getActivity().getSystemService( Context.SENSOR_SERVICE );
	}

	// Facebook

	/** The Graph stand-in, started once, and the SDK's setting that points it there. */
	public static synchronized GraphStandIn graph() throws Exception
	{
		// setURLStreamHandlerFactory throws if called twice in one JVM, so it sits inside the
		// once-only branch.
		if (graph == null)
		{
			// HTTPS through Android's own URL handler, as on a device, not the JVM's.
			java.net.URL.setURLStreamHandlerFactory( protocol -> "https".equals( protocol ) ? new com.android.okhttp.HttpsHandler() : null );
			graph = new GraphStandIn();
		}
		// Set on every call, so each caller leaves the SDK pointing at this server's domain.
		Settings.setFacebookDomain( graph.domain() );
		return graph;
	}

	/** Answers the web dialog on screen as Facebook's page would, with its redirect. */
	public void redirect( String url )
	{
		// Handing the URL to the WebView client's shouldOverrideUrlLoading is how the dialog sees
		// a page redirect.
		WebView webView = find( ShadowDialog.getLatestDialog().getWindow().getDecorView() );
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, url );
		idle();
	}

	/** The back key: on the dialog on screen, or else on the activity on top. */
	public void back()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog dismissed earlier is still the latest one, hence the isShowing check.
		if (dialog != null && dialog.isShowing())
			dialog.onBackPressed();
		else
			activities.peek().get().onBackPressed();
		idle();
	}

	/**
	 * The Facebook app's stand-in, for native dialogs: a package that answers the SDK's platform
	 * intent and lists its protocol versions. The SDK trusts it as it trusts any app on a debuggable
	 * build whose brand starts with "generic".
	 */
	public void installFacebookApp()
	{
		ShadowBuild.setBrand( "generic" );
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowPackageManager packages = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		ComponentName platform = new ComponentName( "com.facebook.katana", "com.facebook.katana.PlatformActivity" );
		packages.addActivityIfNotPresent( platform );
		IntentFilter filter = new IntentFilter( "com.facebook.platform.PLATFORM_ACTIVITY" );
		// Lookups that match default-only activities need CATEGORY_DEFAULT in the filter, or the
		// platform intent resolves to nothing.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		packages.addIntentFilterForActivity( platform, filter );
		// Registered under the authority the SDK queries for those versions.
		Robolectric.setupContentProvider( FacebookAppVersions.class, "com.facebook.katana.provider.PlatformProvider" );
	}

	public static class FacebookAppVersions extends ContentProvider
	{
		public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
		{
			// Ignores the query's arguments and always returns the same single version column.
			MatrixCursor versions = new MatrixCursor( new String[] { "version" } );
			for (int version : new int[] { 20121101, 20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141001, 20141028, 20141107, 20141218 })
				versions.addRow( new Object[] { version } );
			return versions;
		}

		public boolean onCreate() { return true; }
		public String getType( Uri uri ) { return null; }
		public Uri insert( Uri uri, ContentValues values ) { return null; }
		public int delete( Uri uri, String selection, String[] selectionArgs ) { return 0; }
		public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
	}

	/** What the Facebook app returns when its dialog completes with this gesture. */
	public static Bundle facebookAppResult( String gesture, String postId )
	{
		Bundle result = new Bundle();
		result.putBoolean( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETE_KEY, true );
		result.putString( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, gesture );
		result.putString( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETION_ID_KEY, postId );
		return result;
	}

	/**
	 * The Facebook app's answer to the platform intent that the activity on top sent it: these
	 * results, or this error. Returns that intent.
	 */
	public Intent facebookAppAnswers( Bundle results, Bundle error )
	{
		Intent request = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		// The request's own bridge arguments go back in the answer, with the error bundle added to
		// them when one is given.
		Bundle bridge = request.getBundleExtra( NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS );
		if (error != null)
			bridge.putBundle( NativeProtocol.BRIDGE_ARG_ERROR_BUNDLE, error );
		Intent answer = new Intent().putExtra( NativeProtocol.EXTRA_PROTOCOL_VERSION, NativeProtocol.getProtocolVersionFromIntent( request ) )
				.putExtra( NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, bridge ).putExtra( NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results );
		// Always RESULT_OK, even with an error; the request intent is passed as the one that was
		// started.
		shadowOf( activities.peek().get() ).receiveResult( request, Activity.RESULT_OK, answer );
		idle();
		return request;
	}

	private static WebView find( View view )
	{
		// Returns the first WebView found depth-first, or null when the tree has none.
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				WebView found = find( ((ViewGroup) view).getChildAt( i ) );
				if (found != null)
					return found;
			}
		return null;
	}
}
