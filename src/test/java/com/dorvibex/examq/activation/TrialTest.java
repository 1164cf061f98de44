package com.dorvibex.examq.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

public class TrialTest {
    static final long HOUR = 3_600_000L, T0 = 1_800_000_000_000L;

    @Test public void clockSetBackGivesNoTimeBack() {
        Trial t = new Trial("EQ-0000-0000-0000-0000", null, 0, 0, 0, "");
        t.advance(T0, 5_000, true);
        assertEquals(T0, t.start);
        assertEquals(Trial.PERIOD, t.left());
        // Within one boot the elapsed counter carries the time on.
        t.advance(T0 - HOUR, 5_000 + 2 * HOUR, true);
        assertEquals(T0 + 2 * HOUR, t.lastWall);
        // Across a reboot the counter means nothing, and the wall clock may not go back.
        t.advance(T0 - HOUR, 10 * HOUR, false);
        assertEquals(T0 + 2 * HOUR, t.lastWall);
        t.advance(T0 + Trial.PERIOD, 11 * HOUR, false);
        assertEquals(0, t.left());
    }

    @Test public void redeemPaysOnlyForAValidUnexpiredCode() throws Exception {
        KeyPair k = LicensesTest.keys();
        String id = Licenses.idFor("device-1");
        Trial t = new Trial(id, k.getPublic(), T0, T0 + HOUR, 0, "");
        assertEquals("invalid", t.redeem("EQ1.abc.def"));
        assertEquals("invalid", t.redeem(Licenses.issue(k.getPrivate(), Licenses.idFor("device-2"), T0 + 2 * HOUR)));
        assertEquals("expired", t.redeem(Licenses.issue(k.getPrivate(), id, T0 + HOUR)));
        assertFalse(t.isPaid());
        String code = Licenses.issue(k.getPrivate(), id, T0 + 2 * HOUR);
        assertEquals("ok", t.redeem(code));
        assertTrue(t.isPaid());
        assertEquals(0, t.left());

        // What Activation stores brings the licence back at the next launch; a foreign code doesn't.
        assertTrue(new Trial(id, k.getPublic(), t.start, t.lastWall, 0, t.redeemed).isPaid());
        assertFalse(new Trial(Licenses.idFor("device-2"), k.getPublic(), t.start, t.lastWall, 0, t.redeemed).isPaid());
    }
}
