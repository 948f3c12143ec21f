package app.bytes;

import util.IoUtils;

import java.util.Arrays;

/**
 * Value wrapper for a byte string.
 *
 * The input is copied on construction and a copy is returned from toByteArray.
 */
public final class ByteBuffer2 {
    public final byte[] bytes;

    /**
     * Copies the first length bytes; a length above data.length throws, and later changes to data
     * do not reach this object.
     */
    public ByteBuffer2(byte[] data, int length) {
        byte[] copy = new byte[length];
        this.bytes = copy;
        System.arraycopy(data, 0, copy, 0, length);
    }

    /**
     * Stores a copy of the supplied bytes without trimming the array.
     */
    public static ByteBuffer2 wrap(byte[] data) {
        if (data == null) throw new NullPointerException("data must be non-null");

        int length = data.length;
        if (length > data.length) {
            length = data.length;
        }

        return new ByteBuffer2(data, length);
    }

    /**
     * Returns a defensive copy of the stored bytes.
     */
    public final byte[] toByteArray() {
        // The caller gets its own array, so changes to it do not alter this buffer.
        byte[] copy = new byte[this.bytes.length];
        System.arraycopy(this.bytes, 0, copy, 0, this.bytes.length);
        return copy;
    }

    /**
     * Compares complete byte contents for value equality.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ByteBuffer2)) return false;
        byte[] otherBytes = ((ByteBuffer2) other).bytes;
        // Equality and hashCode both use content, so equal buffers hash alike and work as map
        // keys.
        return Arrays.equals(otherBytes, this.bytes);
    }

    /**
     * Hashes the byte contents.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    /**
     * Returns a readable representation of the contents.
     */
    @Override
    public final String toString() {
        return "Bytes(" + IoUtils.encode(this.bytes) + ")";
    }
}
