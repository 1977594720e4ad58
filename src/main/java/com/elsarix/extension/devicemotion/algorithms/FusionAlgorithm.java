/*
 * Accelerometer and magnetometer events only cache their latest values; each gyroscope event
 * turns, corrects and dispatches, so updates come at the gyroscope's rate.
 */
package com.elsarix.extension.devicemotion.algorithms;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.elsarix.extension.devicemotion.DeviceMotionOptions;

/**
 * Fuses the gyroscope, accelerometer and magnetometer where no rotation vector sensor does it:
 * each gyroscope reading turns the orientation by the angular rate, then moves it a small fixed
 * step toward the orientation that gravity and the magnetic field give. Updates are dispatched as
 * RotationVectorAlgorithm dispatches them.
 */
public class FusionAlgorithm extends RotationVectorAlgorithm
{
	/**
	 * Sensor timestamps are nanoseconds: a 20,000,000 ns gap gives dt 0.02 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Each gyroscope event closes 2% of the gap to the accelerometer-magnetometer orientation.
	 */
	private static final float CORRECTION_STEP = 0.02f;

	private static final int[] SENSORS = { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD };

	/** The orientation as a quaternion, w first. */
	private float[] _orientation = { 1, 0, 0, 0 };
	private long _timestamp = 0;
	private float[] _gravity = null;
	private float[] _geomagnetic = null;
	private final float[] _accelMagMatrix = new float[9];


	@Override
	public Boolean isSupported( SensorManager sensorManager, int format )
	{
		for (int type : SENSORS)
			if (sensorManager.getDefaultSensor( type ) == null)
				return false;
		return format == DeviceMotionOptions.FORMAT_EULER || format == DeviceMotionOptions.FORMAT_QUATERNION
				|| format == DeviceMotionOptions.FORMAT_ROTATIONMATRIX;
	}


	@Override
	public Boolean register( SensorManager sensorManager, int rate, int format, boolean autoOrient )
	{
		_format = format;
		_sensorManager = sensorManager;
		_autoOrient = autoOrient;
		boolean registered = true;
		// &= doesn't short-circuit, so all three sensors are tried; the result is true only if
		// each one registered.
		for (int type : SENSORS)
			registered &= _sensorManager.registerListener( this, _sensorManager.getDefaultSensor( type ), rate );
		return registered;
	}


	@Override
	public void onSensorChanged( SensorEvent event )
	{
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				// Cloned because Android may reuse an event's values array for later events.
				_gravity = event.values.clone();
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				_geomagnetic = event.values.clone();
				break;

			case Sensor.TYPE_GYROSCOPE:
				// The first gyroscope event of an instance has no interval, so it only records the
				// time; DeviceMotionManager builds a new instance per registration, so this
				// restarts each time.
				if (_timestamp != 0)
					rotate( event.values, (event.timestamp - _timestamp) * NS2S );
				_timestamp = event.timestamp;
				// getRotationMatrix returns false when gravity and field give no usable frame,
				// e.g. in free fall; then this update has the gyroscope turn alone.
				if (_gravity != null && _geomagnetic != null
						&& SensorManager.getRotationMatrix( _accelMagMatrix, null, _gravity, _geomagnetic ))
					correct( quaternionFromMatrix( _accelMagMatrix ) );
				// Stored w first, sent w last, the order in which a rotation vector sensor gives
				// its values.
				dispatch( new float[] { _orientation[1], _orientation[2], _orientation[3], _orientation[0] } );
				break;
		}
	}


	/** Turns the orientation by the angular rate (rad/s, device axes) over dt seconds. */
	private void rotate( float[] rate, float dt )
	{
		float magnitude = (float) Math.sqrt( rate[0] * rate[0] + rate[1] * rate[1] + rate[2] * rate[2] );
		// Avoids 0 / 0 in s; no rate means no turn.
		if (magnitude == 0)
			return;
		// E.g. rate (0, 0, 1.5708) and dt 0.02 give half 0.0157, s 0.01 and a step of (0.99988, 0,
		// 0, 0.0157), 1.8 degrees about z.
		float half = magnitude * dt / 2;
		float s = (float) Math.sin( half ) / magnitude;
		_orientation = multiplyQuat( _orientation, new float[] { (float) Math.cos( half ), rate[0] * s, rate[1] * s, rate[2] * s } );
	}


	/** Moves the orientation a fixed step toward target, along the shorter way, and normalises it. */
	private void correct( float[] target )
	{
		float dot = 0;
		for (int i = 0; i < 4; i++)
			dot += _orientation[i] * target[i];
		// q and -q are the same rotation; flipping a target with a negative dot product keeps the
		// blend on the shorter arc.
		float sign = dot < 0 ? -1 : 1;
		float norm = 0;
		for (int i = 0; i < 4; i++)
		{
			_orientation[i] += CORRECTION_STEP * (sign * target[i] - _orientation[i]);
			norm += _orientation[i] * _orientation[i];
		}
		// The blend leaves the unit sphere: (1,0,0,0) toward (0,1,0,0) gives (0.98, 0.02, 0, 0),
		// norm 0.9802, then (0.9998, 0.0204, 0, 0).
		norm = (float) Math.sqrt( norm );
		for (int i = 0; i < 4; i++)
			_orientation[i] /= norm;
	}


	/** The quaternion (w, x, y, z) of a 3x3 rotation matrix. */
	static float[] quaternionFromMatrix( float[] m )
	{
		// The identity gives w = 0.5·√4 = 1 and x, y, z of 0; max(0, …) stops rounding from going
		// negative under the root, and copySign takes each sign from an off-diagonal difference.
		return new float[] {
			0.5f * (float) Math.sqrt( Math.max( 0, 1 + m[0] + m[4] + m[8] ) ),
			0.5f * (float) Math.copySign( Math.sqrt( Math.max( 0, 1 + m[0] - m[4] - m[8] ) ), m[7] - m[5] ),
			0.5f * (float) Math.copySign( Math.sqrt( Math.max( 0, 1 - m[0] + m[4] - m[8] ) ), m[2] - m[6] ),
			0.5f * (float) Math.copySign( Math.sqrt( Math.max( 0, 1 - m[0] - m[4] + m[8] ) ), m[3] - m[1] ) };
	}
}
