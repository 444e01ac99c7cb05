// Stand-in for the Airpush ad service's SDK, which can't be had here: it shows no ads,
// each member only logs what the real service would show.
package com.DydyyjSZ.HxorNjAO91938;

import android.content.Context;
import android.util.Log;

public class Airpush {

	private static final String TAG = "Airpush";

	private final Context context;

	public Airpush(Context context) {
		this.context = context;
	}

	public void startPushNotification(boolean test) {
		Log.i(TAG, "push notification for " + context.getPackageName() + (test ? " (test mode)" : ""));
	}

	public void startIconAd() {
		Log.i(TAG, "icon ad for " + context.getPackageName());
	}

	public void startSmartWallAd() {
		Log.i(TAG, "smart wall ad for " + context.getPackageName());
	}
}
