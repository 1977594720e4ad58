/*
 * Defines the algorithm names and format codes shared by the algorithms, and turns a format name
 * into its integer code.
 */
package com.elsarix.extension.devicemotion;

public class DeviceMotionOptions 
{
    public static final String ALGORITHM_FUSION             = "fusion";
    public static final String ALGORITHM_NATIVE             = "native";
    
    
    public static final String FORMAT_STRING_EULER			= "euler";
    public static final String FORMAT_STRING_QUATERNION		= "quaternion";
    public static final String FORMAT_STRING_ROTATIONMATRIX = "rotationmatrix";
    
    public static final int FORMAT_EULER		= 0;
    public static final int FORMAT_QUATERNION		= 1;
    public static final int FORMAT_ROTATIONMATRIX		= 2;
    
    
    
    
    
    /**
     * Matches the exact lower-case names only. Any other string, such as "Euler", falls back to
     * FORMAT_QUATERNION (1), and a null argument throws NullPointerException.
     */
    public static int formatFromString( String formatString )
    {
    	if (formatString.equals(FORMAT_STRING_EULER))
    		return FORMAT_EULER;
    	else if (formatString.equals(FORMAT_STRING_QUATERNION))
    		return FORMAT_QUATERNION;
    	else if (formatString.equals(FORMAT_STRING_ROTATIONMATRIX))
    		return FORMAT_ROTATIONMATRIX;
    	return FORMAT_QUATERNION;
    }
    
}
