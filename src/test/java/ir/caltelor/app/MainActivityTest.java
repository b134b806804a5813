/*
 * Robolectric tests for MainActivity that check, through the WebView it hosts, how it loads the
 * shop, filters links and downloads, offers files and the camera, handles back and app links, and
 * reports push tokens and device-lock results to the page. Each test builds a fresh activity
 * through start(), then reaches the WebView's clients and listeners through the RecordingWebView
 * shadow and calls them directly. The shadow's script list is what later assertions read, after
 * scripts() idles the main looper so posted work has run.
 */
package ir.caltelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Both shadows apply to every test here; registering RecordingWebView replaces the default WebView
 * shadow, which is what lets page() cast the extracted shadow to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.RecordingWebView.class })
public class MainActivityTest {
  // Expected fallback address, compared exactly with getLastLoadedUrl, so the trailing slash
  // matters.
  private static final String HOME = "https://www.shop.example/";

  /** The host's part that Robolectric lacks: the WebView's service worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Each call returns a new controller whose settings are null and whose client setter does
     * nothing, so any service-worker setup the activity performs has no effect.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script that the app hands the page, not only the last one. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Grows for the WebView's lifetime; tests clear it between phases so later assertions see only
     * new scripts.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recorded before delegating, so the superclass still tracks the last script for
      // getLastEvaluatedJavascript.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  // Runs before each test and so before start() builds any activity, giving the shadow a current
  // WebView package with a name and version during setup.
  @Before
  public void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  // Kept so a test can send newIntent to the same activity after start.
  private ActivityController<MainActivity> controller;

  private MainActivity start(Intent intent) {
    // setup() drives the activity through creation to resume; clearing started activities
    // afterwards drops anything launched during startup, so later getNextStartedActivity calls see
    // only what the test itself triggers.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(controller.get()).clearNextStartedActivities();
    return controller.get();
  }

  private MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  private static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  private static RecordingWebView page(MainActivity activity) {
    return Shadow.extract(webView(activity));
  }

  private static List<String> scripts(MainActivity activity) {
    // Idling first lets posted callbacks run; the live list is returned, so callers' clear()
    // empties the record itself.
    shadowOf(Looper.getMainLooper()).idle();
    return page(activity).scripts;
  }

  // A main-frame GET with a gesture and no redirect; only the URL differs between calls.
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  // createIntent returns plain GET_CONTENT of the one accepted type, which the non-image case
  // expects to see started unchanged.
  private static WebChromeClient.FileChooserParams accepting(String type) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] { type }; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    };
  }

  /** Opens the page's image chooser: a gallery of images, with whatever else the app offers. */
  private static Intent openImageChooser(MainActivity activity, ValueCallback<Uri[]> callback) {
    // The client must claim the request by returning true, and its chooser must be the next
    // activity started for a result.
    assertTrue(page(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, accepting("image/*")));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    assertEquals("image/*", gallery.getType());
    return chooser;
  }

  private static Uri captureUri(Intent chooser) {
    // The camera capture is expected as the first initial intent; with no initial intents this
    // throws rather than returning null.
    Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
  }

  @Test
  public void startLoadsTheShopInAHardenedWebView() {
    MainActivity activity = start();
    assertEquals(HOME, page(activity).getLastLoadedUrl());
    WebSettings settings = webView(activity).getSettings();
    String ua = settings.getUserAgentString();
    assertTrue(ua.endsWith(" IranGoldApp/1.0.13 AndroidShell"));
    // The marker appears exactly once only if its first and last positions match; appended twice,
    // indexOf would be smaller than lastIndexOf.
    assertEquals(ua.indexOf("IranGoldApp/"), ua.lastIndexOf("IranGoldApp/"));
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertFalse(settings.getAllowFileAccess());
    assertFalse(settings.getAllowUniversalAccessFromFileURLs());
  }

  @Test
  public void linksStayInAppOpenOutsideOrGoHome() {
    MainActivity activity = start();
    WebView view = webView(activity);
    WebViewClient client = page(activity).getWebViewClient();
    // Capacitor's own client, which the policy wraps, must allow both shop hosts.
    for (String url : new String[] { "https://shop.example/cart", "https://WWW.Shop.Example/zari-gold", "https://www.shop.example/administrator" }) {
      // False leaves the load to the WebView; host case does not matter, and /administrator passes
      // even though /admin paths are refused below.
      assertFalse(url, client.shouldOverrideUrlLoading(view, request(url)));
      assertNull(url, shadowOf(activity).getNextStartedActivity());
    }
    for (String url : new String[] { "https://maps.example.org/x", "tel:+982100000000" }) {
      // True with an ACTION_VIEW, BROWSABLE intent carrying the same data string means the link
      // went to another app.
      assertTrue(url, client.shouldOverrideUrlLoading(view, request(url)));
      Intent outside = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, outside.getAction());
      assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
      assertEquals(url, outside.getDataString());
    }
    // Dot segments, doubled slashes, plain http, local or single-label hosts, user info and /zari
    // (unlike /zari-gold) are all expected to send the WebView home instead.
    for (String url : new String[] { "https://www.shop.example/shop/../admin/x", "https://shop.example//irg-admin",
        "https://www.shop.example/zari", "http://www.shop.example/", "https://localhost/", "https://printer.local/",
        "https://intranet/", "https://user@www.shop.example/" }) {
      // Resetting to about:blank makes HOME as the last load prove a fresh redirect for this URL,
      // not a leftover.
      view.loadUrl("about:blank");
      assertTrue(url, client.shouldOverrideUrlLoading(view, request(url)));
      assertEquals(url, HOME, page(activity).getLastLoadedUrl());
      assertNull(url, shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void pageStartedOutsideTheShopGoesHome() {
    MainActivity activity = start();
    WebView view = webView(activity);
    WebViewClient client = page(activity).getWebViewClient();
    view.loadUrl("about:blank");
    client.onPageStarted(view, "https://www.shop.example/cart", null);
    // A start inside the shop triggers no load, so about:blank stays last.
    assertEquals("about:blank", page(activity).getLastLoadedUrl());
    client.onPageStarted(view, "https://elsewhere.example/", null);
    assertEquals(HOME, page(activity).getLastLoadedUrl());
  }

  @Test
  public void apkLinksOpenInChromeOnceAndTellThePage() {
    MainActivity activity = start();
    // The upper-case .APK extension still counts as a package link.
    String apk = "https://www.shop.example/dl/App.APK";
    assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), request(apk)));
    Intent chrome = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, chrome.getAction());
    assertEquals("com.android.chrome", chrome.getPackage());
    assertEquals(apk, chrome.getDataString());
    String status = page(activity).getLastEvaluatedJavascript();
    // The status script names three page elements and ends with a call carrying the quoted
    // message.
    assertTrue(status.contains("'update-btn','browser-update-btn','update-hint'"));
    assertTrue(status.endsWith("(" + JSONObject.quote("مرورگر باز شد. دانلود را تأیید کنید.") + ");"));
    // The download of the same link right after is not a second hand-off.
    page(activity).getDownloadListener().onDownloadStart(apk, "", "", "application/octet-stream", 1);
    // The same link right after the hand-off starts nothing; the next two cases show a non-package
    // download on the shop host is ignored, while the package MIME type on another host is handed
    // off.
    assertNull(shadowOf(activity).getNextStartedActivity());
    page(activity).getDownloadListener().onDownloadStart("https://www.shop.example/invoice?id=7", "", "", "application/pdf", 1);
    assertNull(shadowOf(activity).getNextStartedActivity());
    page(activity).getDownloadListener().onDownloadStart("https://cdn.example.net/get?id=7", "", "",
      "application/vnd.android.package-archive", 1);
    assertEquals("https://cdn.example.net/get?id=7", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void apkFallsBackToAnyBrowserOrSaysNoneIsThere() {
    MainActivity activity = start();
    Application app = RuntimeEnvironment.getApplication();
    // With activity checking on, only intents a registered activity resolves are recorded as
    // started; nothing handles the package-bound intent yet, so nothing starts and the page is
    // told no browser was found.
    shadowOf(app).checkActivities(true);
    WebViewClient client = page(activity).getWebViewClient();
    client.shouldOverrideUrlLoading(webView(activity), request("https://cdn.example.net/a.apk"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(page(activity).getLastEvaluatedJavascript().contains(JSONObject.quote("مرورگر روی گوشی پیدا نشد.")));
    // A browsable https viewer is registered; the retry must then target it through an intent with
    // no package set.
    ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    client.shouldOverrideUrlLoading(webView(activity), request("https://cdn.example.net/b.apk"));
    Intent fallback = shadowOf(activity).getNextStartedActivity();
    assertNull(fallback.getPackage());
    assertEquals("https://cdn.example.net/b.apk", fallback.getDataString());
  }

  @Test
  public void imageChooserOffersCameraAndHandsBackTheResult() {
    Application app = RuntimeEnvironment.getApplication();
    // Camera permission and a capture activity must exist before start for the chooser to include
    // the capture intent.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
    IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    MainActivity activity = start();
    List<Uri[]> answers = new ArrayList<>();
    Intent chooser = openImageChooser(activity, answers::add);
    Uri captured = captureUri(chooser);
    // The capture target is expected under the app's file provider authority.
    assertTrue(captured.toString().startsWith("content://ir.caltelor.app.fileprovider/"));
    // RESULT_OK with no data returns the capture Uri.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    assertEquals(captured, answers.get(0)[0]);
    Uri picked = Uri.parse("content://media/external/images/media/1");
    // With data, the picked Uri is returned instead; a cancel returns a null array, stored as null
    // at index two.
    shadowOf(activity).receiveResult(openImageChooser(activity, answers::add), Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked, answers.get(1)[0]);
    shadowOf(activity).receiveResult(openImageChooser(activity, answers::add), Activity.RESULT_CANCELED, null);
    assertNull(answers.get(2));
  }

  @Test
  public void imageChooserAsksForTheCameraAndLeavesOtherFilesToCapacitor() {
    MainActivity activity = start();
    // Robolectric's permission controller refuses what the test has not granted.
    Intent chooser = openImageChooser(activity, uris -> {});
    // Without the granted permission, the chooser asks for CAMERA and carries no capture intent.
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    // A non-image type is expected to start exactly the intent the params create.
    page(activity).getWebChromeClient().onShowFileChooser(webView(activity), uris -> {}, accepting("application/pdf"));
    Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, other.getAction());
    assertEquals("application/pdf", other.getType());
  }

  @Test
  public void backGoesBackInHistoryElseMovesTheTaskBack() {
    MainActivity activity = start();
    // With history, back calls goBack once and keeps the task; without it the task moves back and
    // the activity is not finishing.
    page(activity).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, page(activity).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    page(activity).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void appLinksLoadTheirSafeInAppUrl() {
    // Host case and the dot segment are normalised away, with the query kept.
    MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://WWW.shop.example/shop/../cart?x=1")));
    assertEquals("https://www.shop.example/cart?x=1", page(activity).getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example:8443/orders/#top")));
    assertEquals("https://shop.example/orders#top", page(activity).getLastLoadedUrl());
    // Each refused link leaves the previous in-app URL as the last load.
    for (String url : new String[] { "https://www.shop.example/admin", "https://a:b@www.shop.example/", "https://other.example/" }) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      assertEquals(url, "https://shop.example/orders#top", page(activity).getLastLoadedUrl());
    }
    // The first activity resolving a browsable shop link must be MainActivity itself.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")).addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(),
      activity.getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);
  }

  @Test
  public void notificationChannelPermissionAndPushToken() {
    MainActivity activity = start();
    NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("caltelor_default");
    // The channel is expected at high importance with vibration enabled.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertTrue(channel.shouldVibrate());
    // Every getToken() in one process returns the same token, so the expected script can be built
    // from it.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    String injected = "(function(t){window.__CALTELOR_NATIVE_FCM__=t;"
      + "if(window.IranGoldNative&&typeof window.IranGoldNative.ingestNativeToken==='function'){"
      + "window.IranGoldNative.ingestNativeToken(t);}})(" + JSONObject.quote(token) + ");";
    // contains rather than equals, since startup evaluates other scripts as well.
    assertTrue(scripts(activity).contains(injected));
    scripts(activity).clear();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // Granting notifications must inject the token exactly once more, and nothing else.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals(List.of(injected), scripts(activity));
    scripts(activity).clear();
    // Each finished page load injects the token again.
    page(activity).getWebViewClient().onPageFinished(webView(activity), HOME);
    assertTrue(scripts(activity).contains(injected));
  }

  @Test
  public void deviceLockFollowsTheKeyguardAndReportsPromptResults() {
    Application app = RuntimeEnvironment.getApplication();
    // The keyguard is marked secure before start so the first injected flag reads true.
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    MainActivity activity = start();
    assertTrue(scripts(activity).contains("window.__CALTELOR_DEVICE_SECURE__=true;"));
    Object lock = page(activity).getJavascriptInterface("IranGoldDeviceLock");
    assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(lock, "isSecure"));
    // isSecure reads the keyguard on each call, and the next finished page re-injects the new
    // value.
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(lock, "isSecure"));
    page(activity).getWebViewClient().onPageFinished(webView(activity), HOME);
    assertTrue(scripts(activity).contains("window.__CALTELOR_DEVICE_SECURE__=false;"));

    // Common prefix; each result adds the JSON-quoted request id and a boolean.
    String result = "(function(id,ok){if(typeof window.__CALTELOR_DEVICE_LOCK_RESULT__==='function'){"
      + "window.__CALTELOR_DEVICE_LOCK_RESULT__(id,!!ok);}})(";
    ReflectionHelpers.callInstanceMethod(lock, "verify", ClassParameter.from(String.class, "r1"));
    // Cleared after verify so only the prompt's outcome is counted.
    scripts(activity).clear();
    ShadowBiometricPrompt.failCurrentSessionOnce();
    // A single failed attempt reports nothing, as the session stays open.
    assertTrue(scripts(activity).isEmpty());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(List.of(result + "\"r1\",true);"), scripts(activity));
    ReflectionHelpers.callInstanceMethod(lock, "verify", ClassParameter.from(String.class, "r2"));
    scripts(activity).clear();
    // Cancelling reports false for the pending id.
    ShadowBiometricPrompt.cancelCurrentSession();
    assertEquals(List.of(result + "\"r2\",false);"), scripts(activity));
  }
}
