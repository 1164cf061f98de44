/*
 * Checks that the launcher intent the package manager resolves leads to MainActivity, and that the
 * started activity sets its window colours, its WebView settings and two script bridges, then
 * loads the bundled page. launch() is shared with MainActivityTest, which starts each test through
 * it, so both go through the same intent resolution and full lifecycle setup.
 */
package com.dorvibex.examq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// The app's start: `mvn -B test -Dtest=LaunchTest` runs MainActivity from its launcher intent.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /** Builds MainActivity from the intent that PackageManager resolves for the launcher. */
  static ActivityController<MainActivity> launch() {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.dorvibex.examq");
    // Fails here if the manifest's launcher entry names another activity; a null intent would
    // throw a NullPointerException instead.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // setup() runs create, start, post-create, resume and visible, so the page load has already
    // been issued when tests read the activity.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  @Test public void launcherOpensTheBundledPage() {
    MainActivity a = launch().get();
    assertEquals(Color.parseColor("#1f2f56"), a.getWindow().getStatusBarColor());
    assertEquals(Color.WHITE, a.getWindow().getNavigationBarColor());

    WebSettings s = a.web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertEquals(100, s.getTextZoom());

    ShadowWebView web = shadowOf(a.web);
    assertNotNull(web.getJavascriptInterface("ExamActivation"));
    assertNotNull(web.getJavascriptInterface("Android"));
    assertEquals("https://appassets.local/index.html", web.getLastLoadedUrl());

    // serve(host, path) is called directly, with no WebView request, to check the MIME type of the
    // page that was loaded.
    assertEquals("text/html", a.serve("appassets.local", "/index.html").getMimeType());
  }
}
