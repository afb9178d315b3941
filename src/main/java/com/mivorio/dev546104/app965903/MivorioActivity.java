package com.mivorio.dev546104.app965903;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen, sets its Toolbar as the action bar, leads Up to the
 * parent (home) screen and asks the screen to load its ad once it is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether a parent screen of the activity can be opened. */
	public static class ParentReachability {
		public boolean isReachable(MivorioActivity activity, String style) {
			return parentClass(activity) != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/** The first of the parent class names that is an activity declared in the manifest, or null. */
	static Class<?> parentClass(MivorioActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
					activity.getPackageManager().getActivityInfo(new android.content.ComponentName(activity, parent), 0);
					return parent;
				}
			} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
				// not a reachable parent; try the next name
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShared) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called with the toolbar's background and text colours once they are known; -1 keeps the theme's. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called once the screen is up, to load its ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = isDetailActivity() ? null : parentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
