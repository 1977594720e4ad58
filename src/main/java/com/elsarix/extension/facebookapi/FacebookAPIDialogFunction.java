/*
 * Packs an AIR dialog call into an Intent for FacebookAPIDialogActivity: the parallel key and
 * value arrays become a Bundle, the strings become extras named after the activity's extrasId, and
 * any BitmapData is copied into an Android Bitmap. Nothing is returned; a failure anywhere skips
 * starting the activity and is only logged.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import java.nio.ByteOrder;

/**
 * dialog(method, keys, values, callback, dialogMethod, image): starts the dialog activity, which
 * reports the outcome tagged with the callback. The image is optional.
 */
public class FacebookAPIDialogFunction implements FREFunction
{
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			FREArray keys = (FREArray) args[1];
			FREArray values = (FREArray) args[2];
			Bundle params = new Bundle();
			// Keys drive the loop: value i pairs with key i, and values past the last key are
			// ignored.
			for (int i = 0; i < keys.getLength(); i++)
			{
				String key = keys.getObjectAt( i ).getAsString();
				FREObject value = values.getObjectAt( i );
				try
				{
					// Boolean first, so an ActionScript true stays a boolean extra; anything
					// getAsBool rejects is stored as a string.
					params.putBoolean( key, value.getAsBool() );
				}
				catch (FRETypeMismatchException notBoolean)
				{
					params.putString( key, value.getAsString() );
				}
			}

			String extrasId = FacebookAPIDialogActivity.extrasId;
			Intent intent = new Intent( context.getActivity(), FacebookAPIDialogActivity.class );
			intent.putExtra( extrasId + ".method", args[0].getAsString() );
			intent.putExtra( extrasId + ".params", params );
			intent.putExtra( extrasId + ".callback", args[3].getAsString() );
			intent.putExtra( extrasId + ".dialogMethod", args[4].getAsString() );
			if (args.length > 5 && args[5] != null)
				intent.putExtra( extrasId + ".imageData", toBitmap( (FREBitmapData) args[5] ) );
			context.getActivity().startActivity( intent );
		}
		catch (Exception e)
		{
			Log.e( FacebookAPIExtension.ID, "FacebookAPIDialogFunction", e );
		}
		return null;
	}


	/** AIR's bits are 32-bit ARGB pixels, little-endian, row by row. */
	private static Bitmap toBitmap( FREBitmapData image ) throws Exception
	{
		image.acquire();
		// Worked: the bytes 33 22 11 FF read little-endian as 0xFF112233, that is alpha FF, red
		// 11, green 22, blue 33, the int layout createBitmap takes for ARGB_8888.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getBits().order( ByteOrder.LITTLE_ENDIAN ).asIntBuffer().get( pixels );
		Bitmap bitmap = Bitmap.createBitmap( pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888 );
		image.release();
		return bitmap;
	}
}
