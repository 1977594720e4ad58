// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): thrown when an FREObject is
// read as a type it does not hold.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception
{
	public FRETypeMismatchException(String message)
	{
		super(message);
	}
}
