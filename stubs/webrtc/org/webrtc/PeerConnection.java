/*
 * Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM. Only the
 * classes and members FNF calls, with plain behaviour that lets calls run between two processes on
 * one machine: offers and answers are SDP text listing the transceivers; each PeerConnection
 * listens on a loopback TCP port and gives it as its one ICE host candidate; once both
 * descriptions are set, the offerer dials the answerer's candidate, and when the socket connects
 * ICE and the connection go CONNECTED (a closed socket makes them DISCONNECTED). Data channel
 * messages and media travel over that socket: each sending, enabled video track sends a packet
 * every 100 ms with the plain colour of the camera frame, which the receiving track hands to its
 * sinks; each sending, enabled audio track sends what the audio device module records, every
 * 10 ms, and the far side's module plays it. onTrack fires for the remote description's sending m-lines, and
 * getStats reports the transport, the selected pair, its host candidates and bytes both ways.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    /**
     * COMPLETED is never reported by this stub, and ICE goes FAILED only when dialling fails, not
     * after connectivity checks time out as in WebRTC.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Only STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER and CLOSED are ever entered here; the
     * pranswer states are not.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static Builder builder(String url) { return new Builder(List.of(url)); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        /**
         * This class never reads either field: it gathers only its loopback host candidate and
         * always writes unified-plan style SDP, whereas WebRTC gets STUN and TURN candidates from
         * these servers.
         */
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        default void onConnectionChange(PeerConnectionState state) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        default void onIceCandidateError(IceCandidateErrorEvent event) {}
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        /**
         * This stub never calls onRenegotiationNeeded, onIceConnectionReceivingChange,
         * onIceCandidatesRemoved, onAddStream, onRemoveStream or onIceCandidateError; WebRTC fires
         * onRenegotiationNeeded when tracks, transceivers or a first data channel are added.
         */
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** Every connection this process has open, so the network can be cut under all of them. */
    private static final List<PeerConnection> LIVE = new CopyOnWriteArrayList<>();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    /** Observer callbacks run here, one at a time, as on WebRTC's signalling thread. */
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-signaling"));
    private final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "webrtc-media"));
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final String session = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private String ufrag = newUfrag();
    private String applicationMid;
    private int nextMid, version;
    private SessionDescription local, remote;
    private String remoteUfrag = "", announcedUfrag = "";
    private boolean remoteRestarted;
    private int remotePort = -1;
    private boolean offerer;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile boolean closed, audioStarted;
    private final Map<String, long[]> sent = new ConcurrentHashMap<>(), received = new ConcurrentHashMap<>();
    private volatile long bytesSent, bytesReceived;

    PeerConnection(PeerConnectionFactory factory, Observer observer) throws IOException {
        this.factory = factory;
        this.observer = observer;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        daemon(this::accept, "webrtc-accept").start();
        media.scheduleAtFixedRate(this::pump, 100, 100, TimeUnit.MILLISECONDS);
        LIVE.add(this);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static String newUfrag() { return UUID.randomUUID().toString().substring(0, 8); }

    private void event(Runnable r) {
        try {
            signaling.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // disposed
        }
    }

    /** Cuts every connection's socket, as when the network drops; ICE goes DISCONNECTED. */
    public static void dropNetwork() {
        // No such static call exists on WebRTC's PeerConnection; here it closes each live socket
        // without closing the connections.
        for (PeerConnection connection : LIVE) connection.lose();
    }

    // ---- tracks and channels ----

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = track.kind().equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        for (RtpTransceiver t : transceivers) {
            // A transceiver the remote side created, not yet sending, takes the track.
            if (t.type == type && t.sender.track == null && t.mid != null && t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
                t.sender.setTrack(track, false);
                t.sender.setStreams(streamIds);
                t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                return t.sender;
            }
        }
        RtpTransceiver t = new RtpTransceiver(type, track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, factory.nextId("remote-" + track.kind()));
        t.sender.setStreams(streamIds);
        transceivers.add(t);
        return t.sender;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(type, null, init.direction, factory.nextId(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "remote-audio" : "remote-video"));
        transceivers.add(t);
        return t;
    }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    /**
     * DataChannel.Init is ignored, so every channel is ordered and reliable with no preset id, and
     * a second channel with the same label replaces the first in the map; WebRTC honours the init
     * and allows repeated labels.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label);
        channels.put(label, channel);
        if (socket != null) openChannel(channel);
        return channel;
    }

    void forget(DataChannel channel) { channels.remove(channel.label(), channel); }

    // ---- descriptions ----

    private synchronized String describe(SessionDescription.Type type, boolean restart) {
        if (restart) ufrag = newUfrag();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(session).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
        Map<String, RtpTransceiver.RtpTransceiverDirection> offered = type == SessionDescription.Type.OFFER ? null : directions(remote.description);
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) {
                if (type != SessionDescription.Type.OFFER) continue;
                t.mid = String.valueOf(nextMid++);
            }
            boolean send = t.direction.sends() && t.sender.track != null;
            boolean receive = t.direction.receives();
            if (offered != null) {
                RtpTransceiver.RtpTransceiverDirection theirs = offered.get(t.mid);
                if (theirs == null) continue;
                send &= theirs.receives();
                receive &= theirs.sends();
            }
            sdp.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(t.mid).append("\r\na=")
                    .append(RtpTransceiver.RtpTransceiverDirection.of(send, receive).sdp()).append("\r\n");
            if (send) sdp.append("a=msid:").append(String.join(",", t.sender.streams)).append(' ').append(t.sender.track.id()).append("\r\n");
        }
        boolean application = offered == null ? !channels.isEmpty() || applicationMid != null : applicationMid != null;
        if (application) {
            if (applicationMid == null) applicationMid = String.valueOf(nextMid++);
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(applicationMid).append("\r\n");
        }
        return sdp.toString();
    }

    /** The direction of each audio or video m-line, by mid, as the description says it. */
    private static Map<String, RtpTransceiver.RtpTransceiverDirection> directions(String sdp) {
        Map<String, RtpTransceiver.RtpTransceiverDirection> out = new LinkedHashMap<>();
        for (Map<String, String> line : mlines(sdp)) {
            if (!line.get("kind").equals("application")) out.put(line.get("mid"), RtpTransceiver.RtpTransceiverDirection.fromSdp(line.getOrDefault("direction", "inactive")));
        }
        return out;
    }

    private static List<Map<String, String>> mlines(String sdp) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> current = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                current = new HashMap<>();
                current.put("kind", line.substring(2, line.indexOf(' ')));
                out.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.put("mid", line.substring(6));
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.put("direction", line.substring(2));
            } else if (current != null && line.startsWith("a=msid:")) {
                current.put("msid", line.substring(7));
            }
        }
        return out;
    }

    private static String ufragOf(String sdp) {
        for (String line : sdp.split("\r\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12);
        return "";
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean restart = false;
        // Only a mandatory IceRestart is read; WebRTC also takes it from the optional list and
        // honours other constraints such as OfferToReceiveAudio.
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals("IceRestart") && pair.getValue().equals("true")) restart = true;
        }
        boolean iceRestart = restart;
        event(() -> {
            if (closed) { sdpObserver.onCreateFailure("closed"); return; }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(SessionDescription.Type.OFFER, iceRestart)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        event(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) { sdpObserver.onCreateFailure("No remote offer to answer"); return; }
            // An ICE restart by the other side restarts this side too.
            boolean restart = remoteRestarted;
            remoteRestarted = false;
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(SessionDescription.Type.ANSWER, restart)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        event(() -> {
            // Any type but OFFER is handled as a final answer, where WebRTC gives a provisional
            // answer or a rollback their own meaning.
            boolean offer = description.type == SessionDescription.Type.OFFER;
            if (closed || (offer ? signalingState != SignalingState.STABLE : signalingState != SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            synchronized (this) {
                local = description;
                if (offer) offerer = true;
                else settle(directions(description.description));
            }
            signaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather();
            connect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        event(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            if (closed || (offer ? signalingState != SignalingState.STABLE : signalingState != SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            List<RtpTransceiver> started = new ArrayList<>();
            synchronized (this) {
                remote = description;
                if (offer) offerer = false;
                String nextUfrag = ufragOf(description.description);
                if (!nextUfrag.equals(remoteUfrag)) {
                    remotePort = -1;
                    remoteRestarted = !remoteUfrag.isEmpty();
                }
                remoteUfrag = nextUfrag;
                for (Map<String, String> line : mlines(description.description)) {
                    String kind = line.get("kind"), mid = line.get("mid");
                    if (kind.equals("application")) { applicationMid = mid; continue; }
                    RtpTransceiver match = null;
                    for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) match = t;
                    if (match == null && offer) {
                        for (RtpTransceiver t : transceivers) if (t.mid == null && t.kind().equals(kind)) { match = t; break; }
                        if (match == null) {
                            match = new RtpTransceiver(kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                                    null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, factory.nextId("remote-" + kind));
                            transceivers.add(match);
                        }
                        match.mid = mid;
                        nextMid = Math.max(nextMid, Integer.parseInt(mid) + 1);
                    }
                    if (match == null) continue;
                    boolean sending = RtpTransceiver.RtpTransceiverDirection.fromSdp(line.getOrDefault("direction", "inactive")).sends();
                    if (sending && !match.remoteSending) started.add(match);
                    match.remoteSending = sending;
                }
                if (!offer) {
                    // The answer says what the other side sends and receives; this side mirrors it.
                    Map<String, RtpTransceiver.RtpTransceiverDirection> mirrored = new HashMap<>();
                    directions(description.description).forEach((mid, theirs) ->
                            mirrored.put(mid, RtpTransceiver.RtpTransceiverDirection.of(theirs.receives(), theirs.sends())));
                    settle(mirrored);
                }
            }
            signaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (RtpTransceiver t : started) {
                // The stream id is always "remote", whereas WebRTC takes remote stream ids from
                // the m-line's a=msid attribute.
                MediaStream stream = new MediaStream("remote");
                observer.onAddTrack(t.receiver, new MediaStream[]{stream});
                observer.onTrack(t);
            }
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    /** What this side agreed to send and receive in the negotiation just finished. */
    private void settle(Map<String, RtpTransceiver.RtpTransceiverDirection> mine) {
        for (RtpTransceiver t : transceivers) if (t.mid != null && mine.containsKey(t.mid)) t.current = mine.get(t.mid);
    }

    private void signaling(SignalingState next) {
        if (signalingState == next) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    public SignalingState signalingState() { return signalingState; }
    public IceConnectionState iceConnectionState() { return iceState; }
    public PeerConnectionState connectionState() { return connectionState; }

    /** One host candidate per ICE generation: this connection's loopback port. */
    private void gather() {
        if (ufrag.equals(announcedUfrag)) return;
        announcedUfrag = ufrag;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String mid = transceivers.isEmpty() || transceivers.get(0).mid == null ? "0" : transceivers.get(0).mid;
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 tcp 2122260223 "
                + server.getInetAddress().getHostAddress() + " " + server.getLocalPort() + " typ host tcptype passive ufrag " + ufrag));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only the sixth field, the port, is used; the address, mid and ufrag are not checked,
        // whereas WebRTC rejects a candidate it cannot match to an m-line.
        String[] parts = candidate.sdp.split(" ");
        if (parts.length < 6) return false;
        event(() -> {
            synchronized (this) {
                remotePort = Integer.parseInt(parts[5]);
            }
            connect();
        });
        return true;
    }

    // ---- the transport ----

    private void setIce(IceConnectionState ice, PeerConnectionState connection) {
        event(() -> {
            if (iceState != ice) { iceState = ice; observer.onIceConnectionChange(ice); }
            if (connectionState != connection) { connectionState = connection; observer.onConnectionChange(connection); }
        });
    }

    /** The offerer dials the answerer once both descriptions and the answerer's candidate are known. */
    private synchronized void connect() {
        if (closed || !offerer || socket != null || local == null || remote == null
                || signalingState != SignalingState.STABLE || remotePort < 0) return;
        int port = remotePort;
        String hello = remoteUfrag;
        setIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        daemon(() -> {
            try {
                Socket dialled = new Socket();
                dialled.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
                DataOutputStream stream = new DataOutputStream(dialled.getOutputStream());
                stream.writeUTF(hello);
                stream.flush();
                attach(dialled);
            } catch (IOException e) {
                setIce(IceConnectionState.FAILED, PeerConnectionState.FAILED);
            }
        }, "webrtc-dial").start();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket incoming = server.accept();
                String hello = new DataInputStream(incoming.getInputStream()).readUTF();
                // Only the peer this side negotiated with, by the ICE username it was given.
                if (!hello.equals(announcedUfrag) && !hello.equals(ufrag)) { incoming.close(); continue; }
                attach(incoming);
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void attach(Socket connected) throws IOException {
        connected.setTcpNoDelay(true);
        synchronized (this) {
            if (closed || socket != null) { connected.close(); return; }
            socket = connected;
            out = new DataOutputStream(connected.getOutputStream());
        }
        setIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        if (!audioStarted && factory.audioDevice != null) {
            audioStarted = true;
            factory.audioDevice.start(this, this::sendAudio);
        }
        for (DataChannel channel : channels.values()) openChannel(channel);
        daemon(() -> read(connected), "webrtc-read").start();
    }

    private void openChannel(DataChannel channel) {
        if (write('O', channel.label().getBytes(StandardCharsets.UTF_8))) event(() -> channel.changeState(DataChannel.State.OPEN));
    }

    private boolean write(char kind, byte[] payload) {
        DataOutputStream stream = out;
        Socket current = socket;
        if (stream == null || current == null) return false;
        try {
            synchronized (stream) {
                stream.writeByte(kind);
                stream.writeInt(payload.length);
                stream.write(payload);
                stream.flush();
            }
            bytesSent += payload.length + 5;
            return true;
        } catch (IOException e) {
            lose();
            return false;
        }
    }

    boolean sendMessage(String label, boolean binary, byte[] bytes) {
        byte[] name = label.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + name.length + bytes.length];
        payload[0] = (byte) name.length;
        payload[1] = (byte) (binary ? 1 : 0);
        System.arraycopy(name, 0, payload, 2, name.length);
        System.arraycopy(bytes, 0, payload, 2 + name.length, bytes.length);
        return write('D', payload);
    }

    private void read(Socket from) {
        try {
            DataInputStream in = new DataInputStream(from.getInputStream());
            while (true) {
                char kind = (char) in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                bytesReceived += payload.length + 5;
                if (kind == 'O') {
                    String label = new String(payload, StandardCharsets.UTF_8);
                    if (channels.containsKey(label)) continue;
                    DataChannel channel = new DataChannel(this, label);
                    channels.put(label, channel);
                    channel.changeState(DataChannel.State.OPEN);
                    event(() -> observer.onDataChannel(channel));
                } else if (kind == 'D') {
                    String label = new String(payload, 2, payload[0], StandardCharsets.UTF_8);
                    byte[] bytes = java.util.Arrays.copyOfRange(payload, 2 + payload[0], payload.length);
                    DataChannel channel = channels.get(label);
                    if (channel != null) event(() -> channel.receive(payload[1] == 1, bytes));
                } else if (kind == 'M') {
                    receiveMedia(payload);
                }
            }
        } catch (IOException e) {
            if (socket == from) lose();
        }
    }

    /** The socket is gone: ICE and the connection go DISCONNECTED until a new one connects. */
    private void lose() {
        Socket lost;
        synchronized (this) {
            lost = socket;
            socket = null;
            out = null;
        }
        if (lost == null) return;
        try { lost.close(); } catch (IOException ignored) { }
        // Nothing here redials on its own: the state stays DISCONNECTED until connect runs after a
        // new description or candidate, whereas WebRTC's ICE keeps checking and recovers or moves
        // to FAILED.
        if (!closed) setIce(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
    }

    /** Every 100 ms each negotiated, sending, enabled video track sends a packet. */
    private void pump() {
        if (socket == null) return;
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.sender.track;
            if (!sending(t, VideoTrack.class)) continue;
            VideoFrame frame = ((VideoTrack) track).latest;
            if (frame == null) continue;
            VideoFrame.I420Buffer picture = frame.getBuffer().toI420();
            byte[] colour = new byte[7];
            java.nio.ByteBuffer.wrap(colour).putShort((short) picture.getWidth()).putShort((short) picture.getHeight())
                    .put(picture.getDataY().get(0)).put(picture.getDataU().get(0)).put(picture.getDataV().get(0));
            sendMedia(t.mid, colour);
        }
    }

    /** What the audio device module recorded goes out on each sending, enabled audio track. */
    private void sendAudio(byte[] pcm) {
        for (RtpTransceiver t : transceivers) if (sending(t, AudioTrack.class)) sendMedia(t.mid, pcm);
    }

    private boolean sending(RtpTransceiver t, Class<? extends MediaStreamTrack> kind) {
        MediaStreamTrack track = t.sender.track;
        // A disabled track sends nothing here; WebRTC keeps sending black frames or silence for
        // it.
        return t.mid != null && t.current != null && t.current.sends() && kind.isInstance(track) && track.enabled();
    }

    private void sendMedia(String mid, byte[] data) {
        byte[] name = mid.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[1 + name.length + data.length];
        packet[0] = (byte) name.length;
        System.arraycopy(name, 0, packet, 1, name.length);
        System.arraycopy(data, 0, packet, 1 + name.length, data.length);
        if (write('M', packet)) count(sent, mid, packet.length);
    }

    private void receiveMedia(byte[] packet) {
        String mid = new String(packet, 1, packet[0], StandardCharsets.UTF_8);
        count(received, mid, packet.length);
        for (RtpTransceiver t : transceivers) {
            if (!mid.equals(t.mid)) continue;
            if (t.receiver.track() instanceof AudioTrack && factory.audioDevice != null) {
                factory.audioDevice.play(this, java.util.Arrays.copyOfRange(packet, 1 + packet[0], packet.length));
            }
            if (!(t.receiver.track() instanceof VideoTrack)) continue;
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(packet, 1 + packet[0], 7);
            int width = in.getShort(), height = in.getShort();
            VideoFrame.PlainBuffer picture = new VideoFrame.PlainBuffer(width, height, in.get() & 0xff, in.get() & 0xff, in.get() & 0xff);
            ((VideoTrack) t.receiver.track()).deliver(new VideoFrame(picture, 0, System.nanoTime()));
        }
    }

    private static void count(Map<String, long[]> counters, String mid, int bytes) {
        long[] counter = counters.computeIfAbsent(mid, key -> new long[2]);
        counter[0] += bytes;
        counter[1]++;
    }

    /**
     * Only transport, candidate-pair, candidate and per-mid RTP entries are built, with a few
     * fields each; byte counts include this stub's framing, and RTP entries appear for every
     * transceiver with a mid even if it never sent or received.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        event(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Map<String, Object> transport = new HashMap<>();
            transport.put("bytesSent", bytesSent);
            transport.put("bytesReceived", bytesReceived);
            transport.put("dtlsState", socket != null ? "connected" : "new");
            Socket current = socket;
            if (current != null) {
                transport.put("selectedCandidatePairId", "CP1");
                stats.put("CP1", new RTCStats(now, "candidate-pair", "CP1", new HashMap<>(Map.of(
                        "localCandidateId", "LC1", "remoteCandidateId", "RC1", "state", "succeeded", "nominated", true,
                        "bytesSent", bytesSent, "bytesReceived", bytesReceived))));
                stats.put("LC1", new RTCStats(now, "local-candidate", "LC1", candidate(current.getLocalPort())));
                stats.put("RC1", new RTCStats(now, "remote-candidate", "RC1", candidate(current.getPort())));
            }
            stats.put("T1", new RTCStats(now, "transport", "T1", transport));
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) continue;
                long[] out = sent.getOrDefault(t.mid, new long[2]), in = received.getOrDefault(t.mid, new long[2]);
                stats.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, new HashMap<>(Map.of(
                        "kind", t.kind(), "mid", t.mid, "bytesSent", out[0], "packetsSent", out[1]))));
                stats.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, new HashMap<>(Map.of(
                        "kind", t.kind(), "mid", t.mid, "bytesReceived", in[0], "packetsReceived", in[1]))));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    private static Map<String, Object> candidate(int port) {
        return new HashMap<>(Map.of("candidateType", "host", "protocol", "tcp", "address", "127.0.0.1", "port", port,
                "networkType", "loopback"));
    }

    public void close() {
        if (closed) return;
        closed = true;
        LIVE.remove(this);
        try { server.close(); } catch (IOException ignored) { }
        Socket current = socket;
        socket = null;
        if (current != null) try { current.close(); } catch (IOException ignored) { }
        if (audioStarted && factory.audioDevice != null) factory.audioDevice.stop(this);
        for (DataChannel channel : channels.values()) channel.changeState(DataChannel.State.CLOSED);
        event(() -> {
            signaling(SignalingState.CLOSED);
            iceState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            connectionState = PeerConnectionState.CLOSED;
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        media.shutdownNow();
        signaling.shutdown();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "PeerConnection(port %d, %s)", server.getLocalPort(), iceState);
    }
}
