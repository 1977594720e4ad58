/*
 * Event codes in three groups, for session opening, permission requests and dialogs, each with an
 * opened or completed, a cancelled and an error outcome; every value equals its constant's name,
 * and that string is the code ActionScript receives.
 */
package com.elsarix.extension.facebookapi.events;

/**
 * Status event codes. The level of each is a JSON object with its data, error and callback.
 */
public class FacebookAPIEvent
{
	public static final String SESSION_OPENED = "SESSION_OPENED";
	public static final String SESSION_OPEN_CANCELLED = "SESSION_OPEN_CANCELLED";
	public static final String SESSION_OPEN_ERROR = "SESSION_OPEN_ERROR";

	public static final String REQUEST_PERMISSIONS_COMPLETED = "REQUEST_PERMISSIONS_COMPLETED";
	public static final String REQUEST_PERMISSIONS_CANCELLED = "REQUEST_PERMISSIONS_CANCELLED";
	public static final String REQUEST_PERMISSIONS_ERROR = "REQUEST_PERMISSIONS_ERROR";

	public static final String DIALOG_COMPLETED = "DIALOG_COMPLETED";
	public static final String DIALOG_CANCELLED = "DIALOG_CANCELLED";
	public static final String DIALOG_ERROR = "DIALOG_ERROR";
}
