/*
 * Tracks a three-day trial and whether the device holds a valid licence. The constructor restores
 * saved times and re-verifies the stored code. advance must be fed the wall clock and a monotonic
 * elapsed counter, and it moves lastWall forward only. left and redeem read that time.
 */
package com.dorvibex.examq.activation;

import java.security.PublicKey;

/** حالة فترة التجربة وإجازة الجهاز. */
public final class Trial {
    public static final long PERIOD = 3L * Licenses.DAY;
    public final String id;
    private final PublicKey key;
    private boolean paid;
    public long start;
    public long lastWall;
    public long lastElapsed;
    public String redeemed;

    public Trial(String id, PublicKey key, long start, long lastWall, long lastElapsed, String redeemed) {
        this.id = id; this.key = key; this.start = start; this.lastWall = lastWall; this.lastElapsed = lastElapsed;
        // A missing or invalid stored code leaves paid false and redeemed empty.
        this.paid = Licenses.deadline(key, id, redeemed) > 0; this.redeemed = paid ? Licenses.normalizeCode(redeemed) : "";
    }
    public boolean isPaid() { return paid; }
    public void advance(long now, long elapsed, boolean reliable) {
        // The first call starts the trial.
        if (start <= 0) { start = now; lastWall = now; lastElapsed = elapsed; return; }
        // الوقت المنقضي يُضاف فقط إن كان موثوقاً ولم يتراجع، والساعة لا ترجع إلى الوراء
        long add = reliable && elapsed >= lastElapsed ? elapsed - lastElapsed : 0;
        // Example: lastWall 1000, lastElapsed 500, clock set back to 900, elapsed 700, gives add
        // 200 and lastWall max(900, 1200) = 1200.
        lastWall = Math.max(now, Math.max(start, lastWall) + add);
        lastElapsed = elapsed;
    }
    /**
     * This also returns 0 when paid, so callers must check isPaid.
     */
    public long left() { return paid ? 0 : Math.max(0, PERIOD - (lastWall - start)); }
    public String redeem(String code) {
        if (paid) return "ok"; long until = Licenses.deadline(key, id, code);
        // A code is refused as expired if its expiry is at or before the latest time seen.
        if (until == 0) return "invalid"; if (lastWall >= until) return "expired";
        redeemed = Licenses.normalizeCode(code); paid = true; return "ok";
    }
}
