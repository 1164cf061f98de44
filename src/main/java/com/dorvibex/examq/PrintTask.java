/*
 * Sends a WebView's content to the system print service as an A4 job with no margins, using exam
 * as the job name when the title is empty. Any failure is shown in a toast, and the page is told
 * through window.__printDone, if it defines that function.
 */
package com.dorvibex.examq;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Toast;

public class PrintTask implements Runnable {
  final Activity activity;
  final WebView webView;
  final String title;

  public PrintTask(final Activity activity, final WebView webView, final String title) {
    this.activity = activity;
    this.webView = webView;
    this.title = title;
  }

  public void run() {
    try {
      // Fall back to a default job name when no title is given.
      final String target = title == null || title.length() == 0 ? "exam" : title;
      final PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
      manager.print(target, webView.createPrintDocumentAdapter(target),
        new PrintAttributes.Builder()
          .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
          .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
    } catch (Throwable error) {
      Toast.makeText(activity, "Print error: " + error, Toast.LENGTH_LONG).show();
      // Called only on failure, so the page can reset its print state when no job started.
      webView.evaluateJavascript("window.__printDone&&window.__printDone()", null);
    }
  }
}
