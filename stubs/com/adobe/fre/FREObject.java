// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): an ActionScript value handed
// to or returned from a function. Reading it as another type throws, as AIR's does.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	protected FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	/**
	 * Only a mismatch throws here; AIR's getters also throw for an invalid object or the wrong
	 * thread.
	 */
	private <T> T as(Class<T> type) throws FRETypeMismatchException
	{
		if (!type.isInstance(value))
			throw new FRETypeMismatchException("Not a " + type.getSimpleName() + ": " + value);
		return type.cast(value);
	}

	public String getAsString() throws FRETypeMismatchException
	{
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException
	{
		return as(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException
	{
		return as(Boolean.class);
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
