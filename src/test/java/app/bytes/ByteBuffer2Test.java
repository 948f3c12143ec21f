/*
 * Checks that ByteBuffer2 copies on wrap and on toByteArray, compares and hashes only its first
 * length bytes, prints lowercase hex, and rejects null with a message.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ByteBuffer2: a byte string held by value, apart from the arrays it came from or gives out. */
@RunWith(RobolectricTestRunner.class)
public class ByteBuffer2Test {
    @Test
    public void holdsItsOwnCopyAndComparesByContent() {
        byte[] data = {0x0a, (byte) 0xff, 0x10};
        ByteBuffer2 bytes = ByteBuffer2.wrap(data);
        // Writes to the source array and to a returned array must both leave the buffer's content
        // unchanged.
        data[0] = 0;
        bytes.toByteArray()[1] = 0;
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x10}, bytes.toByteArray());
        assertEquals("Bytes(0aff10)", bytes.toString());

        // Length 3 over a four-byte array ignores the extra byte, so equality and hashCode match
        // the wrapped three bytes.
        ByteBuffer2 same = new ByteBuffer2(new byte[]{0x0a, (byte) 0xff, 0x10, 0x7f}, 3);
        assertEquals(bytes, same);
        assertEquals(bytes.hashCode(), same.hashCode());
        // data now starts with 0, so a buffer wrapping it differs.
        assertNotEquals(bytes, ByteBuffer2.wrap(data));
        try {
            ByteBuffer2.wrap(null);
            fail("wrapped null");
        } catch (NullPointerException e) {
            assertEquals("data must be non-null", e.getMessage());
        }
    }
}
