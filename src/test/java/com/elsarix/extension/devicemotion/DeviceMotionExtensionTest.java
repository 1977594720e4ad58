/*
 * Checks the device motion extension through an AirHost. Each test adds sensor types, calls the
 * extension's functions by name and feeds readings with host.reading. It then compares the status
 * events the extension dispatched, each kept in the host's events list as a code, a space and
 * comma-separated values. JUnit makes a new instance per test method, so every test starts with a
 * new host and an empty event list.
 */
package com.elsarix.extension.devicemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.adobe.fre.FREObject;
import com.elsarix.extension.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionExtensionTest
{
	private final AirHost host = new AirHost( new DeviceMotionExtension(), false );
	private final List<String> events = host.events;

	private Object call( String name, FREObject... args ) throws Exception
	{
		FREObject result = host.call( name, args );
		// Results are read as booleans, and getAsBool throws on any other type, which is why
		// version and implementation use host.call directly; a null result stays null.
		return result == null ? null : result.getAsBool();
	}


	/** The event's code and its values, each within 1e-4 of the expected. */
	private void assertEvent( int index, String code, float... expected )
	{
		// An index past the end throws, so asserting event n also proves that at least n+1 events
		// were sent.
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
		host.addSensor( Sensor.TYPE_GYROSCOPE );
		host.addSensor( Sensor.TYPE_ACCELEROMETER );
		// Gyroscope and accelerometer alone are not enough; the magnetometer completes the set.
		assertEquals( false, call( "isSupported" ) );
		host.addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( true, call( "isSupported" ) );
	}

	@Test
	public void rotationVectorAloneIsSupported() throws Exception
	{
		host.addSensor( Sensor.TYPE_ROTATION_VECTOR );
		assertEquals( true, call( "isSupported" ) );
	}

	@Test
	public void versionImplementationAndKeyCheck() throws Exception
	{
		assertEquals( "1.5", host.call( "version" ).getAsString() );
		assertEquals( "Android", host.call( "implementation" ).getAsString() );
		// vV2 answers false for this key and leaves the context uninitialised.
		assertEquals( false, call( "vV2", FREObject.newObject( "any-key" ) ) );
		assertEquals( false, ((DeviceMotionContext) host.context).initialised );
	}

	@Test
	public void isAlgorithmSupportedAnswersForEachAlgorithmAndFormat() throws Exception
	{
		host.addSensor( Sensor.TYPE_ROTATION_VECTOR );
		for (String format : new String[] { "euler", "quaternion", "rotationmatrix" })
		{
			// With only a rotation vector, native serves all three formats and fusion serves none;
			// fusion needs the three sensors added in the fusion test.
			assertEquals( true, call( "isAlgorithmSupported", FREObject.newObject( "native" ), FREObject.newObject( format ) ) );
			assertEquals( false, call( "isAlgorithmSupported", FREObject.newObject( "fusion" ), FREObject.newObject( format ) ) );
		}
		assertEquals( false, call( "isAlgorithmSupported", FREObject.newObject( "other" ), FREObject.newObject( "euler" ) ) );
		assertEquals( false, register( "other", "euler", false ) );
	}

	@Test
	public void nativeQuaternionUpdatesUntilUnregistered() throws Exception
	{
		host.addSensor( Sensor.TYPE_ROTATION_VECTOR );
		assertEquals( true, register( "native", "quaternion", false ) );
		// A quarter turn about z: the x and y signs are flipped on dispatch.
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0.1f, 0.2f, 0.3f, 0.9273618f );
		// The reading is a unit quaternion in x, y, z, w order (0.01 + 0.04 + 0.09 + 0.86 = 1),
		// and the event puts w first.
		assertEvent( 0, "devicemotion:update:quaternion", 0.9273618f, -0.1f, -0.2f, 0.3f );
		assertEquals( true, call( "unregister" ) );
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1 );
		assertEquals( 1, events.size() );
	}

	@Test
	public void nativeFormatsFollowTheScreenRotation() throws Exception
	{
		host.addSensor( Sensor.TYPE_ROTATION_VECTOR );
		host.rotation( Surface.ROTATION_90 );
		// The reading (0, 0, s, s) with s = √0.5 is a quarter turn about z, since w = cos 45°.
		float s = (float) Math.sqrt( 0.5 );
		register( "native", "quaternion", true );
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0, 0, s, s );
		// The screen's quarter turn undoes the device's.
		assertEvent( 0, "devicemotion:update:quaternion", 1, 0, 0, 0 );
		// Each register replaces the previous format, so each of the four readings gives exactly
		// one event, as the final count shows.
		register( "native", "euler", true );
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0, 0, s, s );
		assertEvent( 1, "devicemotion:update:euler", 0, 0, 0 );
		register( "native", "rotationmatrix", true );
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0, 0, s, s );
		assertEvent( 2, "devicemotion:update:rotationmatrix", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 );
		register( "native", "euler", false );
		host.reading( Sensor.TYPE_ROTATION_VECTOR, 0, 0, s, s );
		// Without autoOrient, the same reading shows the device's quarter turn as -π/2 in the
		// first Euler value.
		assertEvent( 3, "devicemotion:update:euler", -(float) Math.PI / 2, 0, 0 );
		assertEquals( 4, events.size() );
	}

	@Test
	public void accuracyChangesAreDispatched() throws Exception
	{
		host.addSensor( Sensor.TYPE_ROTATION_VECTOR );
		register( "native", "euler", false );
		// The accuracy is fed straight to the first registered listener;
		// SENSOR_STATUS_ACCURACY_HIGH is 3, the value the event carries.
		shadowOf( host.sensorManager() ).getListeners().get( 0 ).onAccuracyChanged( null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH );
		assertEquals( "devicemotion:accuracy 3", events.get( 0 ) );
	}

	@Test
	public void fusionTurnsWithTheGyroscopeAndLeansToGravityAndNorth() throws Exception
	{
		host.addSensor( Sensor.TYPE_GYROSCOPE );
		host.addSensor( Sensor.TYPE_ACCELEROMETER );
		host.addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( true, call( "isAlgorithmSupported", FREObject.newObject( "fusion" ), FREObject.newObject( "rotationmatrix" ) ) );
		assertEquals( true, register( "fusion", "quaternion", false ) );
		host.reading( Sensor.TYPE_GYROSCOPE, 0, 0, 25 * (float) Math.PI );
		// 20 ms at 25π rad/s about z: a quarter turn.
		host.reading( Sensor.TYPE_GYROSCOPE, 0, 0, 25 * (float) Math.PI );
		assertEvent( 0, "devicemotion:update:quaternion", 1, 0, 0, 0 );
		// A quarter turn about z is (cos 45°, 0, 0, sin 45°) = (0.70711, 0, 0, 0.70711).
		assertEvent( 1, "devicemotion:update:quaternion", 0.70711f, 0, 0, 0.70711f );
		// Lying flat, facing north: each still reading moves it a step back toward identity.
		host.reading( Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f );
		host.reading( Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40 );
		host.reading( Sensor.TYPE_GYROSCOPE, 0, 0, 0 );
		float w = Float.parseFloat( events.get( 2 ).split( " " )[1].split( "," )[0] );
		// A w between 0.7072 and 0.75 means the still readings pulled it only part of the way from
		// 0.70711 back toward 1.
		assertTrue( events.get( 2 ), w > 0.7072f && w < 0.75f );
		call( "unregister" );
		host.reading( Sensor.TYPE_GYROSCOPE, 0, 0, 0 );
		assertEquals( 3, events.size() );
		// register without arguments answers null, not false.
		assertNull( call( "register" ) );
	}
}
