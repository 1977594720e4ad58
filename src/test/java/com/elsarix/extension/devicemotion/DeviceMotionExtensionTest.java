package com.elsarix.extension.devicemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionExtensionTest
{
	private FREContext context;
	private ShadowSensorManager sensors;
	private final List<String> events = new ArrayList<>();

	@Before
	public void startAsAir()
	{
		DeviceMotionExtension extension = new DeviceMotionExtension();
		extension.initialize();
		context = extension.createContext( "" );
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		context.setActivity( activity );
		context.setStatusListener( ( code, level ) -> events.add( code + " " + level ) );
		sensors = shadowOf( (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE ) );
	}

	private Object call( String name, FREObject... args ) throws Exception
	{
		FREObject result = context.getFunctions().get( name ).call( context, args );
		return result == null ? null : result.getAsBool();
	}

	private Sensor addSensor( int type )
	{
		Sensor sensor = ShadowSensor.newInstance( type );
		sensors.addSensor( sensor );
		return sensor;
	}

	private void send( Sensor sensor, long timestamp, float... values )
	{
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( sensor )
				.setTimestamp( timestamp ).setValues( values ).build() );
	}

	/** The event's code and its values, each within 1e-4 of the expected. */
	private void assertEvent( int index, String code, float... expected )
	{
		String[] event = events.get( index ).split( " " );
		assertEquals( code, event[0] );
		String[] values = event[1].split( "," );
		assertEquals( expected.length, values.length );
		for (int i = 0; i < expected.length; i++)
			assertEquals( events.get( index ), expected[i], Float.parseFloat( values[i] ), 1e-4f );
	}

	private Object register( String algorithm, String format, boolean autoOrient ) throws Exception
	{
		return call( "register", FREObject.newObject( SensorManager.SENSOR_DELAY_GAME ), FREObject.newObject( algorithm ),
				FREObject.newObject( format ), FREObject.newObject( autoOrient ) );
	}

	@Test
	public void isSupportedAnswersForEachSensorSet() throws Exception
	{
		addSensor( Sensor.TYPE_GYROSCOPE );
		addSensor( Sensor.TYPE_ACCELEROMETER );
		assertEquals( false, call( "isSupported" ) );
		addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( true, call( "isSupported" ) );
	}

	@Test
	public void rotationVectorAloneIsSupported() throws Exception
	{
		addSensor( Sensor.TYPE_ROTATION_VECTOR );
		assertEquals( true, call( "isSupported" ) );
	}

	@Test
	public void versionImplementationAndKeyCheck() throws Exception
	{
		assertEquals( "1.5", context.getFunctions().get( "version" ).call( context, null ).getAsString() );
		assertEquals( "Android", context.getFunctions().get( "implementation" ).call( context, null ).getAsString() );
		assertEquals( false, call( "vV2", FREObject.newObject( "any-key" ) ) );
		assertEquals( false, ((DeviceMotionContext) context).initialised );
	}

	@Test
	public void isAlgorithmSupportedAnswersForEachAlgorithmAndFormat() throws Exception
	{
		addSensor( Sensor.TYPE_ROTATION_VECTOR );
		for (String format : new String[] { "euler", "quaternion", "rotationmatrix" })
		{
			assertEquals( true, call( "isAlgorithmSupported", FREObject.newObject( "native" ), FREObject.newObject( format ) ) );
			assertEquals( false, call( "isAlgorithmSupported", FREObject.newObject( "fusion" ), FREObject.newObject( format ) ) );
		}
		assertEquals( false, call( "isAlgorithmSupported", FREObject.newObject( "other" ), FREObject.newObject( "euler" ) ) );
		assertEquals( false, register( "other", "euler", false ) );
	}

	@Test
	public void nativeQuaternionUpdatesUntilUnregistered() throws Exception
	{
		Sensor rotation = addSensor( Sensor.TYPE_ROTATION_VECTOR );
		assertEquals( true, register( "native", "quaternion", false ) );
		// A quarter turn about z: the x and y signs are flipped on dispatch.
		send( rotation, 1, 0.1f, 0.2f, 0.3f, 0.9273618f );
		assertEvent( 0, "devicemotion:update:quaternion", 0.9273618f, -0.1f, -0.2f, 0.3f );
		assertEquals( true, call( "unregister" ) );
		send( rotation, 2, 0, 0, 0, 1 );
		assertEquals( 1, events.size() );
	}

	@Test
	public void nativeFormatsFollowTheScreenRotation() throws Exception
	{
		Sensor rotation = addSensor( Sensor.TYPE_ROTATION_VECTOR );
		shadowOf( ShadowDisplay.getDefaultDisplay() ).setRotation( Surface.ROTATION_90 );
		float s = (float) Math.sqrt( 0.5 );
		register( "native", "quaternion", true );
		send( rotation, 1, 0, 0, s, s );
		// The screen's quarter turn undoes the device's.
		assertEvent( 0, "devicemotion:update:quaternion", 1, 0, 0, 0 );
		register( "native", "euler", true );
		send( rotation, 2, 0, 0, s, s );
		assertEvent( 1, "devicemotion:update:euler", 0, 0, 0 );
		register( "native", "rotationmatrix", true );
		send( rotation, 3, 0, 0, s, s );
		assertEvent( 2, "devicemotion:update:rotationmatrix", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 );
		register( "native", "euler", false );
		send( rotation, 4, 0, 0, s, s );
		assertEvent( 3, "devicemotion:update:euler", -(float) Math.PI / 2, 0, 0 );
		assertEquals( 4, events.size() );
	}

	@Test
	public void accuracyChangesAreDispatched() throws Exception
	{
		addSensor( Sensor.TYPE_ROTATION_VECTOR );
		register( "native", "euler", false );
		sensors.getListeners().get( 0 ).onAccuracyChanged( null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH );
		assertEquals( "devicemotion:accuracy 3", events.get( 0 ) );
	}

	@Test
	public void fusionTurnsWithTheGyroscopeAndLeansToGravityAndNorth() throws Exception
	{
		Sensor gyroscope = addSensor( Sensor.TYPE_GYROSCOPE );
		Sensor accelerometer = addSensor( Sensor.TYPE_ACCELEROMETER );
		Sensor magnetometer = addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( true, call( "isAlgorithmSupported", FREObject.newObject( "fusion" ), FREObject.newObject( "rotationmatrix" ) ) );
		assertEquals( true, register( "fusion", "quaternion", false ) );
		send( gyroscope, 1_000_000_000L, 0, 0, (float) Math.PI );
		// Half a second at π rad/s about z: a quarter turn.
		send( gyroscope, 1_500_000_000L, 0, 0, (float) Math.PI );
		assertEvent( 0, "devicemotion:update:quaternion", 1, 0, 0, 0 );
		assertEvent( 1, "devicemotion:update:quaternion", 0.70711f, 0, 0, 0.70711f );
		// Lying flat, facing north: each still reading moves it a step back toward identity.
		send( accelerometer, 2, 0, 0, 9.81f );
		send( magnetometer, 2, 0, 30, -40 );
		send( gyroscope, 1_600_000_000L, 0, 0, 0 );
		float w = Float.parseFloat( events.get( 2 ).split( " " )[1].split( "," )[0] );
		assertTrue( events.get( 2 ), w > 0.7072f && w < 0.75f );
		call( "unregister" );
		send( gyroscope, 1_700_000_000L, 0, 0, 0 );
		assertEquals( 3, events.size() );
		assertNull( call( "register" ) );
	}
}
