/*
 * Tests the website screen under Robolectric. The open helper builds the activity through setup
 * and idles the main looper so posted work finishes. The client helper pulls the WebViewClient
 * from the WebView's shadow, so tests can call its callbacks directly the way the page engine
 * would. The tests cover the home list entry, up navigation and the start page. They also cover
 * the load-error dialog and refresh, link schemes mapped to intents, toasts when nothing can open
 * a link, internal screen links, and the back key walking history.
 */
package com.mivorio.dev546104.app965903;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The page loaded when the intent carries no navigation page.
	 */
	private static final String HOME_PAGE = "file:///android_asset/Website730299/index.html";

	private Website730299 open(Intent intent) {
		ActivityController<Website730299> controller = Robolectric.buildActivity(Website730299.class, intent).setup();
		// Runs anything posted during setup, such as the first page load, before the test inspects
		// the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static WebViewClient client(Website730299 activity) {
		return shadowOf(activity.webView).getWebViewClient();
	}

	@Test
	public void homeListsAndOpensTheWebsite() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.getListView();
		assertEquals("Website", list.getAdapter().getItem(0));
		// The click passes no view, only position 0, which is the row asserted to read "Website".
		list.performItemClick(null, 0, 0);
		assertEquals(Website730299.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Up must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP set and finish this screen.
	 */
	@Test
	public void upReturnsHome() {
		Website730299 activity = open(null);
		assertTrue(activity.isParentReachable());
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadsItsPageOrTheNavigationPage() {
		assertEquals(HOME_PAGE, shadowOf(open(null).webView).getLastLoadedUrl());
		Intent intent = new Intent().putExtra("com.mivorio.dev546104.app965903.NAVIGATION_PAGE", "/about.html");
		assertEquals("file:///android_asset/Website730299/about.html", shadowOf(open(intent).webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsDialogWhoseRetryReloadsAndRefreshReloadsTheLastRealPage() {
		Website730299 activity = open(null);
		WebView webView = activity.webView;
		// Mimics the engine: the home page starts and fails with code -2. The activity is then
		// expected to have loaded about:blank, and the test reports that blank page starting too
		// before looking for the dialog.
		client(activity).onPageStarted(webView, HOME_PAGE, null);
		client(activity).onReceivedError(webView, -2, "net error", HOME_PAGE);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		client(activity).onPageStarted(webView, "about:blank", null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HOME_PAGE, shadowOf(webView).getLastLoadedUrl());

		// With about:blank showing, refresh must skip it and reload the last real page, HOME_PAGE.
		webView.loadUrl("about:blank");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(HOME_PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksStartTheMatchingIntent() {
		Website730299 activity = open(null);
		// tel maps to ACTION_DIAL, sms to ACTION_SENDTO, and the other schemes to ACTION_VIEW. In
		// every case the link itself is the intent's data. An https link returns false so the
		// WebView loads it.
		String[][] cases = {
				{"tel:123456", Intent.ACTION_DIAL},
				{"mailto:someone@example.com", Intent.ACTION_VIEW},
				{"geo:52.1,4.3", Intent.ACTION_VIEW},
				{"market://details?id=x", Intent.ACTION_VIEW},
				{"sms:123456", Intent.ACTION_SENDTO},
				{"vnd.youtube:abc", Intent.ACTION_VIEW},
		};
		for (String[] c : cases) {
			assertTrue(c[0], client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(c[0], c[1], started.getAction());
			assertEquals(c[0], c[0], started.getDataString());
		}
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
	}

	@Test
	public void linkWithNoAppShowsToast() {
		Website730299 activity = open(null);
		// With activity checking on, an intent that nothing resolves makes startActivity throw.
		// The app then shows its map-specific toast for a geo link.
		shadowOf(activity.getApplication()).checkActivities(true);
		client(activity).shouldOverrideUrlLoading(activity.webView, "geo:52.1,4.3");
		assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void internalLinkOpensTheNamedScreen() {
		Website730299 activity = open(null);
		shadowOf(activity.getApplication()).checkActivities(true);
		// The host part of a mivorio link names a screen class: HomeActivity opens, and an unknown
		// name shows the failed-to-open toast with the full link.
		client(activity).shouldOverrideUrlLoading(activity.webView, "mivorio://HomeActivity");
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		client(activity).shouldOverrideUrlLoading(activity.webView, "mivorio://Nothing");
		assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Nothing"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWalksTheHistory() {
		// The back key must be consumed and call goBack exactly once when the history holds two
		// pages.
		Website730299 activity = open(null);
		// the page engine's part: two pages were visited
		shadowOf(activity.webView).pushEntryToHistory(HOME_PAGE);
		shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/Website730299/about.html");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
	}
}
