/*
 * Hosts one WebView that runs the bundled web app, serves its files from assets and exposes
 * activation and print and share bridges to its scripts. Request interception limits loads to the
 * asset host and one outside API host, and navigation to a single external link. File choosing and
 * camera access are passed on to the system through request codes 77 and 78. Every bridge action
 * checks the activation gate, and the activity checkpoints it on pause.
 */
package com.dorvibex.examq;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
  Activation activation;

  /**
   * printer is replaced on each printHtml call; the field keeps the hidden view referenced while
   * it loads and prints.
   */
  WebView web, printer;
  /**
   * Pending page callbacks, each answered exactly once and then cleared.
   */
  ValueCallback<Uri[]> chooser;
  PermissionRequest pendingPerm;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Window w = getWindow();
    w.setStatusBarColor(Color.parseColor("#1f2f56"));
    w.setNavigationBarColor(Color.parseColor("#ffffff"));

    web = new WebView(this);
    setContentView(web);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // File and content URLs are off because pages reach assets only through serve.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setTextZoom(100); // ignore the system font scaling

    web.setWebViewClient(new WebViewClient() {
      // Requests to the Gemini API go to the network; everything else is
      // served from the bundled assets. Only one WhatsApp link is opened outside.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        String h = req.getUrl().getHost();
        // Returning null lets the WebView fetch this host from the network as usual.
        if ("generativelanguage.googleapis.com".equals(h)) return null;
        return serve(h, req.getUrl().getPath());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // All four checks must pass: a top-level navigation, started by a user tap, over https, to
        // the exact host and path.
        if (req.isForMainFrame() && req.hasGesture() &&
            "https".equals(uri.getScheme()) && "wa.me".equals(uri.getHost()) &&
            "/10000000000".equals(uri.getPath())) {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri)
              .addCategory(Intent.CATEGORY_BROWSABLE);
          try { startActivity(intent); }
          catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this,
                "تعذّر فتح واتساب. انسخ الرقم وراسل سامر مباشرة.", Toast.LENGTH_LONG).show();
          }
        }
        // Always true, so the WebView itself never navigates away; links that fail the checks are
        // simply dropped.
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      // File picker for file inputs in the page.
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams fp) {
        // A still-open earlier picker is finished with null before the new callback replaces it.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = cb;
        try { startActivityForResult(fp.createIntent(), 77); return true; }
        catch (Exception e) { chooser = null; return false; }
      }
      // Camera access for the page, requested at runtime when needed.
      @Override public void onPermissionRequest(final PermissionRequest req) {
        runOnUiThread(new Runnable() { public void run() {
          // Without the camera permission, the request is kept until onRequestPermissionsResult
          // answers it under code 78.
          if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPerm = req;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 78);
          } else req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        }});
      }
    });
    // The interfaces are registered before loadUrl so the first page load already sees
    // ExamActivation and Android.
    activation = new Activation(this);
    web.addJavascriptInterface(activation, "ExamActivation");
    web.addJavascriptInterface(new Bridge(), "Android");
    web.loadUrl("https://appassets.local/index.html");
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == 77 && chooser != null) {
      // parseResult gives null on cancel, which tells the page that nothing was picked.
      chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
      chooser = null; return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override public void onRequestPermissionsResult(int req, String[] p, int[] g) {
    if (req == 78 && pendingPerm != null) {
      // Granted only if the first result is granted; an empty result array counts as a denial.
      if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED)
        pendingPerm.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
      else pendingPerm.deny();
      pendingPerm = null;
    }
  }

  // Serves the app assets under www/; any other host is blocked.
  WebResourceResponse serve(String host, String path) {
    if (!"appassets.local".equals(host))
      return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null, null);
    // The bare root maps to index.html; any other path is appended to www, so /js/app.js opens
    // www/js/app.js.
    if (path == null || path.equals("/")) path = "/index.html";
    try {
      InputStream in = getAssets().open("www" + path);
      // The MIME type comes from the extension alone, e.g. /a.wasm gives application/wasm, and an
      // unknown extension falls back to application/octet-stream.
      String mime = path.endsWith(".html") ? "text/html"
        : path.endsWith(".js") ? "application/javascript"
        : path.endsWith(".css") ? "text/css"
        : path.endsWith(".wasm") ? "application/wasm" : "application/octet-stream";
      return new WebResourceResponse(mime, "utf-8", in);
    } catch (IOException e) {
      return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null);
    }
  }

  // Flush a clock checkpoint whenever the app leaves the foreground.
  @Override protected void onPause() {
    if (activation != null) activation.checkpoint();
    super.onPause();
  }

  // Back goes through the web page first; the app closes only when the page
  // does not report it as handled.
  @Override public void onBackPressed() {
    // The callback gets the JSON form of the result, so only a boolean true from onBack keeps the
    // app open; a missing handler yields "null" and closes it.
    web.evaluateJavascript("window.onBack && window.onBack()", new ValueCallback<String>() {
      public void onReceiveValue(String v) { if (!"true".equals(v)) finish(); }
    });
  }

  class Bridge {
    // Prints the current page.
    @JavascriptInterface public void printPage(String t) {
      // Each bridge method returns silently when activation refuses, and gives the page no error.
      if (!activation.allowed()) return;
      // Printing touches the WebView, so it runs on the UI thread.
      runOnUiThread(new PrintTask(MainActivity.this, web, t));
    }
    // Prints an HTML document rendered in a hidden WebView with scripts and
    // all resource requests disabled.
    @JavascriptInterface public void printHtml(final String html, final String title) {
      if (!activation.allowed()) return;
      runOnUiThread(new Runnable() { public void run() {
        printer = new WebView(MainActivity.this);
        printer.getSettings().setJavaScriptEnabled(false);
        printer.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView v, String url) {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // Margins are in mils, so 450 gives 0.45 inch on each side of A4; the job starts only
            // after the HTML has finished loading.
            pm.print(title, v.createPrintDocumentAdapter(title), new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .setMinMargins(new PrintAttributes.Margins(450, 450, 450, 450)).build());
          }
          // Every subresource is refused, so the printed page shows only the inline HTML; the base
          // URL only gives relative links an origin.
          @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null, null);
          }
        });
        printer.loadDataWithBaseURL("https://appassets.local/", html, "text/html", "utf-8", null);
      }});
    }
    // Opens the system share chooser with the given text.
    @JavascriptInterface public void shareText(final String text, final String subject) {
      if (!activation.allowed()) return;
      runOnUiThread(new Runnable() { public void run() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        // The subject doubles as the chooser title.
        startActivity(Intent.createChooser(i, subject));
      }});
    }
  }
}
