// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): an ActionScript Array.
package com.adobe.fre;

public class FREArray extends FREObject
{
	private final FREObject[] elements;

	private FREArray(FREObject[] elements)
	{
		super(elements);
		this.elements = elements;
	}

	public static FREArray newArray(int numElements)
	{
		return new FREArray(new FREObject[numElements]);
	}

	public long getLength()
	{
		return elements.length;
	}

	public FREObject getObjectAt(long index)
	{
		return elements[(int) index];
	}

	public void setObjectAt(long index, FREObject value)
	{
		elements[(int) index] = value;
	}
}
