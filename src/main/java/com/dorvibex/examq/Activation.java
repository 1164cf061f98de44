/*
 * Keeps the trial and license state behind a JavaScript bridge and stores it in a private
 * preferences file. The constructor builds a device id, rebuilds a Trial from the stored fields,
 * then runs update and save once so values from the first run are written. Every entry point calls
 * update first, which feeds the current clocks and a same-boot flag into the Trial before anything
 * reads it. storageFailure is sticky: once a commit or setup step fails it is never cleared.
 */
package com.dorvibex.examq;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.dorvibex.examq.activation.Licenses;
import com.dorvibex.examq.activation.Trial;

import java.security.PublicKey;
import java.util.UUID;

public final class Activation {
  private final Context context;
  private final SharedPreferences prefs;
  private final Trial trial;
  private int boot;
  private boolean storageFailure;
  private long lastSaved;

  Activation(Context c) {
    context = c;
    prefs = c.getSharedPreferences("asailati_trial_v1", Context.MODE_PRIVATE);
    PublicKey key = null; String id = "";
    // Any exception here, including one from parsing the key, leaves key null and id empty and
    // marks storage as failed.
    try {
      key = Licenses.publicKey(KeyConfig.SETUP);
      String raw = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (raw == null || raw.isEmpty()) {
        // When ANDROID_ID is missing, a random UUID is created once and kept under fallback so
        // later launches reuse it; a failed commit marks storage as failed.
        raw = prefs.getString("fallback", "");
        if (raw.isEmpty()) {
          raw = UUID.randomUUID().toString();
          storageFailure = !prefs.edit().putString("fallback", raw).commit();
        }
      }
      id = Licenses.idFor(raw);
    } catch (Exception ignored) { storageFailure = true; }
    trial = new Trial(id, key, prefs.getLong("start", 0), prefs.getLong("wall", 0),
                      prefs.getLong("elapsed", 0), prefs.getString("code", ""));
    boot = prefs.getInt("boot", -1);
    update();
    save();
  }

  private void update() {
    long wall = System.currentTimeMillis();
    int current = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    // An unreadable or never-stored boot count (-1) never counts as the same boot: stored 5 and
    // current 5 gives true, but stored -1 always gives false.
    boolean sameBoot = current >= 0 && current == boot;
    trial.advance(wall, SystemClock.elapsedRealtime(), sameBoot);
    boot = current;
  }

  private void save() {
    // commit is synchronous, so ok reflects whether the write really landed; lastSaved tracks the
    // wall time of the last save for the throttle in state.
    boolean ok = prefs.edit()
      .putLong("start", trial.start)
      .putLong("wall", trial.lastWall)
      .putLong("elapsed", trial.lastElapsed)
      .putInt("boot", boot)
      .putString("code", trial.redeemed)
      .commit();
    if (!ok) storageFailure = true;
    lastSaved = trial.lastWall;
  }

  synchronized void checkpoint() { update(); save(); }

  @JavascriptInterface public synchronized String state() {
    // While unpaid, this saves at most once per 15 s of wall time: lastSaved 100000 with lastWall
    // 112000 skips the save. The second clause forces a save when no time is left and the last
    // save falls before the three-day mark.
    update();
    // 259200000 ms = 3 days after the trial start
    if (!trial.isPaid() && (trial.lastWall - lastSaved >= 15_000 ||
        (trial.left() == 0 && lastSaved < trial.start + 259_200_000L))) save();
    // Precedence is error, then paid, then trial, then locked, so a storage failure hides even a
    // paid state.
    String mode = storageFailure ? "error" : trial.isPaid() ? "paid" : trial.left() > 0 ? "trial" : "locked";
    return "{\"id\":\"" + trial.id + "\",\"mode\":\"" + mode + "\",\"left\":" + trial.left() + "}";
  }

  @JavascriptInterface public synchronized String redeem(String code) {
    update();
    // Refuses before touching the Trial if storage has already failed, and returns error instead
    // of the redeem result when this save fails.
    if (storageFailure) return "error";
    String result = trial.redeem(code);
    save();
    return storageFailure ? "error" : result;
  }

  @JavascriptInterface public void copyDeviceId() {
    // Not synchronized; the id is read once and the clipboard write is posted to the main thread,
    // because bridge calls arrive on a WebView background thread.
    String id = trial.id; if (id.isEmpty()) return;
    new Handler(Looper.getMainLooper()).post(() -> {
      ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      cb.setPrimaryClip(ClipData.newPlainText("أسئلتي", id));
    });
  }

  /**
   * Runs update but never saves, so frequent bridge checks do not write to storage.
   */
  synchronized boolean allowed() { update(); return !storageFailure && (trial.isPaid() || trial.left() > 0); }
}
