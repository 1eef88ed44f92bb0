/*
 * Checks two plain utility rules. StringUtils.checkLicenseKeyString accepts the sample key and
 * refuses both null and a string containing slashes and dots. CrashInfo counts crashes in a row,
 * and timeToStopApp turns true only after one crash more than MAX_CRASHES_IN_SEQUENCE, counting
 * only crashes that fall within SEQUENCE_WINDOW_MS of each other.
 */
package com.fm.libcore4all;

import com.fm.libcore4all.utils.CrashInfo;
import com.fm.libcore4all.utils.StringUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the utilities that the player's data rests on: the licence key's form check and the
 * crash-restart limit.
 */
public class UtilsRulesTest {

    @Test
    public void licenseKeyFormCheckAcceptsOnlyTheForm() {
        assertTrue(StringUtils.checkLicenseKeyString("AB12-cd34_ef56"));
        assertFalse(StringUtils.checkLicenseKeyString(null));
        assertFalse(StringUtils.checkLicenseKeyString("key/../path"));
    }

    @Test
    public void crashRestartsStopAfterTooManyCrashesInARow() {
        CrashInfo crashInfo = new CrashInfo();
        // Exactly MAX_CRASHES_IN_SEQUENCE crashes still let the app run. The next one makes
        // timeToStopApp true.
        for (int i = 0; i < CrashInfo.MAX_CRASHES_IN_SEQUENCE; i++) {
            crashInfo.incCrashInfo();
            assertFalse(crashInfo.timeToStopApp());
        }
        crashInfo.incCrashInfo();
        assertTrue(crashInfo.timeToStopApp());

        // Moves the last crash one millisecond past SEQUENCE_WINDOW_MS, so the next increment
        // starts the count again at 1.
        crashInfo.lastCrashTimeMs = System.currentTimeMillis() - CrashInfo.SEQUENCE_WINDOW_MS - 1;
        crashInfo.incCrashInfo();
        assertEquals("a crash long after the last one starts a new sequence", 1, crashInfo.crashSequenceCount);
        assertFalse(crashInfo.timeToStopApp());
    }
}
