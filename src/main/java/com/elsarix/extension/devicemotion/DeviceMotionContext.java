/*
 * Exposes the device-motion functions to the runtime side and hands sensor work to a
 * DeviceMotionManager. getFunctions maps the string names the runtime calls to function objects.
 * The support check reads the SensorManager directly. Algorithm checks, registration and cleanup
 * all go through one manager, which is created lazily on first need and then kept for the life of
 * the context.
 */
package com.elsarix.extension.devicemotion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionImplementationFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionIsAlgorithmSupportedFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionIsSupportedFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionRegisterFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionUnregisterFunction;
import com.elsarix.extension.devicemotion.functions.DeviceMotionVersionFunction;
import com.elsarix.extension.devicemotion.functions.VDKFunction;

import java.util.HashMap;
import java.util.Map;

public class DeviceMotionContext extends FREContext 
{
	public static String VERSION = "1.5";
	public static String IMPLEMENTATION = "Android"; 
	
	
	public boolean initialised = false;
	
	private DeviceMotionManager manager = null;
	
	
	//
	// CONSTRUCTOR
	//
	
	public DeviceMotionContext()
	{
	}
	
	
	
	public void dispose()
	{
		
	}
	
	
	
	/**
	 * Builds a fresh map on every call. The keys are the exact names the runtime side looks
	 * functions up by, so renaming a key breaks that call.
	 */
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put( "isSupported",				new DeviceMotionIsSupportedFunction() );
		functionMap.put( "version",					new DeviceMotionVersionFunction() );
		functionMap.put( "implementation",			new DeviceMotionImplementationFunction() );
		functionMap.put( "vV2",						new VDKFunction() );
		
		functionMap.put( "isAlgorithmSupported",	new DeviceMotionIsAlgorithmSupportedFunction() );
		functionMap.put( "register",				new DeviceMotionRegisterFunction() );
		functionMap.put( "unregister",				new DeviceMotionUnregisterFunction() );
		
		return functionMap;
	}
	
	
	
    /**
     * True when the gyroscope, accelerometer and magnetometer are all present, or when a rotation
     * vector sensor alone is present. For example, a device with only an accelerometer and a
     * magnetometer returns false.
     */
    public Boolean isSupported( )
    {
        final SensorManager sm = ( ( SensorManager )getActivity().getSystemService( Context.SENSOR_SERVICE ) );
        if ( ( sm.getDefaultSensor( Sensor.TYPE_GYROSCOPE ) != null &&
                    sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ) != null &&
                    sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ) != null ) ||
                sm.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR ) != null )
        {
            return true;
        }
    	return false;
    }
    
    
    
    
    public Boolean isAlgorithmSupported( String algorithm, int format )
    {
    	// The manager is created by whichever of this method or registerListener runs first, and
    	// that same instance serves every later call.
    	if (manager == null)
    		manager = new DeviceMotionManager();
    	
        final SensorManager sm = ( ( SensorManager )getActivity().getSystemService( Context.SENSOR_SERVICE ) );
    	return manager.isAlgorithmSupported( sm, algorithm, format );
    }
    
    
    
    public Boolean registerListener( int rate, String algorithm, int format, boolean autoOrient )
    {
    	if (manager == null)
    		manager = new DeviceMotionManager();
    	
        // Returns whatever the manager's initialise reports. The SensorManager is fetched from the
        // activity again on each call.
        return manager.initialise( rate, algorithm, format, autoOrient, (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE) );
    }
    
    
    public Boolean unregisterListener( )
    {
    	Boolean result = false;
    	
    	// Returns true whenever a manager exists, even if no listener was ever registered. The
    	// manager is kept after cleanup, so a later registerListener reuses it.
    	if (manager != null)
    	{
    		manager.cleanup();
    		result = true;
    	}
    	
    	return result;
    }
    
    
}
