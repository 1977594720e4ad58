/*
 * Maps an algorithm name to a new IAlgorithm instance and holds at most one registered instance,
 * so each initialise works on a fresh algorithm and cleanup ends it.
 */
package com.elsarix.extension.devicemotion;

import android.hardware.SensorManager;

import com.elsarix.extension.devicemotion.algorithms.FusionAlgorithm;
import com.elsarix.extension.devicemotion.algorithms.IAlgorithm;
import com.elsarix.extension.devicemotion.algorithms.RotationVectorAlgorithm;

/**
 * Picks the algorithm for a name and keeps the one that is registered.
 */
public class DeviceMotionManager
{
	private IAlgorithm _algorithm = null;

	/**
	 * Returns a new instance on every call, or null for an unknown or null name, which both
	 * callers treat as unsupported.
	 */
	private static IAlgorithm algorithmFor( String algorithm )
	{
		if (DeviceMotionOptions.ALGORITHM_NATIVE.equals(algorithm))
			return new RotationVectorAlgorithm();
		if (DeviceMotionOptions.ALGORITHM_FUSION.equals(algorithm))
			return new FusionAlgorithm();
		return null;
	}

	public Boolean isAlgorithmSupported( SensorManager sensorManager, String algorithm, int format )
	{
		// A throwaway instance that is only asked, never registered.
		IAlgorithm candidate = algorithmFor( algorithm );
		return candidate != null && candidate.isSupported( sensorManager, format );
	}

	/**
	 * Ends a registration still running, then registers the chosen algorithm when it is supported
	 * for the format.
	 */
	public Boolean initialise( int rate, String algorithm, int format, boolean autoOrient, SensorManager sensorManager )
	{
		// Runs before the support check, so even a failed call ends the previous registration and
		// leaves none.
		cleanup();
		IAlgorithm candidate = algorithmFor( algorithm );
		if (candidate == null || !candidate.isSupported( sensorManager, format ))
			return false;
		// Kept even when register returns false, so a later cleanup still unregisters whatever
		// listeners did register.
		_algorithm = candidate;
		return _algorithm.register( sensorManager, rate, format, autoOrient );
	}

	public void cleanup()
	{
		if (_algorithm != null)
		{
			_algorithm.unregister();
			_algorithm = null;
		}
	}
}
