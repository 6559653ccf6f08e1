/*
 * Checks that BoundedInputStream reads, and reports as available, only a slice of the stream it
 * wraps, and that openResource returns a stream for some resource paths and null for others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class BoundedInputStreamTest {

    @Test
    public void givesOnlyItsWindowOfTheStream() throws Exception {
        // Arguments 2 and 3 leave bytes 12, 13 and 14: two bytes are skipped, then three are read,
        // so available counts down 3, 2, 0 and the fourth read gives -1.
        BoundedInputStream in = new BoundedInputStream(
                new ByteArrayInputStream(new byte[] {10, 11, 12, 13, 14, 15}), 2, 3);
        assertEquals(3, in.available());
        assertEquals(12, in.read());
        assertEquals(2, in.available());
        assertEquals(13, in.read());
        assertEquals(14, in.read());
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
    }

    @Test
    public void findsTheListedResourcesByTheirNormalizedPath() throws Exception {
        assertEquals(0, BoundedInputStream.openResource(BoundedInputStream.class, "/langs.utf8").read());
        assertNotNull(BoundedInputStream.openResource(BoundedInputStream.class, "/./fontMedium.font"));
        assertNotNull(BoundedInputStream.openResource(BoundedInputStream.class, "../text_en.utf8"));
        // A leading slash followed by .. gives null here, while the relative ../ path above still
        // finds its resource.
        assertNull(BoundedInputStream.openResource(BoundedInputStream.class, "/../langs.utf8"));
        assertNull(BoundedInputStream.openResource(BoundedInputStream.class, "/text.utf8"));
    }
}
