/*
 * Maps an index in the activity_000_classes array to that activity's manifest label through the
 * package manager.
 */
package com.torveza.newsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class NameUtils {

	private NameUtils() {
	}

	/**
	 * The label of the index-th screen of activity_000_classes, or "" when there is none.
	 */
	static String getActivityName(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			// Array entries are relative class names joined to the package name; an entry naming
			// no declared activity ends in the catch and yields an empty label.
			ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[index]);
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
