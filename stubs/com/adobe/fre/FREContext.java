// Stand-in for the Adobe AIR runtime's Java API (AIR is not served). The host's part, which AIR
// plays: setActivity gives the context its activity, and setStatusListener hears each status event.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	public interface StatusListener
	{
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusListener listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setStatusListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Calls the listener at once, on the caller's thread; AIR queues the event instead.
	 */
	public void dispatchStatusEventAsync(String code, String level)
	{
		if (listener != null)
			listener.onStatusEvent(code, level);
	}
}
