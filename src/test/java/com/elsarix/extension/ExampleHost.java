/*
 * Runs a scripted session against one extension: the extension property chooses it, with device
 * motion for any value other than facebookapi, and the steps of the calls property run in order
 * against one AirHost. Each step is echoed with "> ". A first word beginning with "@" feeds the
 * host sensors, readings, rotation, Graph users, activity moves or Facebook app answers. Any other
 * first word names an extension function, whose result is printed after "= ".
 */
package com.elsarix.extension;

import android.hardware.Sensor;
import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.extension.devicemotion.DeviceMotionExtension;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * The example host, which plays AIR's part; not a test, and the default test run leaves it out.
 * It loads the extension that -Dextension names (devicemotion or facebookapi), prints each status
 * event, and runs -Dcalls: steps split by ";", each a function and its arguments (true/false,
 * whole numbers, [a,b] arrays, else strings, 'quoted' ones too), or behind "@" another host's part. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	private static final Map<String, Integer> SENSORS = Map.of( "rotationvector", Sensor.TYPE_ROTATION_VECTOR,
			"gyroscope", Sensor.TYPE_GYROSCOPE, "accelerometer", Sensor.TYPE_ACCELEROMETER, "magnetometer", Sensor.TYPE_MAGNETIC_FIELD );

	@Test
	public void run() throws Exception
	{
		boolean facebook = "facebookapi".equals( System.getProperty( "extension" ) );
		AirHost host = new AirHost( facebook ? new FacebookAPIExtension() : new DeviceMotionExtension(), true );
		// The default "" splits to one empty step, which the empty-word check skips, as it does an
		// empty step between two ";".
		for (String step : System.getProperty( "calls", "" ).split( ";" ))
		{
			// Trimming first matters: " version" split on whitespace alone would give an empty
			// first word.
			String[] words = step.trim().split( "\\s+" );
			if (words[0].isEmpty())
				continue;
			System.out.println( "> " + step.trim() );
			String[] rest = Arrays.copyOfRange( words, 1, words.length );
			switch (words[0])
			{
				case "@sensors":
					for (String name : rest)
						host.addSensor( SENSORS.get( name ) );
					break;
				case "@reading":
					float[] values = new float[rest.length - 1];
					for (int i = 0; i < values.length; i++)
						values[i] = Float.parseFloat( rest[i + 1] );
					host.reading( SENSORS.get( rest[0] ), values );
					break;
				case "@rotation":
					// Degrees become quarter turns, numbered as Surface's ROTATION_ constants: 90
					// gives 1, 270 gives 3, and integer division makes 45 give 0.
					host.rotation( Integer.parseInt( rest[0] ) / 90 );
					break;
				case "@user":
					AirHost.graph().addUser( rest[0], rest[1], rest[2], rest[3], rest[4], Arrays.asList( rest[5].split( "," ) ) );
					break;
				case "@start":
					android.app.Activity activity = host.start();
					System.out.println( "started " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "") );
					break;
				case "@redirect":
					host.redirect( rest[0] );
					break;
				case "@back":
					host.back();
					break;
				case "@result":
					host.result();
					break;
				case "@app":
					host.installFacebookApp();
					break;
				case "@appresult":
					// A completion gesture (post, cancel) and a post id, or "error" and its description.
					String detail = rest.length > 1 ? rest[1] : null;
					if (rest[0].equals( "error" ))
					{
						Bundle error = new Bundle();
						error.putString( NativeProtocol.BRIDGE_ARG_ERROR_DESCRIPTION, detail );
						host.facebookAppAnswers( null, error );
					}
					else
						host.facebookAppAnswers( AirHost.facebookAppResult( rest[0], detail ), null );
					break;
				case "@wait":
					host.waitFor( rest[0] );
					break;
				default:
					FREObject[] args = new FREObject[rest.length];
					for (int i = 0; i < rest.length; i++)
						args[i] = parse( rest[i] );
					System.out.println( "= " + host.call( words[0], args ) );
			}
		}
		host.idle();
	}

	private static FREObject parse( String word )
	{
		// Arrays are tried first and each comma-separated element is parsed again, so "[1,true,x]"
		// holds an int, a boolean and a string.
		if (word.startsWith( "[" ) && word.endsWith( "]" ))
		{
			String[] elements = word.substring( 1, word.length() - 1 ).split( "," );
			FREArray array = FREArray.newArray( elements.length );
			for (int i = 0; i < elements.length; i++)
				array.setObjectAt( i, parse( elements[i] ) );
			return array;
		}
		// The length check stops a lone "'" from passing as quoted; quoting keeps "'12'" a string.
		if (word.length() > 1 && word.startsWith( "'" ) && word.endsWith( "'" ))
			return FREObject.newObject( word.substring( 1, word.length() - 1 ) );
		if (word.equals( "true" ) || word.equals( "false" ))
			return FREObject.newObject( Boolean.parseBoolean( word ) );
		// "-7" becomes an int and "3.5" falls through to a string; digits past the int range match
		// but make parseInt throw.
		if (word.matches( "-?\\d+" ))
			return FREObject.newObject( Integer.parseInt( word ) );
		return FREObject.newObject( word );
	}
}
