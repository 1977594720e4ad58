/*
 * Turns Android rotation-vector sensor readings into orientation updates, sent as status events on
 * the extension's current context. register stores the requested format and auto-orient flag, then
 * subscribes this object to the default rotation vector sensor. Each reading arrives in
 * onSensorChanged and goes through dispatch, which builds Euler angles, a quaternion or a 4x4
 * rotation matrix. When auto-orient is on, the result is first rotated to match the display's
 * current rotation. Two 16-element buffers are held across readings and overwritten by each one,
 * and unregister stops the flow.
 */
package com.elsarix.extension.devicemotion.algorithms;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.elsarix.extension.devicemotion.DeviceMotionContext;
import com.elsarix.extension.devicemotion.DeviceMotionExtension;
import com.elsarix.extension.devicemotion.DeviceMotionOptions;
import com.elsarix.extension.devicemotion.events.DeviceMotionEvent;
import com.elsarix.extension.devicemotion.util.FREUtils;

public class RotationVectorAlgorithm implements IAlgorithm 
{
	public static String TAG = DeviceMotionExtension.ID + "::" + RotationVectorAlgorithm.class.getSimpleName();
	
	/**
	 * Format code set at register time. dispatch switches on it, and a value outside the three
	 * known codes makes dispatch send nothing.
	 */
	protected int _format = DeviceMotionOptions.FORMAT_QUATERNION;
	
	protected SensorManager _sensorManager;
	protected boolean _autoOrient = true;
	private Sensor _rotationVectorSensor = null;

    /**
     * Sixteen elements, so the SensorManager helpers treat it as a 4x4 matrix. The Euler path
     * keeps the raw matrix here and writes the display-adjusted one into _rotationMatrix.
     */
    private final float[] _rotationMatrixFromVector = new float[16];
    private final float[] _rotationMatrix = new float[16];
	
	
	
	
	/* (non-Javadoc)
	 * @see com.elsarix.extension.devicemotion.algorithms.IAlgorithm#isSupported(android.hardware.SensorManager, int)
	 */
	@Override
	public Boolean isSupported( SensorManager sensorManager, int format ) 
	{
		// Each of the three formats is supported when a rotation vector sensor is present. Unknown
		// codes always return false.
		Boolean supported = false;
		switch (format)
		{
			case DeviceMotionOptions.FORMAT_EULER:
			case DeviceMotionOptions.FORMAT_QUATERNION:
			case DeviceMotionOptions.FORMAT_ROTATIONMATRIX:
				supported = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
				break;
			default:
				supported = false;
				break;
		}
		return supported;
	}
	
	
    /**
     * Does nothing when register was never called, since _sensorManager is only set there.
     */
    public void unregister( )
    {
    	if (_sensorManager != null)
    		_sensorManager.unregisterListener( this );
    }
	
	
	
	@Override
	public Boolean register( SensorManager sensorManager, int rate, int format, boolean autoOrient ) 
	{
    	// dispatch reads _format and _autoOrient for every reading, so they are set before the
    	// listener is added.
    	_format = format;
        _sensorManager = sensorManager;
        _autoOrient = autoOrient;
        _rotationVectorSensor = _sensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
		// Returns the SensorManager's registration result unchanged; rate is passed straight
		// through as the sampling rate.
		return _sensorManager.registerListener( this, _rotationVectorSensor, rate );
	}


	
	
	
	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		FREUtils.log( TAG, "onAccuracyChanged" ); 
		// The context is read from the extension's static field on each callback, and the event is
		// dropped when none is set.
		DeviceMotionContext c = (DeviceMotionContext) DeviceMotionExtension.context;
		if (c != null)
			c.dispatchStatusEventAsync( DeviceMotionEvent.ACCURACY, DeviceMotionEvent.formatAccuracyForEvent(accuracy) );
	}


	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) 
			dispatch( event.values );
	}


	/**
	 * Sends the orientation that the rotation vector (x, y, z, w) gives, in the format asked for.
	 */
	protected void dispatch(float[] rotationVector) 
	{
		try
		{
			DeviceMotionContext c = (DeviceMotionContext) DeviceMotionExtension.context; 
			if (c == null) 
			{
				FREUtils.log( TAG, "ERROR::No Valid Context Found");
			}
			else
			{
				float[] quaternion = null;
				float[] euler = null;
	
				{
	                switch ( _format )
	                {
	                	case DeviceMotionOptions.FORMAT_EULER:
	                		{
	                			euler = new float[3];
		                		SensorManager.getRotationMatrixFromVector(_rotationMatrixFromVector, rotationVector);
		
				                // With auto-orient on, the axes are remapped for the display
				                // rotation. ROTATION_0 or any other value copies the matrix
				                // unchanged, so _rotationMatrix always holds this reading before
				                // getOrientation runs.
				                if ( _autoOrient )
				                {
				                    switch (c.getActivity().getWindowManager().getDefaultDisplay().getRotation())
				                    {
				                        case Surface.ROTATION_90:
				                            // For a quarter-turned display, device X is remapped
				                            // onto Y and device Y onto minus X; the other cases
				                            // use the matching pairs for a half and a
				                            // three-quarter turn.
				                            SensorManager.remapCoordinateSystem( _rotationMatrixFromVector,
				                                                                 SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_180:
				                            SensorManager.remapCoordinateSystem( _rotationMatrixFromVector,
				                                                                 SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_270:
				                            SensorManager.remapCoordinateSystem( _rotationMatrixFromVector,
				                                                                 SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_0:
				                        default:
				                        	System.arraycopy( _rotationMatrixFromVector, 0, _rotationMatrix, 0, _rotationMatrixFromVector.length );
				                    }
				                }
				                else
				                {
				                	System.arraycopy( _rotationMatrixFromVector, 0, _rotationMatrix, 0, _rotationMatrixFromVector.length );
				                }
				                // getOrientation fills azimuth, pitch and roll in radians, in that
				                // order. Only the pitch sign is then flipped before sending.
				                SensorManager.getOrientation(_rotationMatrix, euler);
		                		euler[1] = -euler[1];
	                			c.dispatchStatusEventAsync( DeviceMotionEvent.UPDATE_EULER, DeviceMotionEvent.formatEulerForEvent(euler) );
	                		}
	                		break;
	                		
	                	case DeviceMotionOptions.FORMAT_QUATERNION:
	                		{
	                			quaternion = new float[4];
	                			// The Android helper writes the quaternion as w, x, y, z, which
	                			// matches multiplyQuat's layout with the scalar at index 0.
	                			SensorManager.getQuaternionFromVector( quaternion, rotationVector );
	                			
				                if ( _autoOrient )
				                {
				                	// Angle of the display turn in radians. ROTATION_90 maps to
				                	// -π/2 and ROTATION_270 to +π/2, opposite in sign to the
				                	// turn's name.
				                	double rotAngle = 0;
				                    switch (c.getActivity().getWindowManager().getDefaultDisplay().getRotation())
				                    {
			                            case Surface.ROTATION_90:
			                            	rotAngle = -Math.PI/2.0;
	                                        break;
	                                        
		                                case Surface.ROTATION_180:
		                                	rotAngle = Math.PI;
		                                	break;
		                                	
		                                case Surface.ROTATION_270:
		                                	rotAngle = Math.PI/2.0;
		                                	break;
		                                	
		                                case Surface.ROTATION_0:
		                                default:
		                                	rotAngle = 0;
		                                	break;
						            }
				                    
				                    // Unit quaternion for a turn of rotAngle about the z axis,
				                    // (cos(a/2), 0, 0, sin(a/2)). For ROTATION_90, a = -π/2 gives
				                    // about (0.7071, 0, 0, -0.7071). For ROTATION_0 it is (1, 0,
				                    // 0, 0), so the product leaves the reading unchanged.
				                    float[] orient = new float[4];
				                    orient[0] = (float)Math.cos( rotAngle/2.0);
				                    orient[1] = 0;
				                    orient[2] = 0;
				                    orient[3] = (float)Math.sin( rotAngle/2.0);
				                    
				                    // The display turn is applied on the right of the sensor
				                    // quaternion. Quaternion products do not commute, so swapping
				                    // the arguments would give a different orientation.
				                    quaternion = multiplyQuat( quaternion, orient );
				                }
	                			
	                			// x and y are negated after any display adjustment, just before
	                			// sending, so the flip applies in every display rotation.
	                			quaternion[1] = -quaternion[1];
	                			quaternion[2] = -quaternion[2];
	                			c.dispatchStatusEventAsync( DeviceMotionEvent.UPDATE_QUATERNION, DeviceMotionEvent.formatQuaternionForEvent(quaternion) );
	                		}
	                		break;
	                		
	                	case DeviceMotionOptions.FORMAT_ROTATIONMATRIX:
	                		{
	                			// Here the matrix is built directly in _rotationMatrix. At
	                			// ROTATION_0, or any unlisted rotation, it is sent as built.
	                			SensorManager.getRotationMatrixFromVector(_rotationMatrix, rotationVector);
	                			
				                if ( _autoOrient )
				                {
				                    switch (c.getActivity().getWindowManager().getDefaultDisplay().getRotation())
				                    {
				                        case Surface.ROTATION_90:
				                            SensorManager.remapCoordinateSystem( _rotationMatrix,
				                                                                 SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_180:
				                            SensorManager.remapCoordinateSystem( _rotationMatrix,
				                                                                 SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_270:
				                            SensorManager.remapCoordinateSystem( _rotationMatrix,
				                                                                 SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
				                                                                 _rotationMatrix );
				                            break;
				
				                        case Surface.ROTATION_0:
				                        default:
				                        	break;
				                    }
				                }
	                			// Sends the shared 16-element buffer, which the next reading
	                			// overwrites.
	                			c.dispatchStatusEventAsync( DeviceMotionEvent.UPDATE_ROTATIONMATRIX, DeviceMotionEvent.formatRotationMatrixForEvent(_rotationMatrix) );
	                		}
	                		break;
	                }
				}
				
			}
		}
		catch (Exception e)
		{
			// Any exception while building or sending one reading is caught here, so it does not
			// leave the sensor callback and later readings still run.
			FREUtils.handleException(null, e);
		}
	}
	
	
	
	/**
	 * Hamilton product quat1 × quat2, with each quaternion stored as w, x, y, z. Example: (1, 0,
	 * 0, 0) × q gives q, since result[0] = q[0] and each other part reduces to q's own. The result
	 * is not normalised, and both arrays need at least four elements.
	 */
	float[] multiplyQuat( float[] quat1, float[] quat2 )
	{
		float[] result = new float[4];
		result[0] = quat1[0] * quat2[0] - quat1[1] * quat2[1] - quat1[2] * quat2[2] - quat1[3] * quat2[3];
		result[1] = quat1[1] * quat2[0] + quat1[0] * quat2[1] - quat1[3] * quat2[2] + quat1[2] * quat2[3];
		result[2] = quat1[2] * quat2[0] + quat1[3] * quat2[1] + quat1[0] * quat2[2] - quat1[1] * quat2[3];
		result[3] = quat1[3] * quat2[0] - quat1[2] * quat2[1] + quat1[1] * quat2[2] + quat1[0] * quat2[3];
		return result;
	}	
	
	


}
