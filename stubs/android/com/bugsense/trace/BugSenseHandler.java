/*
 * Stand-in for the BugSense crash-reporting library, which no package registry serves. It has only
 * the member that EditMode calls and sends no crash report anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void setup(Context context, String apiKey) {
		Log.d("BugSenseHandler", "Crash reporting stand-in set up; reports stay on the phone");
	}
}
