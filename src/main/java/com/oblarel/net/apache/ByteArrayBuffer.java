/*
 * Bytes are appended into a backing array that grows on demand, and toByteArray copies out only
 * the filled part.
 */
package com.oblarel.net.apache;

/**
 * A growable byte array for collecting a download chunk by chunk.
 */
public class ByteArrayBuffer {

    private byte[] buffer;
    /**
     * Count of filled bytes; it never exceeds buffer.length.
     */
    private int len;

    public ByteArrayBuffer(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        this.buffer = new byte[capacity];
    }

    public void append(byte[] b, int off, int length) {
        // A null source is ignored rather than rejected.
        if (b == null) {
            return;
        }
        if (off < 0 || length < 0 || off + length > b.length) {
            throw new IndexOutOfBoundsException("off: " + off + " len: " + length + " b.length: " + b.length);
        }
        int newLen = this.len + length;
        if (newLen > buffer.length) {
            // Grows to double the capacity or to exactly what is needed, whichever is larger:
            // capacity 8 holding 6 bytes plus 4 more grows to 16, and capacity 0 plus 5 grows to
            // 5.
            byte[] grown = new byte[Math.max(buffer.length << 1, newLen)];
            System.arraycopy(buffer, 0, grown, 0, this.len);
            buffer = grown;
        }
        System.arraycopy(b, off, buffer, this.len, length);
        this.len = newLen;
    }

    public byte[] toByteArray() {
        byte[] b = new byte[len];
        System.arraycopy(buffer, 0, b, 0, len);
        return b;
    }
}
