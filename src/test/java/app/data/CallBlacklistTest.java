/*
 * Checks that CallBlacklist keeps one shared list and a status text, both set by setBlackList, and
 * stores each number in national form so that isBlacklisted can match it exactly.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blocked-number list that DataFile fills from the poll's "dymo" reply. */
@RunWith(RobolectricTestRunner.class)
public class CallBlacklistTest {

    @Test
    public void listIsStoredInNationalFormAndMatchedExactly() {
        // Spaces and newlines both separate entries; the +48, 0048 and bare 48 prefixes are
        // stripped, and 221234567 is kept as given.
        CallBlacklist.setBlackList("+48600123456 0048500111222\n48700111333 221234567", "v7");

        assertEquals("v7", CallBlacklist.getStatus());
        assertTrue(CallBlacklist.isBlacklisted("600123456"));
        assertTrue(CallBlacklist.isBlacklisted("500111222"));
        assertTrue(CallBlacklist.isBlacklisted("700111333"));
        assertTrue(CallBlacklist.isBlacklisted("221234567"));
        // Lookup does not normalize its argument, so a caller must pass normalizeNumber's result.
        assertFalse(CallBlacklist.isBlacklisted("+48600123456"));
        assertEquals("600123456", CallBlacklist.normalizeNumber("+48600123456"));

        // A second call replaces the whole list.
        CallBlacklist.setBlackList("111222333", "v8");
        assertFalse(CallBlacklist.isBlacklisted("600123456"));
    }
}
