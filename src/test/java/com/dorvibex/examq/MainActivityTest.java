/*
 * Drives MainActivity's WebView clients, bridges and activation object under Robolectric, one test
 * per behaviour the page relies on: asset serving and host blocking, the contact link, file
 * picking, camera permission, the back key, the trial clock, licence codes, the clipboard,
 * printing and sharing. setUp starts the activity through LaunchTest.launch() and keeps the
 * "Android" bridge, so each test begins from a newly launched activity in trial mode. Two shadows
 * cover platform parts Robolectric lacks: PrintService records print calls and can be made to
 * throw, and ChooserResult turns an activity result into the URI array a page callback receives.
 */
package com.dorvibex.examq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvibex.examq.activation.Licenses;
import com.dorvibex.examq.activation.LicensesTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Config registers both nested shadows for every test in the class, so PrintManager.print and
 * FileChooserParams.parseResult run through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PrintService.class, MainActivityTest.ChooserResult.class})
public class MainActivityTest {
  /** Receives print jobs as the phone's print service would; Robolectric has none. */
  @Implements(PrintManager.class)
  public static class PrintService {
    /**
     * Name and attributes of the last job; they stay null until print succeeds, which lets tests
     * assert that nothing was printed.
     */
    String name;
    PrintAttributes attributes;
    /**
     * Set by a test to make print throw before anything is recorded.
     */
    boolean broken;

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      if (broken) throw new IllegalStateException("no printer");
      this.name = name; this.attributes = attributes;
      return null;
    }
  }

  /** Answers parseResult as the phone's WebView provider does. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ChooserResult {
    @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
      // A cancelled result or a missing data intent gives null, which the page callback reads as
      // nothing picked; RESULT_OK with a content URI gives a one-element array.
      return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
    }
  }

  // Each test gets a new instance; trialRunsThreeDaysAcrossLaunches swaps it for a relaunched
  // activity.
  MainActivity a;
  // The object the page reaches as window.Android, read from the WebView's registered interfaces;
  // tests call its methods directly, as script would.
  MainActivity.Bridge android;

  @Before public void setUp() {
    // One boot throughout, so elapsed time counts toward the trial.
    Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    a = LaunchTest.launch().get();
    android = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
  }

  // Builds a main-frame GET request for url; gesture tells whether a user tap started it, which
  // the contact-link test uses to tell taps from scripted navigation.
  static WebResourceRequest request(final String url, final boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** A page's pending callback or permission request, recording what it was answered. */
  static class Answers extends PermissionRequest implements ValueCallback<Uri[]> {
    /**
     * Everything the code under test answered, in order: Uri arrays or null from file callbacks,
     * and "granted …" or "denied" strings from permission requests, so one list checks both kinds.
     */
    final List<Object> got = new ArrayList<>();
    public void onReceiveValue(Uri[] v) { got.add(v); }
    public Uri getOrigin() { return Uri.parse("https://appassets.local/"); }
    public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
    /**
     * Records only the first granted resource, which is enough because getResources asks for video
     * capture alone.
     */
    public void grant(String[] r) { got.add("granted " + r[0]); }
    public void deny() { got.add("denied"); }
  }

  // A single-file picker of any type; createIntent gives a GET_CONTENT intent, so the activity has
  // something to start for a result.
  static WebChromeClient.FileChooserParams picker() {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"*/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }

  // Shadow.extract reaches the PrintService shadow behind the activity's print manager, so tests
  // can read its fields or set broken.
  PrintService printService() { return Shadow.extract(a.getSystemService(Context.PRINT_SERVICE)); }

  // Parses the JSON string the activation object hands the page; tests read its mode, left and id
  // keys.
  JSONObject state() throws Exception { return new JSONObject(a.activation.state()); }

  @Test public void servesAssetsAndBlocksOtherHosts() throws Exception {
    assertEquals("text/html", a.serve("appassets.local", "/").getMimeType());
    // An unknown asset path answers a 404 response rather than null.
    assertEquals(404, a.serve("appassets.local", "/missing.js").getStatusCode());
    WebViewClient client = shadowOf(a.web).getWebViewClient();
    // Null lets the WebView load the request itself: this API host is let through, while another
    // outside host gets a 403 response.
    assertNull(client.shouldInterceptRequest(a.web, request("https://generativelanguage.googleapis.com/v1/models", false)));
    assertEquals(403, client.shouldInterceptRequest(a.web, request("https://example.com/", false)).getStatusCode());
  }

  @Test public void pageCallsEveryBridge() throws Exception {
    // Reads the served page as UTF-8 and checks that it mentions each bridge method, the contact
    // link, the file and camera inputs and both callbacks the activity evaluates; a missing entry
    // fails with that text as the message.
    String page = new String(a.serve("appassets.local", "/").getData().readAllBytes(), "UTF-8");
    for (String use : new String[]{"ExamActivation.state()", "ExamActivation.redeem(", "ExamActivation.copyDeviceId()",
        "https://wa.me/10000000000", "Android.printPage(", "Android.printHtml(", "Android.shareText(",
        "<textarea", "type=\"file\"", "getUserMedia(", "window.onBack", "window.__printDone"})
      assertTrue(use, page.contains(use));
  }

  @Test public void contactLinkOpensOutsideOnlyOnATap() {
    WebViewClient client = shadowOf(a.web).getWebViewClient();
    // Both calls return true, so the WebView never navigates, yet neither starts an activity: the
    // first lacks a tap, the second is a different number.
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://wa.me/10000000000", false)));
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://wa.me/10000000001", true)));
    assertNull(shadowOf(a).getNextStartedActivity());

    // Only the exact link with a tap starts a browsable VIEW intent that carries the URL.
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://wa.me/10000000000", true)));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://wa.me/10000000000", view.getDataString());

    // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
    // test reaches the activity's failure toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(a.web, request("https://wa.me/10000000000", true));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تعذّر فتح واتساب"));
  }

  @Test public void fileChooserAnswersThePageOnce() {
    WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
    Answers first = new Answers(), second = new Answers();
    // Returning true tells the WebView the callback will be answered; the chooser is started with
    // request code 77.
    assertTrue(chrome.onShowFileChooser(a.web, first, picker()));
    assertEquals(77, shadowOf(a).getNextStartedActivityForResult().requestCode);
    // A second input while the first chooser is open: the first is told nothing was picked.
    chrome.onShowFileChooser(a.web, second, picker());
    // The first callback got exactly one value, null.
    assertEquals(Collections.singletonList(null), first.got);

    Uri picked = Uri.parse("content://files/1");
    // The result goes to the second chooser's intent, and ChooserResult turns RESULT_OK with data
    // into a one-element array for the callback then pending.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{picked}, (Uri[]) second.got.get(0));

    Answers cancelled = new Answers();
    chrome.onShowFileChooser(a.web, cancelled, picker());
    // A cancelled result with no data still answers the callback with null, so the page's input is
    // not left waiting.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(Collections.singletonList(null), cancelled.got);
  }

  @Test public void cameraIsGrantedOnlyWithThePermission() {
    WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
    String[] camera = {Manifest.permission.CAMERA};
    Answers asked = new Answers();
    chrome.onPermissionRequest(asked);
    // Without the CAMERA permission the request is held unanswered while the runtime prompt with
    // code 78 is shown.
    assertEquals(78, shadowOf(a).getLastRequestedPermission().requestCode);
    assertTrue(asked.got.isEmpty());
    a.onRequestPermissionsResult(78, camera, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(Collections.singletonList("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked.got);

    // A denial and an empty grant array, which the platform passes when the request is
    // interrupted, both end in deny.
    for (int[] refusal : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
      Answers denied = new Answers();
      chrome.onPermissionRequest(denied);
      a.onRequestPermissionsResult(78, camera, refusal);
      assertEquals(Collections.singletonList("denied"), denied.got);
    }

    // Once the permission is held, the request is granted at once with no prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Answers held = new Answers();
    chrome.onPermissionRequest(held);
    assertEquals(Collections.singletonList("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.got);
  }

  @Test public void backAsksThePage() {
    a.onBackPressed();
    // Back does not finish directly; it asks the page's onBack handler.
    assertEquals("window.onBack && window.onBack()", shadowOf(a.web).getLastEvaluatedJavascript());
    // A script result of "true" keeps the activity; "null", which the expression gives when onBack
    // is absent or returns nothing, lets it finish.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(a.isFinishing());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(a.isFinishing());
  }

  @Test public void trialRunsThreeDaysAcrossLaunches() throws Exception {
    assertEquals("trial", state().getString("mode"));
    // Three days is 259,200,000 ms; up to a minute of slack covers time already counted since
    // launch.
    assertTrue(state().getLong("left") > 3 * 86_400_000L - 60_000);

    // The shadow clock moves one day, and onPause is what saves the elapsed time.
    ShadowSystemClock.advanceBy(Duration.ofDays(1));
    a.onPause();
    // After a reboot only what the pause saved counts.
    Settings.Global.putInt(a.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
    a = LaunchTest.launch().get();
    long left = state().getLong("left");
    // Only the saved day counts after the reboot, so left lies between 2 days less a minute and
    // 172,800,000 ms.
    assertTrue(left > 2 * 86_400_000L - 60_000 && left <= 2 * 86_400_000L);
  }

  @Test public void redeemRefusesEmptyAndForeignCodes() throws Exception {
    assertEquals("invalid", a.activation.redeem(""));
    // A well-formed code for this id with the largest deadline, signed with a key pair the test
    // made, is refused, and the mode stays trial.
    String foreign = Licenses.issue(LicensesTest.keys().getPrivate(), state().getString("id"), Long.MAX_VALUE);
    assertEquals("invalid", a.activation.redeem(foreign));
    assertEquals("trial", state().getString("mode"));
  }

  @Test public void copiesTheDeviceId() throws Exception {
    a.activation.copyDeviceId();
    // idle() runs any work copyDeviceId queued on the main looper before the clipboard is read.
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("أسئلتي", cb.getPrimaryClip().getDescription().getLabel());
    assertEquals(state().getString("id"), cb.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void printsThePageOnA4WithoutMargins() {
    // An empty name still prints under the job name "exam", on A4 with no minimum margins.
    android.printPage("");
    assertEquals("exam", printService().name);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, printService().attributes.getMediaSize());
    assertEquals(PrintAttributes.Margins.NO_MARGINS, printService().attributes.getMinMargins());
  }

  @Test public void failedPrintIsToldToUserAndPage() {
    printService().broken = true;
    // With the print service throwing, the user sees a toast and the page's __printDone callback
    // still runs, so the page is not left waiting.
    android.printPage("exam");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print error"));
    assertEquals("window.__printDone&&window.__printDone()", shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void printsHtmlInAHiddenViewOnceLoaded() {
    android.printHtml("<p>س1</p>", "أسئلتي");
    WebView printer = a.printer;
    // The hidden print view has JavaScript off and answers asset requests with 403, so the given
    // HTML prints as it is.
    assertFalse(printer.getSettings().getJavaScriptEnabled());
    assertEquals("<p>س1</p>", shadowOf(printer).getLastLoadDataWithBaseURL().data);
    WebViewClient client = shadowOf(printer).getWebViewClient();
    assertEquals(403, client.shouldInterceptRequest(printer, request("https://appassets.local/a.css", false)).getStatusCode());
    // Nothing prints before the load finishes.
    assertNull(printService().name);

    client.onPageFinished(printer, "https://appassets.local/");
    assertEquals("أسئلتي", printService().name);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, printService().attributes.getMediaSize());
    // Margins are in mils, so 450 on each side is 0.45 inch, about 11.4 mm.
    assertEquals(new PrintAttributes.Margins(450, 450, 450, 450), printService().attributes.getMinMargins());
  }

  @Test public void sharesTextThroughAChooser() {
    android.shareText("س1", "أسئلتي");
    // A chooser wraps a plain-text SEND intent; the title is used both as the chooser title and as
    // the subject.
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("أسئلتي", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("أسئلتي", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("س1", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void lockedAppNeitherPrintsNorShares() throws Exception {
    // Three days use up the whole trial, so mode turns locked with zero left, and the print and
    // share calls below have no effect.
    ShadowSystemClock.advanceBy(Duration.ofDays(3));
    assertEquals("locked", state().getString("mode"));
    assertEquals(0, state().getLong("left"));
    android.printPage("exam");
    android.printHtml("<p>س1</p>", "exam");
    android.shareText("س1", "exam");
    assertNull(printService().name);
    // printer staying null shows that no hidden print view was even created.
    assertNull(a.printer);
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
