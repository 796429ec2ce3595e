/*
 * Checks that a StringTable loaded from a resource path reports a record count and returns records
 * by index, with an empty string for any index outside 0 to count minus 1 and for a resource that
 * does not exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringTableTest {

    @Test
    public void recordsAreReadUpToTheirZeroAndOutOfRangeGivesEmpty() {
        StringTable help = new StringTable("/h");
        assertTrue(help.count >= 9);
        assertEquals("0\uff1a\u5207\u6362\u6b66\u5668", help.get(7));
        assertEquals("", help.get(-1));
        assertEquals("", help.get(help.count));
    }

    @Test
    public void aMissingTableIsEmpty() {
        StringTable none = new StringTable("/none");
        assertEquals(0, none.count);
        assertEquals("", none.get(0));
    }
}
