/*
 * Stand-in for the Flurry analytics service's agent: a plain stand-in with the two calls the app
 * makes; it records nothing and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
