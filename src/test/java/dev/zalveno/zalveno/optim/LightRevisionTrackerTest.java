/*
 * Checks that a section's light revision keeps rising across a clear, whether clear() is called
 * directly or happens when more sections are tracked than the size bound.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LightRevisionTrackerTest {
    @Test
    void aRevisionHandedOutBeforeAClearIsNeverHandedOutAgain() {
        long key = 0x5EC7_10A1L;
        LightRevisionTracker.clear();
        LightRevisionTracker.bump(key);
        int before = LightRevisionTracker.revision(key);
        LightRevisionTracker.clear();
        // The key is forgotten after the clear, yet its new revision must still be above the old
        // one.
        assertTrue(LightRevisionTracker.revision(key) > before);

        // The clear past the size bound: the 16,385th tracked section.
        LightRevisionTracker.bump(key);
        before = LightRevisionTracker.revision(key);
        for (long other = 1; other <= 16_384; other++) LightRevisionTracker.bump(key + other);
        assertTrue(LightRevisionTracker.revision(key) > before);
    }
}
