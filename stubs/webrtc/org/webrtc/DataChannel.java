/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.nio.ByteBuffer;

/** A labelled message channel; messages travel over the peer connection's socket. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public String label() { return label; }
    public State state() { return state; }
    /**
     * Always 0, and onBufferedAmountChange never fires, whereas WebRTC reports the bytes still
     * queued.
     */
    public long bufferedAmount() { return 0; }
    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return connection.sendMessage(label, buffer.binary, bytes);
    }

    void changeState(State next) {
        if (state == next) return;
        state = next;
        Observer listener = observer;
        if (listener != null) listener.onStateChange();
    }

    void receive(boolean binary, byte[] bytes) {
        Observer listener = observer;
        if (listener != null && state == State.OPEN) listener.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }

    public void close() {
        // Jumps to CLOSED and sends nothing, so the far channel stays OPEN; WebRTC passes through
        // CLOSING and closes both ends.
        changeState(State.CLOSED);
        connection.forget(this);
    }

    public void dispose() { close(); }
}
