// Stand-in for the base activity that Amazon Appstore's DRM wrapping gives an app's activities
// (not served): a plain Activity.
package com.ttInject.adapt.activity;

import android.app.Activity;

public class BaseAdaptActivity extends Activity
{
}
