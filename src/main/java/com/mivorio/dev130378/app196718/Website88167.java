/*
 * Shows a web page in a WebView under a toolbar, with a refresh menu item and a content ad.
 * onCreate configures the WebView and chooses the start page: an asset page named by an intent
 * extra if its path has no ".." segment, otherwise the saved WebView state, otherwise a URL from a
 * string resource. NavigationClient sends links with schemes such as tel, mailto and geo to other
 * apps through intents, and records lastUrl so that an about:blank load can be recovered.
 * ChromeEventClient answers geolocation prompts, keeping the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult receives request code
 * 1. The loading flag and refreshItem let the refresh animation start correctly whether the page
 * or the menu comes first.
 */
package com.mivorio.dev130378.app196718;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website88167 extends MivorioActivity {

  WebView webView;
  MenuItem refreshItem;

  /**
   * -1 means not yet resolved; onCreate fills it in once from AppIconResolver.
   */
  int pageMode = -1;
  private int lastMode = -1;
  /**
   * When true, sms links skip launchSms, and any link not matched by an earlier scheme branch goes
   * through the custom branch of handleUrl.
   */
  private boolean useCustomUrlHandling = false;
  /**
   * Set on page start and cleared on page finish; onCreateOptionsMenu reads it because the menu
   * may be created after loading has begun.
   */
  private boolean loading = false;

  /**
   * While false, every geolocation prompt is answered with a denial and the WebView setting is
   * never turned on.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Hold the WebView's pending geolocation answer while a permission request or rationale dialog
   * is open; onRequestPermissionsResult answers the callback and then clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private static String[] locationPermissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Returns whether the given page path has no ".." segment, so that it stays below the asset folder.
  private static boolean staysInAssetFolder(String path) {
    // Decoding first catches percent-encoded dots, and splitting on both slash kinds catches
    // Windows-style paths; for example "/a/%2E%2E/b" decodes to "/a/../b", the ".." segment is
    // found, and the method returns false.
    for (String segment : Uri.decode(path).split("[/\\\\]")) {
      if ("..".equals(segment.trim())) {
        return false;
      }
    }
    return true;
  }

  // Calls a no-argument WebView method by name, if it exists.
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod finds only public methods; if the name is absent on this platform level, the
        // call is skipped silently.
        final Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // ignore
      } catch (IllegalAccessException e) {
        // ignore
      } catch (InvocationTargetException e) {
        // ignore
      }
    }
  }

  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      // Expanding the action view shows the refresh animation; onPageFinished collapses it again.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website88167_activity_title);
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

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (pageMode == -1) {
      pageMode = AppIconResolver.resolve(this);
    }

    setToolbarTitle(R.string.Website88167_activity_title);

    // The sync manager must exist before getInstance is called in onResume, onPause and
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    // Handle web page
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeEventClient());
    if (this.geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new Website88167.NavigationClient());

    // Apply options
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // One flag drives pinch zoom, overview mode and the wide viewport together; the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          // If no app handles this URL with this MIME type, the URL is handed to
          // EmailSender.openUrl instead.
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          EmailSender.openUrl(webView.getContext(), url);
        }

      }
    });

    // Navigation
    String goHome = "";
    Intent i = getIntent();
    if (i != null) {
      goHome = i.getStringExtra("com.mivorio.dev130378.app196718.NAVIGATION_PAGE");
    }
    if ((goHome != null) && (!goHome.equals("")) && staysInAssetFolder(goHome)) {
      String actualWebUri = "file:///android_asset/Website88167" + goHome;
      webView.loadUrl(actualWebUri);
    } else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website88167_webview_content));
      }
    }

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
        AdSettings.Placement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);

    // If loading is in progress, initiate animation
    if (loading) {
      // Page loading started before the menu existed, so the animation is started now.
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
        AdSettings.Placement.CONTENT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the WebView history; the activity handles Back only when that
    // history is empty.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh: {
        if (webView != null) {
          webView.reload();
        }
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 1 matches the requestPermissions calls in ChromeEventClient; other codes, or a
    // result with no prompt waiting, go to the superclass.
    if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // An empty results array, as from an interrupted request, counts as denied.
    boolean allGranted = grantResults.length > 0;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        allGranted = false;
        break;
      }
    }
    // The false third argument asks the WebView not to remember this decision for the origin.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save the web state.
    webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  private final class ChromeEventClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size; for example, an estimate of 5 MB sets the quota to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
      if (Website88167.this.geolocationEnabled) {
        // Both location permissions are needed before the origin is allowed without asking.
        if (ContextCompat.checkSelfPermission(Website88167.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Website88167.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          Website88167.this.pendingGeoCallback = callback;
          Website88167.this.pendingGeoOrigin = origin;
          // Without a rationale to show, permissions are requested at once; otherwise a dialog
          // explains first, where OK requests them and Cancel or dismissal denies the origin.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Website88167.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                  !ActivityCompat.shouldShowRequestPermissionRationale(Website88167.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Website88167.this, Website88167.locationPermissions, 1);
          } else {
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website88167.this, Website88167.locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    Website88167.this.pendingGeoCallback.invoke(Website88167.this.pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Website88167.this.pendingGeoCallback.invoke(Website88167.this.pendingGeoOrigin, false, false);
              }
            };
            String message = Website88167.this.getString(R.string.location_permission_request);
            new AlertDialog.Builder(Website88167.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class NavigationClient extends WebViewClient {
    /**
     * The last URL this client handled or let load; the about:blank branch uses it to retry or
     * reload.
     */
    String lastUrl = "";

    @Override
    public final void onLoadResource(WebView view, String url) {

    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      Website88167.this.loading = false;

      // Stop animation, if present
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      Website88167.this.loading = true;

      // Initiate animation
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The request-based overload and the string overload both go through handleUrl; returning
      // true means the app took the link and the WebView does not load it.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and blocked from loading.
      if ((url == null) || (url.equals(""))) {
        lastUrl = url;
        return true;
      } else {
        return handleUrl(view, Uri.parse(url));
      }
    }

    private boolean handleUrl(WebView view, Uri uri) {
      String url = uri.toString();
      String scheme = uri.getScheme();
      // Branch order matters: tel, mailto, geo, market and vnd.youtube are taken before the
      // custom-handling branch, so custom handling never sees them.
      if (UriUtils.isMivorioLink(uri)) {
        boolean handled = EmailSender.openLink(Website88167.this, uri);
        if (!handled) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        launchAction(Intent.ACTION_DIAL,
            UriIntents.transform(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if ((!Website88167.this.useCustomUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchSms(UriIntents.transform(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriIntents.transform(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriIntents.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriIntents.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriIntents.transform(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (Website88167.this.useCustomUrlHandling) {
          Uri general = null;
          String generalUrl = null;
          try {
            // Under custom handling, web links still load inside the WebView.
            if (UriUtils.isWebLink(uri)) {
              lastUrl = url;
              return false;
            }
            general = UriIntents.resolve(uri);
            generalUrl = general.toString();
            try {
              EmailSender.openUrl(view.getContext(), generalUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(),
                  R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = generalUrl;
            return true;
          } catch (Exception ex) {
            // Fall through to the failure message below.
          }
          if (UriUtils.isWebLink(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT)
                .show();
            lastUrl = url;
            return true;
          } else {
            // A non-null general value means resolving succeeded and a later step failed, so the
            // message shows the resolved address.
            if (general != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(general)), Toast.LENGTH_SHORT).show();
              lastUrl = generalUrl;
              return true;
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT)
                  .show();
              lastUrl = url;
              return true;
            }
          }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // An about:blank load after an external scheme means that launch just failed, so it is
        // dispatched again; for example, lastUrl "tel:123" dials again. Any other lastUrl is
        // reloaded in place of the blank page.
        Uri lastUri = Uri.parse(lastUrl);
        boolean isExternalScheme = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          isExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }
        if (isExternalScheme) {
          // lastUrl was just loaded and so it failed.
          handleUrl(view, lastUri);
          return true;
        }
        view.loadUrl(lastUrl);
        return true;
      } else {
        // Every remaining URL loads normally in the WebView and is recorded.
        lastUrl = url;
        return false;
      }
    }

    private boolean launchSms(Uri uri, String scheme) {
      // Recorded before launching so that a following about:blank load can retry this link.
      lastUrl = uri.toString();
      try {
        final Intent intent = EmailSender.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
            .show();
      }
      return false;
    }

    private boolean launchAction(String action, Uri uri, int failureMessage) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        // A failure message of 0 means no toast is shown.
        if (failureMessage != 0) {
          Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }
  }
}
