/*
 * An Activity subclass with no members, so it adds no behavior.
 */
package com.cyvaria.myhouse1.app.main;

import android.app.Activity;

public class GCMRegisterTestActivity extends Activity {
}
