/*
 * Builds the string levels sent with device motion status events: each float array becomes its
 * values in array order joined by commas, and accuracy becomes its decimal integer.
 */
package com.elsarix.extension.devicemotion.events;

/**
 * Status event codes, and the levels that carry their values, comma-separated.
 */
public class DeviceMotionEvent
{
	public static final String ACCURACY = "devicemotion:accuracy";
	public static final String UPDATE_EULER = "devicemotion:update:euler";
	public static final String UPDATE_QUATERNION = "devicemotion:update:quaternion";
	public static final String UPDATE_ROTATIONMATRIX = "devicemotion:update:rotationmatrix";

	private static String join( float[] values )
	{
		StringBuilder level = new StringBuilder();
		// No separator before the first value: {1.0f, -0.5f} gives "1.0,-0.5", and an empty array
		// gives no values at all.
		for (int i = 0; i < values.length; i++)
			level.append( i > 0 ? "," : "" ).append( values[i] );
		return level.toString();
	}

	/** Azimuth, pitch and roll in radians. */
	public static String formatEulerForEvent( float[] euler )
	{
		return join( euler );
	}

	/** w, x, y, z. */
	public static String formatQuaternionForEvent( float[] quaternion )
	{
		return join( quaternion );
	}

	/** The 16 values of the 4x4 matrix. */
	public static String formatRotationMatrixForEvent( float[] matrix )
	{
		return join( matrix );
	}

	public static String formatAccuracyForEvent( int accuracy )
	{
		return String.valueOf( accuracy );
	}
}
