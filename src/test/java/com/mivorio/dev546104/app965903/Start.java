/*
 * Resolves the launcher activity by querying the package manager for a MAIN/LAUNCHER intent in
 * this package. It builds that activity through create, start and resume, then prints its view
 * tree. When a screen name is given, it matches the name against HomeActivity.SCREENS by list
 * position and clicks that row. It takes the intent Robolectric recorded instead of launching,
 * builds that activity itself, runs the host and prints the result.
 */
package com.mivorio.dev546104.app965903;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: launches the manifest's MAIN/LAUNCHER activity and prints what
 * its screen shows; with -Dscreen=ClassName it then taps that screen in the list and prints it.
 * Run: mvn -q test -Dtest=Start [-Dscreen=Website730299]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The host is created before any activity is built, and run is called only once the chosen
		// screen is set up.
		AudioHost host = new AudioHost();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mivorio.dev546104.app965903");
		String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity home = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		print(home);
		String screen = System.getProperty("screen");
		if (screen == null || screen.isEmpty()) {
			return;
		}
		ListView list = home.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Row i is matched with SCREENS[i], so the list's order must match that array's order.
			if (HomeActivity.SCREENS[i].getSimpleName().equals(screen)) {
				list.performItemClick(list.getChildAt(i), i, i);
				Intent opened = shadowOf(home).getNextStartedActivity();
				Activity activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
						.asSubclass(Activity.class), opened).setup().get();
				host.run();
				print(activity);
				return;
			}
		}
		// Reached when no row's class has the given simple name.
		throw new IllegalArgumentException("no screen " + screen + " on the home screen");
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Hidden views are skipped together with all of their children. ListView and WebView are
	 * themselves ViewGroups, so they are checked before the generic branch. This prints a list's
	 * adapter items and a page's last URL instead of walking into their child views. A TextView
	 * with no text prints nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			for (int i = 0; i < ((ListView) view).getCount(); i++) {
				System.out.println("  " + ((ListView) view).getItemAtPosition(i));
			}
		} else if (view instanceof WebView) {
			System.out.println("  [web page] " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
