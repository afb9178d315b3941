/*
 * Hosts one WebView that opens either an asset page named by an intent extra, a saved WebView
 * state, or a URL from a string resource, and shows an ad below it. ChromeWebClient answers
 * geolocation prompts and database quota requests, while PageWebViewClient keeps the shared fields
 * currentUrl and loading up to date, sends special link schemes to other apps, and swaps a failed
 * main page for a blank page with a retry dialog. A geolocation prompt is parked in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers it under request code 1. Because the
 * options menu can be created after a load has begun, the loading flag lets onCreateOptionsMenu
 * restore the loading indicator.
 */
package com.mivorio.dev546104.app965903;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website730299 extends MivorioActivity {
	/**
	 * Set in onCreate and reset to null by onRenderProcessGone, so the lifecycle and menu handlers
	 * check it for null before use.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so refreshMenuItem and onPageFinished do nothing
	 * before then.
	 */
	MenuItem refreshItem;

	/**
	 * -1 marks the id as unset; onCreate replaces it with the default from AdIdProvider.
	 */
	int adId = -1;
	/**
	 * URL of the last page whose load started, excluding about:blank; refresh, retry and
	 * handleLoadError use it to find and reload the main page.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; the load-error dialog is shown only while this is true.
	 */
	private boolean resumed;
	private int navigationIndex = -1;
	/**
	 * While false, sms and smsto links go to an external app and the custom link branch in
	 * handleUrlOverride is skipped.
	 */
	private boolean useCustomLinkHandler = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
	 * still show the loading state.
	 */
	private boolean loading = false;

	/**
	 * While false, geolocation is left off in the settings and every prompt is answered with a
	 * denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Holds the WebView prompt awaiting an answer while a permission request or rationale dialog
	 * is open; onRequestPermissionsResult clears it and geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls the public no-argument WebView method with the given name through reflection; if the
	 * method is missing or throws, the error is ignored and nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			//noinspection EmptyCatchBlock
			try {
				//noinspection JavaReflectionMemberAccess
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {

			}
		}
	}

	/**
	 * Marks the refresh item in the ActionBar as loading. If no refresh item is
	 * available this function does nothing.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			// Expanding the action view shows the loading state; onPageFinished collapses it
			// again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website730299_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static ParentReachability activityHelper = new ParentReachability();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adId == -1) {
			adId = AdIdProvider.getDefaultId(this);
		}

		setToolbarTitle(R.string.Website730299_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// API 21 is needed for the mixed content mode and third-party cookie calls below.
		final boolean LOLLIPOP = Build.VERSION.SDK_INT >= 21;
		webView.getSettings().setDatabaseEnabled(true);
		final String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		if (LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
		// case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app through ACTION_VIEW with the server's MIME type; if
		// no app accepts it, IntentUtils.openUrl is tried with the URL.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}

		});

		// The extra may be missing, so pageUri can become null and is checked for null and empty
		// below.
		String pageUri = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUri = intent.getStringExtra("com.mivorio.dev546104.app965903.NAVIGATION_PAGE");
		}

		if (pageUri != null && !pageUri.equals("")) {
			final String prefix = "file:///android_asset/Website730299";
			pageUri = prefix + pageUri;
			webView.loadUrl(pageUri);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website730299_webview_content));
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page events can show or clear the loading state on this item.
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have started loading before the menu existed, so the loading state is applied
		// now.
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and falls through to the default handling
		// only when there is no history or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback when an option in the ActionBar is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is used instead of reload because after an error the WebView
					// shows about:blank, and reload would only reload the blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a request under code 1 with a parked prompt is handled here; anything else goes to
		// the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// an empty result counts as denied
			boolean allowed = grantResults.length > 0;
			// Any single result that is not granted denies access; for example {GRANTED, DENIED}
			// gives false.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}

			// The third argument false keeps the WebView from remembering the answer, so the
			// origin is asked again on its next request.
			geoCallback.invoke(geoOrigin, allowed, false);
			// Clearing the parked prompt keeps a later unrelated result from answering it a second
			// time.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which runs only when the intent has no page
			// extra.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example an estimate of 5 MB raises the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With both permissions granted, access is allowed at once; if no rationale is needed,
			// the system request is made directly; otherwise a rationale dialog comes first.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website730299.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website730299.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(Website730299.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Website730299.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Parked here until onRequestPermissionsResult receives the answer to request
					// code 1.
					geoCallback = callback;
					geoOrigin = origin;
					ActivityCompat.requestPermissions(Website730299.this, locationPermissions, 1);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					String msg = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK starts the system permission request, whose answer arrives in
							// onRequestPermissionsResult; Cancel denies the prompt.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website730299.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;

								default:
									break;
							}
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website730299.this);
					// Dismissing the dialog without a button, such as with the back key, also
					// denies the prompt.
					builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					});
					builder.create().show();
				}
			} else {
				// Geolocation is off, so every origin is denied and the answer is not remembered.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL routed through handleUrlOverride; when about:blank is requested it is replayed
		 * instead.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the main page in currentUrl, so a failed subresource
		 * such as an image is ignored; the page is swapped for about:blank and a dialog appears
		 * only if the activity is resumed and not finishing.
		 */
		private void handleLoadError(final WebView webView, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website730299.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still holds the failed URL because onPageStarted
								// skips about:blank, so Retry reloads the original page.
								webView.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI as lastUrl, then starts an intent built by IntentUtils from the URI and
		 * scheme; any exception shows a toast and returns false.
		 */
		private boolean openExternalUri(Uri uri, String tempUrl) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, tempUrl);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, or false
		 * to let the WebView load it; the first matching branch wins.
		 */
		private boolean handleUrlOverride(WebView webView, final Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isInternal(uri)) {
				if (!IntentUtils.tryOpenUri(Website730299.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the scheme-specific part, the number, is passed on, and ACTION_DIAL opens
				// the dialer without placing a call.
				final Uri phoneUri = UriFactory.build(UriUtils.getSpecificPart(uri), 5432);
				startIntentForUri(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			} else if (!useCustomLinkHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri newUri = UriFactory.build(uri, 5432);
				openExternalUri(newUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri newUri = UriFactory.build(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri newUri = UriFactory.build(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri newUri = UriFactory.build(uri, 5432);
				startIntentForUri(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri newUri = UriFactory.build(uri, 5383);
				startIntentForUri(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useCustomLinkHandler) {
				Uri tempUri = null;
				String tempUrl = null;
				try {
					if (UriUtils.isBlocked(uri)) {
						lastUrl = urlString;
						return false;
					}
					tempUri = UriFactory.build(uri);
					tempUrl = tempUri.toString();

					try {
						IntentUtils.openUrl(webView.getContext(), tempUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = tempUrl;
					return true;
				} catch (Exception ex) {
					// falls through to the failure message below
				}

				// A failure message is shown for the blocked, rebuilt or original URI, depending
				// on how far the try block got.
				if (UriUtils.isBlocked(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatMessage(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (tempUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(tempUri)), Toast.LENGTH_SHORT).show();
					lastUrl = tempUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;

				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// test if url is external
				Uri lastOverrideUri = Uri.parse(lastUrl);
				boolean isExternalUrl = false;

				if (lastOverrideUri != null) {
					String lastScheme = lastOverrideUri.getScheme();

					isExternalUrl = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				if (isExternalUrl) {
					handleUrlOverride(webView, lastOverrideUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary link is recorded and loaded by the WebView.
				lastUrl = urlString;
				return false;
			}
		}

		/**
		 * Starts an activity for the URI with the given action; on failure it shows the message
		 * unless it is 0, and returns false.
		 */
		private boolean startIntentForUri(String action, Uri uri, int message) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (message != 0)
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page makes the back key leave the activity rather than
			// return to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the failed URL for refresh and
			// retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			refreshMenuItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			Uri requestUri = request.getUrl();
			// The request URL is compared with currentUrl in handleLoadError, so failures of
			// subresources do nothing.
			handleLoadError(view, requestUri.toString());
		}

		@TargetApi(26)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the webview because the Webview render process has crashed.
			if (webView != null) {
				webView.destroy();
				// Setting the field to null makes the later null checks skip the destroyed
				// WebView; returning true tells the system the crash was handled and the app
				// continues.
				webView = null;
			}
			return true;
		}

		@TargetApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overrides pass the URL on to handleUrlOverride, so link handling is the same on
			// every API level.
			Uri requestUri = request.getUrl();
			return handleUrlOverride(view, requestUri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed, and nothing is loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			final Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}
	}

}
