/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.nio.ByteBuffer;

/** A frame in I420; the camera stand-in fills each plane with one value, a plain picture. */
public class VideoFrame {
    /**
     * Declares no cropAndScale, which the org.webrtc buffer interface has.
     */
    public interface Buffer {
        int getWidth();
        int getHeight();
        I420Buffer toI420();
        void retain();
        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    /** A plain I420 picture: every pixel has the same Y, U and V. */
    static final class PlainBuffer implements I420Buffer {
        private final int width, height;
        private final ByteBuffer y, u, v;
        final int yValue, uValue, vValue;

        PlainBuffer(int width, int height, int yValue, int uValue, int vValue) {
            this.width = width;
            this.height = height;
            this.yValue = yValue;
            this.uValue = uValue;
            this.vValue = vValue;
            y = fill(width * height, yValue);
            u = fill(((width + 1) / 2) * ((height + 1) / 2), uValue);
            v = fill(((width + 1) / 2) * ((height + 1) / 2), vValue);
        }

        private static ByteBuffer fill(int size, int value) {
            byte[] plane = new byte[size];
            java.util.Arrays.fill(plane, (byte) value);
            return ByteBuffer.wrap(plane).asReadOnlyBuffer();
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public I420Buffer toI420() { return this; }
        /**
         * The reference count is not kept: these do nothing, where org.webrtc buffers count
         * references and free their memory when the count reaches zero.
         */
        @Override public void retain() {}
        @Override public void release() {}
        @Override public ByteBuffer getDataY() { return y.duplicate(); }
        @Override public ByteBuffer getDataU() { return u.duplicate(); }
        @Override public ByteBuffer getDataV() { return v.duplicate(); }
        @Override public int getStrideY() { return width; }
        @Override public int getStrideU() { return (width + 1) / 2; }
        @Override public int getStrideV() { return (width + 1) / 2; }
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
    public int getRotatedWidth() { return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight(); }
    public int getRotatedHeight() { return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth(); }
    public void retain() { buffer.retain(); }
    public void release() { buffer.release(); }
}
