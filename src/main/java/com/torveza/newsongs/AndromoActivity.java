package com.torveza.newsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar and colours, and answers
 * the analytics and window questions each screen describes.
 */
public abstract class AndromoActivity extends Activity {

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first, or the toolbar lookup below finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
			}
		}
		// Read after setActionBar, so Up goes on the toolbar when one was installed. With no
		// toolbar and a theme without an action bar, this is null.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The toolbar's colours go out after onCreate, once the screen has inflated the views that
	 * take them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			// A theme id of 0 leaves the toolbar's colours as inflated and skips
			// onToolbarSwatchReady.
			if (toolbar != null && themeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeId);
				int background = ThemeUtils.getColorAttr(themed, android.R.attr.colorPrimary);
				int text = ThemeUtils.getPrimaryColor(themed);
				toolbar.setBackgroundColor(background);
				toolbar.setTitleTextColor(text);
				onToolbarSwatchReady(background, text);
			}
		}
	}

	/**
	 * Called only after the toolbar took its colours. The base does nothing.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The base ignores the inflater and showSearch and always returns true, so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void onDelayedAdLoad() {
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Tells whether a screen has a parent to go Up to.
	 */
	static class ParentChecker {

		/**
		 * True when one of the screen's parent names is another activity of this package.
		 */
		boolean isReachable(Activity activity, String style) {
			// Only screens of this base give parent names.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String packageName = activity.getPackageName();
			try {
				ActivityInfo[] activities = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
				for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
					// Parent names are relative to the package: "X" is looked up as packageName +
					// ".X".
					String parentClass = packageName + "." + parent;
					// The activities array is null when the package declares none.
					for (int i = 0; activities != null && i < activities.length; i++) {
						// A screen that names itself as its parent doesn't count.
						if (activities[i].name.equals(parentClass) && !parentClass.equals(activity.getClass().getName())) {
							return true;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			return false;
		}
	}
}
