/*
 * Restarts MainActivity after the device finishes booting or after this app's package is replaced,
 * unless the stored runInBackground preference is false; a missing preference counts as true. Both
 * branches log the action and the resolved home app, then start MainActivity in a new task with
 * the received action copied onto the intent.
 */
package com.sytatra.airserver.android.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class OnBootCompleteReceiver extends BroadcastReceiver {
	
	private static final String TAG = "OnBootCompleteReceiver";

	/**
	 * Resolves which package answers the home-screen intent; any exception during the lookup,
	 * including a missing match, makes it return null.
	 */
	private String getDefaultHomeApp(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return res.activityInfo.packageName;
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// Resolved once for both branches and may be null, in which case setPackage below places
		// no package restriction on the intent.
		String defaultLauncher = getDefaultHomeApp(context);

		if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("runInBackground", true)) {
				return;
			}
			Log.d(TAG, "onReceive: " + action + ", default launcher: " + defaultLauncher);
			Log.i(TAG, "Restarting MainActivity on boot");
			Intent startIntent = new Intent(context, MainActivity.class);
			// NEW_TASK is needed because a receiver context has no activity task; SINGLE_TOP
			// reuses MainActivity if it is already at the top.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startIntent.setAction(action);
			startIntent.setPackage(defaultLauncher);
			context.startActivity(startIntent);
		} else if (action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")) {
			if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("runInBackground", true)) {
				return;
			}
			Log.d(TAG, "onReceive: " + action + ", default launcher: " + defaultLauncher);
			Log.i(TAG, "Restarting MainActivity on update");
			Intent startIntent = new Intent(context, MainActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startIntent.setAction(action);
			startIntent.setPackage(defaultLauncher);
			context.startActivity(startIntent);
		}
	}

}
