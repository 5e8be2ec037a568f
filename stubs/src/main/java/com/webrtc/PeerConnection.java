/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A receive-only connection without a network: an offer asks for the media its constraints name,
 * and a remote answer "connects" the media the answer holds as empty tracks.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        /** SDP semantics. */
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        /** ICE check interval in ms. */
        public int iceCheckMinInterval;
        /** Continual gathering. */
        public boolean continualGathering = true;
        /** Signalling mode value. */
        public int signalingMode;
        /** Password. */
        public String password;
        /** Signalling port. */
        public int signalingPort;
        /** Candidate network policy. */
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onRtlAnswerSdp(String sdp);

        void onIceSessionCreated(String sessionId);

        void onIceSessionMtuCheckResult(boolean ret);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onCandidateMock(String sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dc);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    final RTCConfiguration config;
    final Observer observer;
    private SessionDescription local;
    private SessionDescription remote;
    private String miniSdpUrl;
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private MediaStream stream;
    private boolean closed;
    private long connectedAt;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /** Sets the mini SDP URL that the offer is made for. */
    public void setMiniSdpUrl(String url) {
        miniSdpUrl = url;
    }

    /** Creates an offer that receives what the constraints ask for. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("closed");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if ("true".equals(pair.value) && pair.key.startsWith("OfferToReceive")) {
                String kind = pair.key.substring("OfferToReceive".length()).toLowerCase();
                sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n");
                if (kind.equals("video")) {
                    sdp.append("a=fmtp:96 profile-level-id=42e01f\r\n");
                }
            }
        }
        if (miniSdpUrl != null) {
            sdp.append("a=x-mini-sdp-url:").append(miniSdpUrl).append("\r\n");
        }
        // The offer is delivered synchronously on the caller's thread, where WebRTC calls back
        // asynchronously, and it carries no ICE credentials or candidates.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Sets the local description. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Any description is accepted unparsed, offer or answer, and no ICE gathering starts, so
        // onIceCandidate and onIceGatheringChange are never called.
        local = description;
        observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
        sdpObserver.onSetSuccess();
    }

    /** Sets the remote description; an answer connects the media it holds. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Only a missing local description or text not starting with v=0 fails; the description
        // type is not checked, and the state moves to CHECKING and then CONNECTED at once with no
        // network.
        if (local == null || description.description == null || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("invalid remote description");
            return;
        }
        remote = description;
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        stream = new MediaStream();
        if (description.description.contains("m=audio")) {
            stream.audioTracks.add(new AudioTrack());
            receivers.add(new RtpReceiver(stream.audioTracks.get(0)));
        }
        if (description.description.contains("m=video")) {
            stream.videoTracks.add(new VideoTrack());
            receivers.add(new RtpReceiver(stream.videoTracks.get(0)));
        }
        observer.onAddStream(stream);
        connectedAt = System.currentTimeMillis();
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** The remote description, null before one is set. */
    public SessionDescription getRemoteDescription() {
        return remote;
    }

    /** The receivers of the connected media. */
    public List<RtpReceiver> getReceivers() {
        return receivers;
    }

    /** Gets stats: one report per connected track. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed || stream == null) {
            return false;
        }
        List<StatsReport> reports = new ArrayList<>();
        for (RtpReceiver receiver : receivers) {
            Map<String, String> values = new HashMap<>();
            values.put("mediaType", receiver.track.type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio");
            values.put("connectedMs", String.valueOf(System.currentTimeMillis() - connectedAt));
            // Bytes received and packets lost are always 0 because no packets flow; connectedMs is
            // the time since the remote description was set.
            values.put("bytesReceived", "0");
            values.put("packetsLost", "0");
            reports.add(new StatsReport("ssrc_" + reports.size() + "_recv", "ssrc", System.currentTimeMillis(), values));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /** Closes the connection. */
    public void close() {
        if (!closed) {
            closed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    /** Disposes the connection. */
    public void dispose() {
        closed = true;
        receivers.clear();
    }
}
