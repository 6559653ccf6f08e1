/*
 * Checks that LimitedInputStream exposes only a window of its wrapped stream, and that
 * openResource resolves dot segments but refuses a path that climbs above the jar's root.
 */
package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LimitedInputStreamTest {

    @Test
    public void givesOnlyItsWindowOfTheStream() throws Exception {
        // Over bytes 20 to 25, the window begins at index 3 and is 2 bytes long: the reads give
        // 23, then 24, then -1, while available counts down from 2 to 0.
        LimitedInputStream in = new LimitedInputStream(
                new ByteArrayInputStream(new byte[] {20, 21, 22, 23, 24, 25}), 3, 2);
        assertEquals(2, in.available());
        assertEquals(23, in.read());
        assertEquals(1, in.available());
        assertEquals(24, in.read());
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
    }

    @Test
    public void resourceNamesDropDotSegmentsAndStayInsideTheJar() throws Exception {
        assertNotNull(LimitedInputStream.openResource(GameCanvas.class, "/./menu_en.utf8"));
        assertNotNull(LimitedInputStream.openResource(GameCanvas.class, "/x/../menu_en.utf8"));
        // Here ".." climbs above the root and null is expected, whereas "/x/../menu_en.utf8" above
        // resolves back to "/menu_en.utf8".
        assertNull(LimitedInputStream.openResource(GameCanvas.class, "/../menu_en.utf8"));
    }
}
