/*
 * The same call and extras as opening a session, with reauthorise set to true.
 */
package com.elsarix.extension.facebookapi;

/**
 * requestPermissions(permissions, readOnly): the login activity, asked to re-authorise the session.
 */
public class FacebookAPIRequestPermissionsFunction extends FacebookAPIOpenSessionFunction
{
	@Override
	protected boolean reauthorise()
	{
		return true;
	}
}
