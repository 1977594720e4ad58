// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): an ActionScript BitmapData,
// whose bits hold one 32-bit ARGB pixel each, little-endian, row by row.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject
{
	private final int width;
	private final int height;
	private final ByteBuffer bits;

	public FREBitmapData(int width, int height, int[] argb)
	{
		super(argb);
		this.width = width;
		this.height = height;
		bits = ByteBuffer.allocate(argb.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		bits.asIntBuffer().put(argb);
	}

	/**
	 * Empty here; AIR locks the bitmap, and reads need it acquired until release.
	 */
	public void acquire()
	{
	}

	public void release()
	{
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public ByteBuffer getBits()
	{
		return bits.duplicate().order(ByteOrder.LITTLE_ENDIAN);
	}
}
