package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class BoundedInputStreamTest {

    @Test
    public void givesOnlyItsWindowOfTheStream() throws Exception {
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
}
