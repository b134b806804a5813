/*
 * Hosts the shop site inside the Capacitor bridge WebView and adds native rules around it.
 * onCreate registers the activity-result launchers, lets the bridge build its WebView, then adds
 * settings hardening, a JavaScript device-lock interface, a navigation policy that wraps the
 * existing client, APK download redirection, an image chooser and back handling. Every navigation
 * decision goes through classify, which sorts a URI into in-app, external or blocked; safeInAppUrl
 * reuses it to rebuild incoming app links. Native results (FCM token, device-secure flag, unlock
 * outcome, APK status text) reach the page through evaluateJavascript on the UI thread, with
 * strings escaped by JSONObject.quote. Pending chooser and unlock state lives in fields that are
 * cleared as each result is delivered.
 */
package ir.caltelor.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Page loaded whenever a main-frame navigation or page start is blocked; classify treats its
   * host as in-app, so reloading it cannot loop.
   */
  private static final String HOME_URL = "https://www.shop.example/";
  /**
   * Appended to the WebView user agent; hardenWebView skips the append when the "IranGoldApp/"
   * marker is already present.
   */
  private static final String APP_UA_TOKEN = " IranGoldApp/1.0.13 AndroidShell";
  private static final String CHANNEL_ID = "caltelor_default";
  private ActivityResultLauncher<String> notificationPermissionLauncher;
  private ActivityResultLauncher<String> cameraPermissionLauncher;
  private ActivityResultLauncher<Intent> fileChooserLauncher;
  /**
   * At most one outstanding chooser callback; finishPendingFileCallback nulls it before invoking,
   * so each callback receives exactly one value.
   */
  private ValueCallback<Uri[]> pendingFileCallback;
  /**
   * Output location given to the camera intent, returned as the result when the chooser reports OK
   * without a data URI.
   */
  private Uri pendingCaptureUri;
  /**
   * onPageFinished re-injects this when it holds at least 20 characters, otherwise it fetches the
   * token again.
   */
  private String cachedFcmToken = "";
  /**
   * Id sent by the page to verify, echoed back with the unlock outcome and reset to empty once
   * reported.
   */
  private String pendingDeviceLockRequestId = "";
  /**
   * Built on the first unlock request and reused afterwards, so its callback is registered only
   * once.
   */
  private BiometricPrompt deviceLockPrompt;
  /**
   * Together with lastApkBrowserUrl, this suppresses duplicate browser launches when both the
   * download listener and the navigation policy see the same APK URL.
   */
  private long lastApkBrowserAtMs = 0L;
  private String lastApkBrowserUrl = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Launchers are registered before the activity starts, as the result API requires; the
    // permission outcome is ignored and the token fetch runs either way.
    notificationPermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      allowed -> fetchAndInjectFcmToken()
    );
    // The chooser opens whether or not permission was granted; the flag only decides whether a
    // camera option is offered.
    cameraPermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      allowed -> launchImageChooser(allowed)
    );
    fileChooserLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      this::deliverChooserResult
    );
    super.onCreate(savedInstanceState);
    // bridge is created inside super.onCreate; without a WebView every later step is skipped,
    // including the notification setup.
    WebView webView = bridge == null ? null : bridge.getWebView();
    if (webView == null) return;
    hardenWebView(webView);
    installDeviceLockBridge(webView);
    // Wraps the WebViewClient the bridge already installed, so this must run after super.onCreate.
    installNavigationPolicy(webView);
    installApkDownloadHandler(webView);
    installFileChooser(webView);
    installBackNavigation(webView);
    // Handles the launching VIEW intent; onNewIntent repeats this for links that arrive later.
    openVerifiedAppLink(getIntent());
    ensureNotificationChannel();
    requestNotificationPermissionIfNeeded();
    fetchAndInjectFcmToken();
  }

  /** فایل .apk در WebView باز نمی‌شود؛ فقط مرورگر خارجی. */
  private void installApkDownloadHandler(WebView webView) {
    // Only APK responses are acted on; other downloads are ignored.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      if (url == null) return;
      // guessFileName uses the URL, Content-Disposition and MIME type, so an APK served from a URL
      // without an extension is still caught by its name.
      String guess = URLUtil.guessFileName(url, contentDisposition, mimetype);
      if (isApkMimeOrName(mimetype, guess) || isApkUrl(Uri.parse(url))) {
        openApkInChrome(url);
      }
    });
  }

  private static boolean isApkUrl(Uri uri) {
    if (uri == null) return false;
    String path = uri.getPath();
    // Only the path is tested, after lowercasing, so "/dl/App.APK" matches but an ".apk" inside
    // the query does not.
    return path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk");
  }

  private static boolean isApkMimeOrName(String mimetype, String guessedName) {
    if (mimetype != null && mimetype.contains("android.package-archive")) return true;
    return guessedName != null && guessedName.toLowerCase(Locale.ROOT).endsWith(".apk");
  }

  private void openApkInChrome(String url) {
    if (url == null || url.isEmpty()) return;
    long now = System.currentTimeMillis();
    // Example: the same URL at 1000 ms and again at 3000 ms is 2000 ms apart, under 2500, so the
    // second call is dropped; at 3600 ms it opens again. The timestamp moves only when a launch
    // proceeds.
    if (url.equals(lastApkBrowserUrl) && now - lastApkBrowserAtMs < 2500L) return;
    lastApkBrowserUrl = url;
    lastApkBrowserAtMs = now;
    Uri uri = Uri.parse(url);
    Intent chrome = new Intent(Intent.ACTION_VIEW, uri);
    chrome.addCategory(Intent.CATEGORY_BROWSABLE);
    chrome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The first attempt pins one browser package; if it is absent, ActivityNotFoundException falls
    // through to an unpinned intent that any handler may take.
    chrome.setPackage("com.android.chrome");
    try {
      startActivity(chrome);
      notifyWebUpdateStatus("مرورگر باز شد. دانلود را تأیید کنید.");
    } catch (ActivityNotFoundException ignored) {
      try {
        Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
        fallback.addCategory(Intent.CATEGORY_BROWSABLE);
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(fallback);
        notifyWebUpdateStatus("مرورگر باز شد. دانلود را تأیید کنید.");
      } catch (ActivityNotFoundException ignored2) {
        notifyWebUpdateStatus("مرورگر روی گوشی پیدا نشد.");
      } catch (Exception ignored2) {
        notifyWebUpdateStatus("باز کردن مرورگر ممکن نشد.");
      }
    }
  }

  /**
   * Writes the message into whichever of the three update elements exist; pages without them are
   * unchanged.
   */
  private void notifyWebUpdateStatus(String message) {
    if (message == null || bridge == null || bridge.getWebView() == null) return;
    final String safe;
    try {
      // quote yields a quoted, escaped JavaScript string literal, so the message enters the script
      // as an argument, not as code.
      safe = JSONObject.quote(message);
    } catch (Exception ignored) {
      return;
    }
    final String script =
      "(function(msg){var ids=['update-btn','browser-update-btn','update-hint'];"
      + "for(var i=0;i<ids.length;i++){var el=document.getElementById(ids[i]);"
      + "if(el){el.textContent=msg;}}})(" + safe + ");";
    // evaluateJavascript must run on the UI thread; posting lets callers on any thread use this.
    runOnUiThread(() -> {
      try {
        bridge.getWebView().evaluateJavascript(script, null);
      } catch (Exception ignored) {
        // WebView may not be ready.
      }
    });
  }

  /** Standard Android photo chooser plus an explicit camera capture option. */
  private void installFileChooser(WebView webView) {
    // Subclasses the bridge's chrome client so non-image choosers and all other callbacks keep the
    // bridge's behaviour.
    webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        WebChromeClient.FileChooserParams params
      ) {
        if (!acceptsImage(params)) {
          return super.onShowFileChooser(view, callback, params);
        }
        // Any earlier callback is finished with null so the WebView is not left waiting, then the
        // new one is stored.
        finishPendingFileCallback(null);
        pendingFileCallback = callback;
        if (hasCameraPermission()) {
          launchImageChooser(true);
        } else {
          cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
        // Returning true promises the WebView that the callback will be invoked later.
        return true;
      }
    });
  }

  private static boolean acceptsImage(WebChromeClient.FileChooserParams params) {
    String[] types = params == null ? null : params.getAcceptTypes();
    if (types == null) return false;
    for (String type : types) {
      if (type != null && type.toLowerCase(Locale.ROOT).contains("image")) {
        return true;
      }
    }
    return false;
  }

  private boolean hasCameraPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  private void launchImageChooser(boolean permissionGranted) {
    // Guards against a permission result arriving after the callback was already finished.
    if (pendingFileCallback == null) return;
    Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
    gallery.addCategory(Intent.CATEGORY_OPENABLE);
    gallery.setType("image/*");
    Intent chooser = Intent.createChooser(gallery, "انتخاب تصویر");
    pendingCaptureUri = permissionGranted ? createCaptureUri() : null;
    if (pendingCaptureUri != null) {
      Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
      camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The camera option is added only if an app resolves the capture intent; otherwise the URI
      // is dropped so an OK result cannot return it.
      if (camera.resolveActivity(getPackageManager()) != null) {
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
      } else {
        pendingCaptureUri = null;
      }
    }
    try {
      // If nothing can show the chooser, the page receives null, the same as a cancelled
      // selection.
      fileChooserLauncher.launch(chooser);
    } catch (ActivityNotFoundException ignored) {
      finishPendingFileCallback(null);
    }
  }

  private Uri createCaptureUri() {
    try {
      File directory = new File(getCacheDir(), "captures");
      // Any failure, including getUriForFile rejecting the ".fileprovider" authority or path,
      // returns null and the camera option is left out.
      if (!directory.exists() && !directory.mkdirs()) return null;
      // Named by the current millisecond; the file is not created here, the camera app writes to
      // it.
      File file = new File(directory, "caltelor-" + System.currentTimeMillis() + ".jpg");
      return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    } catch (Exception ignored) {
      return null;
    }
  }

  private void deliverChooserResult(ActivityResult result) {
    if (pendingFileCallback == null) return;
    Uri[] results = null;
    // Gallery picks return a data URI; camera captures written to EXTRA_OUTPUT usually return
    // none, so the prepared URI is used. Non-OK results deliver null.
    if (result != null && result.getResultCode() == RESULT_OK) {
      Intent data = result.getData();
      Uri selected = data == null ? null : data.getData();
      if (selected != null) {
        results = new Uri[] { selected };
      } else if (pendingCaptureUri != null) {
        results = new Uri[] { pendingCaptureUri };
      }
    }
    finishPendingFileCallback(results);
  }

  private void finishPendingFileCallback(Uri[] uris) {
    // Fields are cleared before the callback runs, so a late result finds nothing pending and does
    // nothing.
    ValueCallback<Uri[]> callback = pendingFileCallback;
    pendingFileCallback = null;
    pendingCaptureUri = null;
    if (callback != null) callback.onReceiveValue(uris);
  }

  /** کانال پایدار نوتیفیکیشن. */
  private void ensureNotificationChannel() {
    // Notification channels exist from API 26 onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // An existing channel is left untouched, so the name, importance and vibration apply only when
    // it is first created.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "اعلان‌های ایران گلد",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("اطلاعیه‌های حساب و سفارش‌های ایران گلد");
    channel.enableVibration(true);
    manager.createNotificationChannel(channel);
  }

  private void requestNotificationPermissionIfNeeded() {
    // POST_NOTIFICATIONS is a runtime permission from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    if (notificationPermissionLauncher != null) {
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }
  }

  /**
   * توکن FCM گرفته و به WebView تزریق می‌شود.
   */
  private void fetchAndInjectFcmToken() {
    try {
      // getToken completes asynchronously, possibly after the page loaded, which is why
      // onPageFinished also injects the token.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful() || task.getResult() == null) return;
        cachedFcmToken = task.getResult();
        injectFcmTokenIntoWebView(cachedFcmToken);
      });
    } catch (Exception ignored) {
      // FCM غیرفعال یا هنوز پیکربندی نشده.
    }
  }

  private void injectFcmTokenIntoWebView(String token) {
    // Values shorter than 20 characters are treated as no token.
    if (token == null || token.length() < 20 || bridge == null || bridge.getWebView() == null) return;
    final String safe;
    try {
      safe = JSONObject.quote(token);
    } catch (Exception ignored) {
      return;
    }
    final String script =
      "(function(t){window.__CALTELOR_NATIVE_FCM__=t;"
      + "if(window.IranGoldNative&&typeof window.IranGoldNative.ingestNativeToken==='function'){"
      + "window.IranGoldNative.ingestNativeToken(t);}})(" + safe + ");";
    runOnUiThread(() -> {
      try {
        bridge.getWebView().evaluateJavascript(script, null);
      } catch (Exception ignored) {
        // WebView ممکن است هنوز آماده نباشد.
      }
    });
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    openVerifiedAppLink(intent);
  }

  private void hardenWebView(WebView webView) {
    WebSettings settings = webView.getSettings();
    String ua = settings.getUserAgentString();
    if (ua == null || !ua.contains("IranGoldApp/")) {
      settings.setUserAgentString((ua == null ? "" : ua) + APP_UA_TOKEN);
    }
    // https pages may not load http subresources.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setGeolocationEnabled(false);
    disableFileUrlAccess(settings);
  }

  /**
   * Both settings are deprecated, so they sit in their own method to keep the suppression narrow.
   */
  @SuppressWarnings("deprecation")
  private static void disableFileUrlAccess(WebSettings settings) {
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
  }

  private void installNavigationPolicy(WebView webView) {
    // The bridge's client is captured before being replaced so the wrapper can delegate to it.
    final WebViewClient existing = webView.getWebViewClient();
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return true;
        return route(view, request.getUrl(), request.isForMainFrame(), existing, request);
      }
      // The string overload treats every URL as main frame and has no request, so an in-app URL is
      // simply loaded.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
        if (rawUrl == null) return true;
        return route(view, Uri.parse(rawUrl), true, existing, null);
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return existing != null ? existing.shouldInterceptRequest(view, request)
          : super.shouldInterceptRequest(view, request);
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Checks page starts that did not pass through shouldOverrideUrlLoading, such as loadUrl
        // calls; non-http(s) schemes are not checked here.
        if (url != null && shouldLeavePage(Uri.parse(url))) {
          view.stopLoading();
          view.loadUrl(HOME_URL);
          return;
        }
        if (existing != null) existing.onPageStarted(view, url, favicon);
      }
      @Override public void onPageFinished(WebView view, String url) {
        if (existing != null) existing.onPageFinished(view, url);
        // A new document starts with a fresh window, so the secure flag and token are sent again
        // after every load.
        injectDeviceSecureFlag();
        if (cachedFcmToken != null && cachedFcmToken.length() >= 20) {
          injectFcmTokenIntoWebView(cachedFcmToken);
        } else {
          fetchAndInjectFcmToken();
        }
      }
    });
  }

  private boolean route(WebView view, Uri uri, boolean mainFrame, WebViewClient existing, WebResourceRequest request) {
    // Subframe navigations skip the policy and are decided only by the wrapped client.
    if (!mainFrame) {
      return existing != null && request != null && existing.shouldOverrideUrlLoading(view, request);
    }
    Nav nav = classify(uri);
    // The APK check comes before acting on the classification, so an APK link on an allowed host
    // still leaves the WebView.
    if (isApkUrl(uri)) {
      openApkInChrome(uri.toString());
      return true;
    }
    if (nav == Nav.IN_APP) return existing != null && request != null
      && existing.shouldOverrideUrlLoading(view, request);
    if (nav == Nav.EXTERNAL) {
      openExternal(uri);
      return true;
    }
    // Blocked targets, for example http, javascript: or URLs with user info, are replaced by the
    // home page.
    view.loadUrl(HOME_URL);
    return true;
  }

  private void installBackNavigation(WebView webView) {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // At the first history entry the task moves to the background instead of the activity
        // finishing.
        if (webView.canGoBack()) webView.goBack();
        else moveTaskToBack(true);
      }
    });
  }

  private void openVerifiedAppLink(Intent intent) {
    if (intent == null || bridge == null || bridge.getWebView() == null) return;
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
    // Only links classified as in-app are loaded, in the form rebuilt by safeInAppUrl; other VIEW
    // intents are ignored.
    String url = safeInAppUrl(intent.getData());
    if (url != null) bridge.getWebView().loadUrl(url);
  }

  private void openExternal(Uri uri) {
    if (uri == null) return;
    if (isApkUrl(uri)) {
      openApkInChrome(uri.toString());
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      // With component and selector cleared, the system picks the handler from action, category
      // and data alone.
      intent.setComponent(null);
      intent.setSelector(null);
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      // No app can handle the link.
    }
  }

  private static boolean shouldLeavePage(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    // Only http(s) starts are policed; a plain http URL classifies as BLOCK and sends the page
    // home.
    if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
    return classify(uri) != Nav.IN_APP;
  }

  static Nav classify(Uri uri) {
    // A URI carrying user info before the host is blocked outright.
    if (uri == null || uri.getUserInfo() != null) return Nav.BLOCK;
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) return Nav.EXTERNAL;
    if (!"https".equals(scheme)) return Nav.BLOCK;
    String host = uri.getHost();
    if (host == null) return Nav.BLOCK;
    host = host.toLowerCase(Locale.ROOT);
    // Only the two fixed hosts stay in-app, and only outside the admin paths.
    if ("shop.example".equals(host) || "www.shop.example".equals(host)) {
      return isBlockedPath(uri.getPath()) ? Nav.BLOCK : Nav.IN_APP;
    }
    // Other dotted hosts open externally; single-label names, localhost and .local hosts are
    // blocked.
    if (host.contains(".") && !"localhost".equals(host) && !host.endsWith(".local")) return Nav.EXTERNAL;
    return Nav.BLOCK;
  }

  static boolean isBlockedPath(String path) {
    path = normalizePath(path);
    // The path is normalised first, so "/shop/../admin/" collapses to "/admin" and matches.
    return path.equals("/admin") || path.startsWith("/admin/")
      || path.equals("/irg-admin") || path.startsWith("/irg-admin/")
      || path.equals("/zari") || path.startsWith("/zari/");
  }

  static String safeInAppUrl(Uri uri) {
    if (classify(uri) != Nav.IN_APP) return null;
    // classify returned IN_APP, so the host is known to be non-null here.
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    String path = normalizePath(uri.getPath());
    // The URL is rebuilt from parts: scheme forced to https, host lowercased, port and user info
    // dropped, path normalised; query and fragment are copied still encoded.
    Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority(host).path(path);
    if (uri.getEncodedQuery() != null) builder.encodedQuery(uri.getEncodedQuery());
    if (uri.getEncodedFragment() != null) builder.encodedFragment(uri.getEncodedFragment());
    return builder.build().toString();
  }

  /**
   * Example: "/a/./b/../../../c" becomes "/c"; ".." above the root is discarded, empty segments
   * vanish and "/admin/" becomes "/admin".
   */
  private static String normalizePath(String path) {
    if (path == null || path.isEmpty()) return "/";
    String[] parts = path.split("/");
    ArrayDeque<String> stack = new ArrayDeque<>();
    for (String part : parts) {
      if (part.isEmpty() || ".".equals(part)) continue;
      if ("..".equals(part)) {
        if (!stack.isEmpty()) stack.removeLast();
      } else {
        stack.addLast(part);
      }
    }
    if (stack.isEmpty()) return "/";
    StringBuilder result = new StringBuilder();
    for (String part : stack) result.append('/').append(part);
    return result.toString();
  }

  private void installDeviceLockBridge(WebView webView) {
    // Page scripts reach the bridge under this name; the flag sent now may land before any page
    // exists, which onPageFinished covers.
    webView.addJavascriptInterface(new DeviceLockBridge(), "IranGoldDeviceLock");
    injectDeviceSecureFlag();
  }

  private boolean isDeviceSecureNow() {
    try {
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (km == null) return false;
      // API 23 and above use isDeviceSecure, older versions isKeyguardSecure; any error reports
      // the device as not secure.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return km.isDeviceSecure();
      }
      return km.isKeyguardSecure();
    } catch (Exception ignored) {
      return false;
    }
  }

  private void injectDeviceSecureFlag() {
    if (bridge == null || bridge.getWebView() == null) return;
    final boolean secure = isDeviceSecureNow();
    final String script =
      "window.__CALTELOR_DEVICE_SECURE__=" + (secure ? "true" : "false") + ";";
    runOnUiThread(() -> {
      try {
        bridge.getWebView().evaluateJavascript(script, null);
      } catch (Exception ignored) {
        // WebView may not be ready yet.
      }
    });
  }

  private void startDeviceUnlockPrompt(String requestId) {
    // A new request overwrites an id still pending, so only the latest one is reported.
    pendingDeviceLockRequestId = requestId == null ? "" : requestId;
    Executor executor = ContextCompat.getMainExecutor(this);
    if (deviceLockPrompt == null) {
      // The main executor delivers authentication callbacks on the UI thread.
      deviceLockPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          completeDeviceUnlock(true);
        }
        @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
          completeDeviceUnlock(false);
        }
        @Override public void onAuthenticationFailed() {
          // Let Android keep the prompt open for another attempt.
        }
      });
    }
    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
      .setTitle("ایران گلد")
      .setSubtitle("تأیید هویت")
      .setDescription("اثرانگشت، چهره، پین یا الگوی گوشی را تأیید کنید")
      .setAllowedAuthenticators(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL
      )
      .build();
    try {
      deviceLockPrompt.authenticate(promptInfo);
    } catch (Exception ignored) {
      // If authenticate throws, the page still receives a false result for the request.
      completeDeviceUnlock(false);
    }
  }

  private void completeDeviceUnlock(boolean success) {
    // The id is cleared before reporting, so any later callback reports an empty id.
    String requestId = pendingDeviceLockRequestId;
    pendingDeviceLockRequestId = "";
    if (bridge == null || bridge.getWebView() == null) return;
    final String safeId;
    try {
      safeId = JSONObject.quote(requestId == null ? "" : requestId);
    } catch (Exception ignored) {
      return;
    }
    final String script =
      "(function(id,ok){if(typeof window.__CALTELOR_DEVICE_LOCK_RESULT__==='function'){"
      + "window.__CALTELOR_DEVICE_LOCK_RESULT__(id,!!ok);}})("
      + safeId + "," + (success ? "true" : "false") + ");";
    runOnUiThread(() -> {
      try { bridge.getWebView().evaluateJavascript(script, null); } catch (Exception ignored) {}
    });
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, so verify posts to the UI
   * thread before showing the prompt.
   */
  private class DeviceLockBridge {
    @JavascriptInterface
    public boolean isSecure() {
      return isDeviceSecureNow();
    }

    @JavascriptInterface
    public void verify(String requestId) {
      final String id = requestId == null ? "" : requestId;
      runOnUiThread(() -> startDeviceUnlockPrompt(id));
    }
  }

  /**
   * Outcome of classify: IN_APP loads in the WebView, EXTERNAL hands off to another app, BLOCK
   * reloads home for main frames and ignores app links.
   */
  private enum Nav { IN_APP, EXTERNAL, BLOCK }
}
