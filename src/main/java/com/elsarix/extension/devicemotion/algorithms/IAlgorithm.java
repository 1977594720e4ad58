/*
 * Contract DeviceMotionManager drives: isSupported, then register, then unregister; as a
 * SensorEventListener an implementation receives the readings itself.
 */
package com.elsarix.extension.devicemotion.algorithms;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public interface IAlgorithm extends SensorEventListener
{
	Boolean isSupported( SensorManager sensorManager, int format );

	Boolean register( SensorManager sensorManager, int rate, int format, boolean autoOrient );

	void unregister();
}
