/*
 * Manages WebRTC playback connections, each stored under a BigInteger id, and reports their
 * progress through PeerConnectionEvents. The public methods queue work onto one single-thread
 * executor, so the work runs in call order. init queues factory creation, startPeer builds a
 * connection and its PeerEntry, and requestOffer starts offer creation. SdpObserverImpl then sets
 * the local description and reports it, and setRemoteDescription applies the answer after
 * rewriting its direction. When ICE connects, a second executor polls stats into a StatsCollector,
 * and its link-health callbacks are re-posted to the caller. close stops polling, queues teardown
 * of every connection and shuts the executor down; stateLock keeps that shutdown from racing with
 * tasks being queued.
 */
package com.baidu.rtc.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.baidu.rtc.player.stats.LinkHealthMonitor;
import com.baidu.rtc.player.stats.StatsCollector;
import com.webrtc.AudioTrack;
import com.webrtc.DataChannel;
import com.webrtc.EglBase;
import com.webrtc.IceCandidate;
import com.webrtc.Logging;
import com.webrtc.MediaConstraints;
import com.webrtc.MediaStream;
import com.webrtc.MediaStreamTrack;
import com.webrtc.NetworkChangeDetector;
import com.webrtc.NetworkMonitor;
import com.webrtc.PeerConnection;
import com.webrtc.PeerConnectionFactory;
import com.webrtc.RtpReceiver;
import com.webrtc.SdpObserver;
import com.webrtc.SessionDescription;
import com.webrtc.StatsObserver;
import com.webrtc.StatsReport;
import com.webrtc.VideoDecoder;
import com.webrtc.VideoTrack;
import com.webrtc.audio.AudioDeviceModule;
import com.webrtc.audio.JavaAudioDeviceModule;
import com.webrtc.rain;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from create(). Each instance owns its own worker executor and peer map, so a
 * closed instance cannot be restarted and a new one must be created.
 */
public class PeerConnectionClient {
    private static final String logTag = "BRTCPlayerClient";
    private static final boolean loggingEnabled = false;

    /**
     * The single worker thread for all connection, SDP and teardown work, so these steps never
     * overlap. It is final and close() shuts it down, so every entry point checks isShutdown
     * before queuing work.
     */
    private final ScheduledExecutorService executor;
    /**
     * Held around each isShutdown check and the execute that follows it, and by close() around
     * shutdown. This keeps a task from being queued between the check and the shutdown, which
     * would make execute throw RejectedExecutionException.
     */
    private final Object stateLock = new Object();

    /**
     * Read only in createFactory. true enables thread names, timestamps and LS_VERBOSE output;
     * false leaves only LS_ERROR. It must be set before init queues factory creation.
     */
    private boolean verboseLogging = false;

    /**
     * Observer for one connection. It receives native callbacks and re-posts the ones it handles
     * onto executor. Each handled callback is dropped while peer is null, that is, before bind or
     * after unbind.
     */
    public class PeerObserver implements PeerConnection.Observer {
        private PeerConnection peer;
        private PeerEntry peerEntry;
        private RtpReceiver.Observer rtpReceiverObserver;

        public PeerObserver() {}

        /**
         * Called by createPeerConnection after the entry is already in peers. It builds the
         * receiver observer that onIceConnectionChange attaches to each receiver once ICE is
         * CONNECTED.
         */
        void bind(PeerEntry peerEntry) {
            this.peerEntry = peerEntry;
            peer = peerEntry.peerConnection;
            this.rtpReceiverObserver = new RtpReceiver.Observer() {
                @Override
                public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                    Logging.d(logTag, "First rtp packet received " + mediaType.toString());
                    // events is set by init; the null check covers a first-packet notice arriving
                    // when no listener was given.
                    if (events != null) {
                        events.onFirstPacketReceived(mediaType);
                    }
                }
            };
        }

        /**
         * Clearing peer makes later handled callbacks return early. peerEntry is kept, so a task
         * queued earlier still sees its entry.
         */
        void unbind() {
            peer = null;
            rtpReceiverObserver = null;
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
        }

        @Override
        public void onCandidateMock(final String mock) {
            // Forwards the string to onCandidateIp on the worker thread. It is dropped once the
            // observer is unbound or close() has shut the executor.
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "executor is already shutdown");
                    return;
                }
                executor.execute(() -> {
                    events.onCandidateIp(mock);
                });
            }
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        }

        @Override
        public void onSignalingChange(final PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "pc is closed or executor is already shutdown.");
                    return;
                }
                executor.execute(() -> {
                    Logging.d(logTag, "IceConnectionState: " + newState);
                    // On CONNECTED, the receiver observer goes on each receiver yielded by end(),
                    // onIceConnected fires, and stats polling starts for this entry. Only one
                    // statsFuture exists, so a second connected peer replaces the first peer's
                    // poll.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        for (RtpReceiver receiver: peer.end()) {
                            if (rtpReceiverObserver != null) {
                                receiver.wa(rtpReceiverObserver);
                            }
                        }
                        events.onIceConnected();
                        // linkCheckIntervalMs is read when the event is handled, so a setter call
                        // made before this point changes the poll period.
                        startStatsPolling(peerEntry.peerId, linkCheckIntervalMs);
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        events.onIceFailed();
                    } else if (newState == PeerConnection.IceConnectionState.CLOSED) {

                    }
                });
            }
        }

        @Override
        public void onIceConnectionReceivingChange(final boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "pc is closed or executor is already shutdown.");
                    return;
                }
                executor.execute(() -> {
                    // Rechecked on the worker thread because the peer may have been unbound, or
                    // notifyError may have set closed, between posting and running.
                    if (peer == null || closed) {
                        return;
                    }
                    Logging.d(logTag, "=========== onAddStream ==========");
                    // Only a stream with exactly one audio track sets the track. The entry's
                    // audioTrack is what applyVolume adjusts and what the stats task requires.
                    if (stream.wa.size() == 1) {
                        remoteAudioTrack = stream.wa.get(0);
                        peerEntry.audioTrack = remoteAudioTrack;
                    }

                    // Likewise, only exactly one video track is stored on the client and the entry
                    // and handed to the caller through onRemoteRender, with an empty string as its
                    // second argument.
                    if (stream.ke.size() == 1) {
                        remoteVideoTrack = stream.ke.get(0);
                        remoteVideoTrack.wa(true);
                        peerEntry.videoTrack = remoteVideoTrack;
                        events.onRemoteRender(peerEntry, "");
                    }

                    // v and a report whether any track exists, unlike the exactly-one rule above.
                    // For example, two video tracks and no audio give v=true and a=false, but no
                    // onRemoteRender.
                    boolean v = false;
                    boolean a = false;

                    if (stream.ke.size() != 0) {
                        v = true;
                    }
                    if (stream.wa.size() != 0) {
                        a = true;
                    }

                    events.onRemoteStreamStats(v, a, peerEntry.peerId);
                    return;
                });
            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "pc is closed or executor is already shutdown.");
                    return;
                }
                executor.execute(() -> {
                    // Only the client-wide references are cleared. The entry keeps its tracks, so
                    // applyVolume and the stats task still see them until the peer is closed.
                    remoteVideoTrack = null;
                    remoteAudioTrack = null;
                });
            }
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
        }

        @Override
        public void onIceSessionCreated(String sid) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "executor is already shutdown");
                    return;
                }
                // Forwards the ICE session id unchanged on the worker thread.
                executor.execute(() -> PeerConnectionClient.this.events.onIceSessionCreated(sid));
            }
        }

        @Override
        public void onIceSessionMtuCheckResult(final boolean passed) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "executor is already shutdown");
                    return;
                }
                executor.execute(() -> {
                    // Only a failed check raises an event; a passing check produces no callback.
                    if (!passed) {
                        events.onIceSessionMtuCheckFailed();
                    }
                });
            }
        }

        @Override
        public void onRtlAnswerSdp(String sdp) {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "executor is already shutdown");
                    return;
                }
                // Forwards the answer text as received; it is not applied to the connection here.
                executor.execute(() ->  PeerConnectionClient.this.events.onRtlAnswerSdp(sdp));
            }
        }
    }

    /**
     * SDP observer for one connection. The same object is given for offer creation in createOffer,
     * for setting the local description in applyLocal and for the remote description in
     * applyRemoteDescription. Because of that, onSetSuccess fires after both sets, and
     * notifyLocalState tells them apart.
     */
    class SdpObserverImpl implements SdpObserver {
        private PeerConnection peer;
        /**
         * Copied from the entry in bind. For entries made by createPeerConnection it is this same
         * object, so applyLocal's set reports back here.
         */
        private SdpObserverImpl sdpObserver;
        /**
         * The id passed back with onLocalDescription so the caller can match the description to
         * its peer.
         */
        private BigInteger peerId;
        /**
         * Set when an offer is created while an earlier desc exists, that is, on renegotiation. It
         * tells notifyLocalState to report the new description even though sum() is no longer
         * null, and it is cleared once reported. It is volatile because it is written on the
         * callback thread and read on the worker thread.
         */
        private volatile boolean pendingRemoteAnswer;
        /**
         * The newest created description, kept so notifyLocalState can report it after the set
         * succeeds.
         */
        private SessionDescription desc;

        SdpObserverImpl() {}

        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            Logging.d(logTag, "SDP on create success");
            String sdpString = desc.sep;
            SessionDescription newDesc = new SessionDescription(desc.when, sdpString);
            // On the first offer desc is null and the flag stays false. A later offer on the same
            // connection finds the earlier desc and sets the flag. desc and the flag are updated
            // even if the shutdown check below then drops the set.
            if (this.desc != null) {
                this.pendingRemoteAnswer = true;
            }
            this.desc = newDesc;
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "pc is closed or executor is already shutdown.");
                    return;
                }
                SessionDescription finalDesc = newDesc;
                executor.execute(() -> {
                    applyLocal(finalDesc);
                });
            }
        }

        @Override
        public void onSetSuccess() {
            synchronized (stateLock) {
                if (peer == null || executor.isShutdown()) {
                    Logging.w(logTag, "pc is closed or executor is already shutdown.");
                    return;
                }
                executor.execute(() -> {
                    notifyLocalState();
                });
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            synchronized (stateLock) {
                // reportError only queues notifyError, which raises onPeerConnectionError for the
                // first error and then marks the client closed.
                reportError("createSDP error: " + error);
            }
        }

        @Override
        public void onSetFailure(final String error) {
            synchronized (stateLock) {
                reportError("setSDP error: " + error);
            }
        }

        /**
         * Runs on the worker thread. It is skipped when the observer is unbound, or when the
         * client is closed, which includes any time after a first reported error.
         */
        private void applyLocal(SessionDescription description) {
            if (peer == null || closed) {
                return;
            }
            Logging.d(logTag, "Set local SDP from " + description.when + " description:" + description.sep);
            peer.wa(sdpObserver, description);
        }

        /**
         * If sum() returns null, the stored desc is reported. If not, desc is reported only when
         * pendingRemoteAnswer is set; otherwise the success is just logged. For example, with a
         * first offer, sum() null gives one onLocalDescription.
         */
        private void notifyLocalState() {
            if (peer == null || closed) {
                return;
            }
            SessionDescription localDesc = peer.sum();
            if (localDesc == null) {
                Logging.d(logTag, "Local SDP set successfully");
                // isHW is true only when the SDP text contains that exact profile-level-id
                // substring.
                boolean isHW = desc.sep.contains("profile-level-id=640c1f");
                events.onLocalDescription(desc, peerId, isHW);
            } else {
                if (pendingRemoteAnswer) {
                    Logging.d(logTag, "Local SDP update successfully");
                    boolean isHW = desc.sep.contains("profile-level-id=640c1f");
                    events.onLocalDescription(desc, peerId, isHW);
                    pendingRemoteAnswer = false;
                } else {
                    Logging.d(logTag, "Remote SDP set successfully");
                }
            }
        }

        /**
         * Copies the connection, this observer and the id from the entry. It must run after the
         * entry's fields are filled, as createPeerConnection does.
         */
        void bind(PeerEntry peerEntry) {
            this.peer = peerEntry.peerConnection;
            this.sdpObserver = peerEntry.sdpObserver;
            this.peerId = peerEntry.peerId;
        }

        /**
         * Only peer is cleared. peerId and desc remain, but every path that uses them first checks
         * peer.
         */
        void unbind() {
            peer = null;
        }
    }

    /**
     * Registered once with NetworkMonitor in createFactory and removed in close(). It calls events
     * on NetworkMonitor's thread, not through the executor.
     */
    static class NetworkObserverImpl implements NetworkMonitor.NetworkObserver {
        PeerConnectionEvents events;

        NetworkObserverImpl(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
            if (events != null) {
                events.onConnectionTypeChanged(connectionType);
            }
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(final SessionDescription desc, final BigInteger peerId, final boolean isHw);

        /**
         * Callback fired once RTC stats are ready.
         */
        void onStatsReport(final BRTCStatsReport statsReport);

        /**
         * Callback fired once the first audio frame is played out.
         */
        void onFirstAudioFramePlayout();

        /**
         * Callback fired once a remote video track is available.
         */
        void onRemoteRender(PeerEntry peer, final String bytes);

        /**
         * Callback fired once first remote packet received.
         */
        void onFirstPacketReceived(final MediaStreamTrack.MediaType mediaType);

        /**
         * Callback fired once first remote frame decoded.
         */
        void onFirstFrameDecoded(int firstFrameMs, long frameId);

        /**
         * Callback fired once decoder opened.
         */
        void onDecoderOpened(int decodeType, int firstFrameMs);

        /**
         * Callback fired once error occurred.
         */
        void onPeerConnectionError(final String description);

        /**
         * Callback fired once peer connection closed. all resources are released.
         */
        void onPeerConnectionClosed();

        /**
         * Callback fired once peer connection closed.
         */
        void onPeerClosed(BigInteger peerId);

        /**
         * Callback fired once ice gathering session created.
         */
        void onIceSessionCreated(final String sid);

        /**
         * Callback fired once ice connection health down.
         */
        void onLinkHealthDown(BRTCStatsReport stats);

        /**
         * Callback fired once ice connection health up.
         */
        void onLinkHealthUp(BRTCStatsReport stats);

        /**
         * Callback fired once ice connection break.
         */
        void onLinkBreak(BRTCStatsReport stats);

        /**
         * Callback fired once ice connected.
         */
        void onIceConnected();

        /**
         * Callback fired once ice disconnect.
         */
        void onIceDisconnected();

        /**
         * Callback fired once ice connect failed.
         */
        void onIceFailed();

        /**
         * Callback fired once ice session mtu check failed.
         */
        void onIceSessionMtuCheckFailed();

        /**
         * Callback fired once local connection type changed.
         */
        void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType);

        /**
         * Callback fired once rtl answer sdp received.
         */
        void onRtlAnswerSdp(final String sdp);

        /**
         * Callback fired once candidate ip received.
         */
        void onCandidateIp(String ip);

        public void onSEIRecv(ByteBuffer data);

        public void onRemoteDescription(final SessionDescription desc, BigInteger peerId);

        public void onRemoteStreamStats(String sid, String stats);

        /**
         * Raised from onAddStream with whether the stream holds any video track and any audio
         * track.
         */
        void onRemoteStreamStats(Boolean hasVideo, Boolean hasAudio, BigInteger peerId);
    }

    /**
     * Attached to the decoder factory in createFactory. It keeps the events given at that time and
     * calls them on the decoder's thread.
     */
    static class DecoderCallback implements VideoDecoder.VideoDecoderCallback {
        PeerConnectionEvents events;

        DecoderCallback(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onDecoderOpened(int libType, int decodeType) {
            if (events != null) {
                events.onDecoderOpened(libType, decodeType);
            }
        }

        @Override
        public void onFirstFrameDecoded(int decodeType, long frameId) {
            if (events != null) {
                events.onFirstFrameDecoded(decodeType, frameId);
            }
        }

        @Override
        public void onSEIRecv(ByteBuffer data, String tag, long timestamp) {
            if (events != null) {
                events.onSEIRecv(data);
            }
        }
    }

    /**
     * Starting value of configValue. It goes into the connection config and, in UDP_RTL mode, into
     * the remote description together with host.
     */
    private static final int defaultConfigValue = 1052;

    private int configValue = defaultConfigValue;

    /**
     * Read on the worker thread by createFactory, createPeerConnection, createOffer and
     * applyRemoteDescription, and directly by setSignalingUrl. It should therefore be set before
     * init and before setSignalingUrl.
     */
    private BRTCPlayerParameters.SignalingMode signalingMode = BRTCPlayerParameters.SignalingMode.UNKNOWN;
    /**
     * Used only when non-empty. It is passed into the connection config and, in UDP_RTL mode, into
     * the remote description.
     */
    private String host;

    private Context appContext;
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints offerConstraints;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private PeerConnectionEvents events;
    /**
     * Client-wide stop flag. init and createFactory clear it, and notifyError sets it after the
     * first error. Once set, it blocks createOffer, applyLocal, notifyLocalState,
     * applyRemoteDescription and creation of new connections.
     */
    private boolean closed;
    private String signalingUrl;
    private EglBase eglBase;
    /**
     * Created lazily by init with one thread, separate from executor, so stats polling does not
     * wait behind connection work. close() shuts it down and nulls it.
     */
    private ScheduledExecutorService statsExecutor;
    /**
     * The single running stats poll. The poll task exits early while it is null, so cancelling and
     * nulling it stops work even for a run already started.
     */
    private ScheduledFuture<?> statsFuture;

    /**
     * A concurrent map because the stats thread reads entries while the worker thread adds and
     * removes them.
     */
    private ConcurrentHashMap<BigInteger, PeerEntry> peers;

    private NetworkObserverImpl networkObserver;
    private StatsCollector statsCollector;

    // prefer codec
    private String videoCodec = "h264";
    /**
     * Each non-empty codec becomes a field trial. For example, "h264" yields
     * "BRTC.Video.Codec.Type/h264/", and an empty or null value adds nothing.
     */
    private String audioCodec = "mp4a-adts_48000";

    private boolean bFrame = false;
    private boolean silentStart = false;
    private boolean videoDumpEnabled = false;
    public boolean hardwareAcceleration = true;

    // interval between each link health check
    private int linkCheckIntervalMs = 1000;
    /**
     * Passed to StatsCollector only when init first creates it. Setter calls made after that do
     * not reach the existing collector.
     */
    private int linkBreakTimeoutMs = 5000;
    private int linkHealthDownMs = 10000;

    /**
     * Only positive values add a trial. For example, 200 adds "BRTC.Player.BaseDelay/200/", while
     * 0 or less adds nothing.
     */
    private int baseDelayMs = 0;

    /**
     * The external library is used only when this is true and externalLibPath is non-empty.
     */
    private boolean externalLibEnabled = true;
    private String externalLibPath;
    private boolean spsPpsIdrKeyframe = true;

    private boolean forceSoftwareDecoder = false;

    /**
     * The only way to obtain an instance, since the constructor is private.
     */
    public static synchronized PeerConnectionClient create() {
        return new PeerConnectionClient();
    }

    private PeerConnectionClient() {
        executor = Executors.newSingleThreadScheduledExecutor();
        peers = new ConcurrentHashMap<>();

        configValue = defaultConfigValue;
    }

    /**
     * Like the other trial and codec setters, it is only read in createFactory, so it must be set
     * before init queues factory creation.
     */
    public void setForceSoftwareDecoder(boolean forceSoftwareDecoder) {
        this.forceSoftwareDecoder = forceSoftwareDecoder;
    }

    public void setPreferCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Read when each connection is created and when each UDP_RTL remote description is applied, so
     * a change affects later connections only.
     */
    public void setConfigValue(int configValue) {
        this.configValue = configValue;
    }

    public void setVideoDumpEnabled(boolean videoDumpEnabled) {
        this.videoDumpEnabled = videoDumpEnabled;
    }

    public void setSpsPpsIdrKeyframe(boolean spsPpsIdrKeyframe) {
        this.spsPpsIdrKeyframe = spsPpsIdrKeyframe;
    }

    private void closeAll() {
        closeAllConnections();
    }

    /**
     * Runs on the worker thread. It does nothing for an unknown key, a closed entry, or an entry
     * with no audio track yet, that is, before onAddStream set one.
     */
    private void applyVolume(BigInteger key, double volume) {
        if (peers == null || key == null) {
            return;
        }
        PeerEntry session = peers.get(key);
        if (session == null || session.closed || session.audioTrack == null)  {
            return;
        }
        Logging.d(logTag,"setVolume: "+ key + " volume: " + volume);
        session.audioTrack.wa(volume);
    }

    /**
     * Inverted into the factory options in createFactory, so it also has to be set before init.
     */
    public void setHardwareAcceleration(boolean isHardware) {
        this.hardwareAcceleration = isHardware;
    }

    public BRTCPlayerParameters.SignalingMode getSignalingMode() {
        return signalingMode;
    }

    public void setSignalingMode(BRTCPlayerParameters.SignalingMode signalingMode) {
        this.signalingMode = signalingMode;
    }

    /**
     * In UDP_MINISDP mode with no host set, host is taken from the URL's host part. The mode must
     * already be set, and an explicit host given earlier is kept.
     */
    public void setSignalingUrl(String url) {
        this.signalingUrl = url;
        if (signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP && TextUtils.isEmpty(host) ) {
            this.host = Uri.parse(signalingUrl).getHost();
        }
    }

    public void setSilentStart(boolean silentStart) {
        this.silentStart = silentStart;
    }

    public void setBFrame(boolean isBFrame) {
        this.bFrame = isBFrame;
    }

    public void setLinkCheckIntervalMs(int linkCheckIntervalMs) {
        this.linkCheckIntervalMs = linkCheckIntervalMs;
    }

    public void setLinkBreakTimeoutMs(int linkBreakTimeoutMs) {
        this.linkBreakTimeoutMs = linkBreakTimeoutMs;
    }

    public void setLinkHealthDownMs(int linkHealthDownMs) {
        this.linkHealthDownMs = linkHealthDownMs;
    }

    public void setBaseDelay(int baseDelayMs) {
        this.baseDelayMs = baseDelayMs;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    /**
     * Logs first, then queues notifyError. After close() the error is only logged and no callback
     * is raised.
     */
    private void reportError(final String errorMessage) {
        Logging.e(logTag, "peer connection error: " + errorMessage);
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                notifyError(errorMessage);
            });
        } else {
            Logging.w(logTag,"executor is already shutdown");
        }
    }

    public void setExternalLib(boolean enable, String path) {
        externalLibEnabled = enable;
        externalLibPath = path;
    }

    /**
     * Constraints are built first because createOffer reads offerConstraints. A failure is
     * reported through onPeerConnectionError and then rethrown.
     */
    private void prepareAndCreatePeer(BigInteger peerId) {
        try {
            createConstraints();
            tryCreatePeerConnection(peerId);
        } catch (Exception e) {
            e.printStackTrace();
            reportError("Failed to create peer connection: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Resets the per-session state, but statsExecutor and statsCollector are built only on the
     * first call. The factory stays null until the queued initialize runs. Because later startPeer
     * work goes through the same executor, it always runs after that factory creation.
     */
    public void init(final Context context, EglBase eglBase, final PeerConnectionEvents events) {
        this.events          = events;
        this.appContext = null;
        this.eglBase         = eglBase;
        this.peerConnectionFactory    = null;
        this.closed          = false;
        this.remoteVideoTrack        = null;
        this.remoteAudioTrack        = null;
        if (statsExecutor == null) {
            statsExecutor = Executors.newScheduledThreadPool(1);
        }

        if (statsCollector == null) {
            statsCollector = new StatsCollector(linkCheckIntervalMs);
            statsCollector.setLinkHealthDownMs(linkHealthDownMs);
            statsCollector.setLinkBreakTimeoutMs(linkBreakTimeoutMs);
            statsCollector.setLinkHealthListener(new LinkHealthMonitor.LinkHealthListener() {
                // A recovered link is not forwarded to events.
                @Override
                public void onLinkHealthUp(BRTCStatsReport stats) {
                }

                @Override
                public void onLinkHealthDown(BRTCStatsReport stats) {
                    // Re-posted to the worker thread so the listener runs on the same thread as
                    // the other events; it is dropped once close() has shut the executor.
                    synchronized (stateLock) {
                        if (executor == null || executor.isShutdown()) {
                            Logging.w(logTag,"onLinkHealthDown: executor is already shutdown");
                            return;
                        }
                        executor.execute(() -> {
                            if (events != null) {
                                events.onLinkHealthDown(stats);
                            }
                        });
                    }
                }

                @Override
                public void onLinkBreak(BRTCStatsReport stats) {
                    synchronized (stateLock) {
                        if (executor == null || executor.isShutdown()) {
                            Logging.w(logTag,"onLinkBreak: executor is already shutdown");
                            return;
                        }
                        executor.execute(() -> {
                            if (events != null) {
                                events.onLinkBreak(stats);
                            }
                        });
                    }
                }
            });
        }
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                initialize(context);
            });
        } else {
            Logging.w(logTag,"executor is already shutdown");
        }
    }

    /**
     * Queues connection creation for this id. If the factory is missing or the client is closed,
     * nothing is stored in peers and only an error is logged.
     */
    public void startPeer(EglBase.Context renderContext, BigInteger peerId) {
        synchronized (stateLock) {
            if (executor.isShutdown()) {
                Logging.w(logTag,"executor is already shutdown");
                return;
            }

            executor.execute(() -> {
                prepareAndCreatePeer(peerId);
            });
        }
    }

    /**
     * Stores the record flag on the entry even when the connection is already gone. In UDP_MINISDP
     * or UDP_RTL mode with a non-empty URL, the URL is handed to the connection before the offer
     * is started. The sdpObserver continues from onCreateSuccess.
     */
    private void createOffer(BigInteger key, boolean record) {
        PeerEntry session = peers.get(key);

        session.record = record;
        PeerConnection peer = session.peerConnection;
        if (peer == null || closed) {
            return;
        }
        Logging.d(logTag, "PC Create OFFER");

        if ((signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP ||
                signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) && !TextUtils.isEmpty(signalingUrl)) {
            peer.wa(signalingUrl);
        }

        peer.ke(session.sdpObserver, offerConstraints);
    }

    /**
     * Queues createOffer for an entry made earlier by startPeer. Queue order keeps it behind that
     * creation.
     */
    public void requestOffer(BigInteger key, boolean record) {
        synchronized (stateLock) {
            if (executor.isShutdown()) {
                Logging.w(logTag,"executor is already shutdown");
                return;
            }
            final boolean audioOutput = record;
            executor.execute(() -> {
                createOfferAsync(key, audioOutput);
            });
        }
    }

    private void createOfferAsync(BigInteger key, boolean record) {
        createOffer(key, record);
    }

    /**
     * Queued in call order, so an answer applied here runs after the offer work queued before it.
     */
    public void setRemoteDescription(final BigInteger key, final SessionDescription desc) {
        synchronized (stateLock) {
            if (executor.isShutdown()) {
                Logging.w(logTag,"executor is already shutdown");
                return;
            }
            executor.execute(() -> {
                applyRemoteDescription(key, desc);
            });
        }
    }

    public void setVolume(final BigInteger key, final double volume) {
        synchronized (stateLock) {
            if (executor == null || executor.isShutdown()) {
                return;
            }
            executor.execute(() -> {
                applyVolume(key, volume);
            });
        }
    }

    /**
     * Marks the peer as closed, stops stats polling and closes its connection on the executor thread.
     */
    public void closePeerConnection(final BigInteger key) {
        synchronized (stateLock) {
            if (executor == null || executor.isShutdown()) {
                return;
            }
            // The entry is marked closed at once, so the stats task and applyVolume stop touching
            // it before closePeer runs on the worker thread.
            if (peers != null) {
                PeerEntry session = peers.get(key);
                if (session != null) {
                    session.closed = true;
                }
            }

            // The single stats poll is cancelled whichever peer it was polling.
            if (statsFuture != null) {
                Logging.d(logTag,"cancel stats future.");
                statsFuture.cancel(true);
                statsFuture = null;
            }
            executor.execute(() -> {
                closePeer(key);
            });
        }
    }

    /**
     * Stats polling stops first so no poll touches connections while they are being freed. The
     * network observer and collector are released next, then closeAll is queued before shutdown,
     * and shutdown still lets tasks already queued finish. A second call throws
     * RejectedExecutionException from execute, which the catch below logs.
     */
    public void close() {
        try {
            synchronized (stateLock) {
                if (statsExecutor != null) {
                    if (statsFuture != null) {
                        Logging.d(logTag,"cancel stats future.");
                        statsFuture.cancel(true);
                        statsFuture = null;
                    }
                    Logging.d(logTag, "mStatsExecutor.shutdownNow ");
                    statsExecutor.shutdownNow();
                    statsExecutor = null;
                }

                if (networkObserver != null) {
                    NetworkMonitor.getInstance().ke(networkObserver);
                }
                if (statsCollector != null) {
                    statsCollector.release();
                    statsCollector = null;
                }
                executor.execute(() -> {
                    closeAll();
                });
                executor.shutdown();
            }
        } catch (Exception ex) {
            Logging.d(logTag, "pc close exception:" + ex.getMessage());
        }
    }

    private void initialize(Context context) {
        /* Create WebRTC PeerConnectionFactory */
        createFactory(context);
    }

    /**
     * Builds fresh constraints asking to receive both audio and video; every offer uses them.
     */
    private void createConstraints() {
        offerConstraints = new MediaConstraints();
        offerConstraints.wa.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.wa.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    private void tryCreatePeerConnection(final BigInteger key) {
        if (peerConnectionFactory == null || closed) {
            Logging.e(logTag, "PeerConnection factory is not created");
            return;
        }

        createPeerConnection(key);
    }

    /**
     * Audio track errors go through reportError, so only the first one raises
     * onPeerConnectionError. The first playout is forwarded directly on the audio thread. It
     * returns null if building the module throws.
     */
    private AudioDeviceModule createAudioDeviceModule() {
        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new
                JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMsg) {
                        Logging.e(logTag, "onWebRtcAudioTrackInitError: " + errorMsg);
                        reportError(errorMsg);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.up errorCode,
                                                             String errorMsg) {
                        Logging.e(logTag, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMsg);
                        reportError(errorMsg);
                    }

                    @Override
                    public void onWebRtcAudioTrackError(String errorMsg) {
                        Logging.e(logTag, "onWebRtcAudioTrackError: " + errorMsg);
                        reportError(errorMsg);
                    }
                };

        final JavaAudioDeviceModule.AudioTrackStatesCallback audioTrackStatesCallback = new
                JavaAudioDeviceModule.AudioTrackStatesCallback() {
                    @Override
                    public void onFirstAudioPlayout() {
                        if (events != null) {
                            events.onFirstAudioFramePlayout();
                        }
                    }
                };
        AudioDeviceModule adm = null;
        try {
            adm = JavaAudioDeviceModule.wa(appContext)
                    .wa(audioTrackErrorCallback)
                    .wa(audioTrackStatesCallback)
                    .when(48000)
                    .end(true)
                    .wa(2)
                    .wa();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adm;
    }

    /**
     * Runs on the worker thread from init. It needs eglBase and every trial setting to be in
     * place, because each one is read only here.
     */
    private void createFactory(final Context context) {
        Logging.d(logTag, "Create peer connection factory.");
        closed = false;
        this.appContext = context;

        // The base trials are always enabled. Each entry is a Name/Value/ pair, and the
        // conditional pairs below are appended after them.
        final String fieldTrials = "WebRTC-FlexFEC-03-Advertised/Enabled/" +
                "WebRTC-FlexFEC-03/Enabled/" +
                "BRTC-Encoder-BitrateMode/2/" +
                "BRTC.HisiH264HW/Enabled/" +
                "BRTC.MTK.H264.Decode/Enabled/" +
                "BRTC.MTK.H264.Decode/Enabled/" +
                "BRTC.Aac.Codec/Enabled/" +
                "BRTC.Network.Detection.Mode/0/" +
                "WebRTC-H264HighProfile/Enabled/" +
                "WebRTC-MediaTekH264/Enabled/" +
                "BRTC.Jitter.Retransmission/Enabled/" +
                "WebRTC-AddRttToPlayoutDelay/Enabled/" +
                "BRTC.Instance.Player/Enabled/";

        // With the defaults plus UDP_RTL mode, the string grows by
        // "BRTC.Player.SignalingOverRtlUDP/Enabled/", then "BRTC.Video.Codec.Type/h264/",
        // "BRTC.Audio.Codec.Type/mp4a-adts_48000/" and "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/",
        // in that order.
        String fieldTrialsFinal = fieldTrials;
        if (this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
            fieldTrialsFinal += "BRTC.Player.SignalingOverRtlUDP/Enabled/";
        }

        if (!TextUtils.isEmpty(videoCodec)) {
            fieldTrialsFinal += "BRTC.Video.Codec.Type/" + videoCodec + "/";
        }

        if (!TextUtils.isEmpty(audioCodec)) {
            fieldTrialsFinal += "BRTC.Audio.Codec.Type/" + audioCodec + "/";
        }

        if (bFrame) {
            fieldTrialsFinal += "BRTC.Player.BFrame/Enabled/";
        }
        if (silentStart) {
            fieldTrialsFinal += "BRTC.Player.SilentStart/Enabled/";
        }

        if (baseDelayMs > 0) {
            fieldTrialsFinal +=  "BRTC.Player.BaseDelay/" + baseDelayMs + "/";
        }

        if (spsPpsIdrKeyframe) {
            fieldTrialsFinal += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        }

        if (videoDumpEnabled) {
            fieldTrialsFinal += "BRTC.Player.VideoDump/Enabled/";
        }

        if (forceSoftwareDecoder) {
            fieldTrialsFinal += "BRTC.ForceSoftwareDecoder/Enabled/";
        }

        PeerConnectionFactory.me.wa_2 builder =
                PeerConnectionFactory.me.wa(appContext).wa(fieldTrialsFinal);
        Logging.d(logTag, "Enable external lib: " + externalLibEnabled + " path:" + externalLibPath);

        if (externalLibEnabled && !TextUtils.isEmpty(externalLibPath)) {
            builder.wa(new rain.ke());
            builder.ke(externalLibPath);
        }
        PeerConnectionFactory.wa(builder.wa());
        AudioDeviceModule adm = createAudioDeviceModule();

        // Uses the EGL context given to init, so init must receive a non-null eglBase.
        // DecoderCallback captures events as they are at this point.
        com.webrtc.end hwDecoderFactory = new com.webrtc.end(eglBase.getEglBaseContext(), true);
        hwDecoderFactory.wa(new DecoderCallback(this.events));

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.ke = true;

        options.me = !hardwareAcceleration;

        peerConnectionFactory = PeerConnectionFactory.sep()
                .wa(options)
                .wa(adm)
                .wa(hwDecoderFactory)
                .wa();

        // Registered only once per instance, so a second init keeps the observer holding the first
        // events.
        if (networkObserver == null) {
            networkObserver = new NetworkObserverImpl(events);
            NetworkMonitor.getInstance().wa(networkObserver);
        }
        Logging.d(logTag, "Peer connection factory created.");
        adm.release();

        // The log level is chosen after the factory exists, based on verboseLogging.
        if (verboseLogging) {
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
            Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        } else {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        }
    }

    /**
     * Uses an empty ICE server list, Plan B semantics and low-cost candidates. host is added only
     * when non-empty. The entry goes into peers before the observers are bound, and native
     * callbacks arriving before bind are dropped because their peer is still null.
     */
    private PeerConnection createPeerConnection(BigInteger key) {
        Logging.d(logTag, "Create peer connection.");
        final ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.c = PeerConnection.SdpSemantics.PLAN_B;
        rtcConfig.sum = 400;
        rtcConfig.a = false;
        rtcConfig.rain = this.signalingMode.getValue();
        if (!TextUtils.isEmpty(host)) {
            rtcConfig.ag = host;
        }
        rtcConfig.ain = configValue;
        rtcConfig.end = PeerConnection.CandidateNetworkPolicy.LOW_COST;

        PeerObserver pcObserver = new PeerObserver();
        SdpObserverImpl sdpObserver = new SdpObserverImpl();

        PeerConnection peer = peerConnectionFactory.wa(rtcConfig, pcObserver);

        PeerEntry session = new PeerEntry();
        session.peerId = key;
        session.sdpObserver = sdpObserver;
        session.pcObserver = pcObserver;
        session.peerConnection = peer;
        peers.put(key, session);

        pcObserver.bind(session);
        sdpObserver.bind(session);
        Logging.d(logTag, "Peer connection created.");
        return peer;
    }

    /**
     * Runs on the worker thread as the task close() queued last. For each entry it marks it closed
     * and unbinds its observers so late native callbacks drop, then closes its connection. It then
     * clears the map, disposes the factory and raises onPeerConnectionClosed once, with no
     * per-peer onPeerClosed.
     */
    private void closeAllConnections() {
        Logging.d(logTag, "Closing all peer connection.");
        if (peers != null) {
            int count = peers.size();
            for(int i = 0; i < count; ++i ) {
                // The map is not changed inside the loop, so taking the i-th value of a fresh
                // array visits each entry once.
                PeerEntry session = (PeerEntry) peers.values().toArray()[i];
                session.closed = true;
                if (session.sdpObserver != null) {
                    session.sdpObserver.unbind();
                    session.sdpObserver = null;
                }

                if (session.pcObserver != null) {
                    session.pcObserver.unbind();
                    session.pcObserver = null;
                }

                if (session.peerConnection != null) {
                    session.peerConnection.wa();
                    session.peerConnection.me();
                    session.peerConnection = null;
                }
            }
            peers.clear();
        }

        Logging.d(logTag, "Closing peer connection factory.");
        if (peerConnectionFactory != null) {
            peerConnectionFactory.wa();
            peerConnectionFactory = null;
            PeerConnectionFactory.pass();
            PeerConnectionFactory.and();
        }

        Logging.d(logTag, "callback onPeerConnectionClosed.");
        events.onPeerConnectionClosed();
        Logging.d(logTag, "Closing peer connection done.");
    }

    /**
     * Same teardown as closeAllConnections, but for one entry. An unknown key returns with no
     * callback; otherwise the entry is removed and onPeerClosed reports the key.
     */
    private void closePeer(BigInteger key)
    {
        Logging.d(logTag, "Closing peer connection: " + key);
        if (peers == null) {
            return;
        }
        PeerEntry session = peers.get(key);
        if (session == null) {
            return;
        }

        if (session.sdpObserver != null) {
            session.sdpObserver.unbind();
            session.sdpObserver = null;
        }

        if (session.pcObserver != null) {
            session.pcObserver.unbind();
            session.pcObserver = null;
        }

        if (session.peerConnection != null) {
            session.peerConnection.wa();
            session.peerConnection.me();
            session.peerConnection = null;
        }

        peers.remove(key);
        Logging.d(logTag, key + " : peer connection  closed.");
        events.onPeerClosed(key);
    }

    /**
     * Every "sendrecv" in the answer becomes "sendonly" before it is applied. For example,
     * "a=sendrecv" turns into "a=sendonly". In UDP_RTL mode, host and configValue as text are
     * passed into the new description. The set goes through the entry's sdpObserver, so
     * onSetSuccess leads to notifyLocalState.
     */
    private void applyRemoteDescription(final BigInteger key, final SessionDescription desc) {
        PeerEntry session = peers.get(key);
        PeerConnection peer = session.peerConnection;
        SdpObserverImpl sdpObserver = session.sdpObserver;
        if (peer == null || session.closed || closed) {
            Logging.e(logTag, "Drop invoke setRemoteDescription since invalid status.");
            return;
        }
        String sdp = desc.sep;
        if (!TextUtils.isEmpty(sdp) && sdp.contains("sendrecv")) {
            sdp = sdp.replace("sendrecv", "sendonly");
        }
        SessionDescription newDesc = new SessionDescription(desc.when, sdp);
        if (signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
            newDesc.wa(this.host , "" + this.configValue);
        }
        Logging.d(logTag, "setRemoteDescription: " + newDesc.sep);

        peer.ke(sdpObserver, newDesc);
    }

    /**
     * Public, but normally called from onIceConnectionChange. The first run comes 1000 ms after
     * scheduling, then every periodicalStartMs. Each run works only while statsFuture is set and
     * the entry exists, is open and has a track.
     */
    public void startStatsPolling(BigInteger peerSessionId, long periodicalStartMs) {
        Runnable statsTask = new Runnable() {
            @Override
            public void run() {
                PeerEntry session = peers.get(peerSessionId);
                if (statsFuture != null && session != null && !session.closed &&
                        (session.audioTrack != null || session.videoTrack != null)) {
                    PeerConnection peer = session.peerConnection;
                    if (peer == null) {
                        return;
                    }
                    // Reports arrive through the observer into the collector. processStats and
                    // onStatsReport then run on this stats thread, not on the worker thread.
                    if (!peer.wa(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] reports) {
                            if (statsCollector != null) {
                                statsCollector.updateStats(reports);
                            }
                        }
                    }, null)) {
                        Logging.d(logTag, "get rtc states failure!");
                    }
                    if (statsCollector != null && !session.closed) {
                        statsCollector.processStats();
                    }
                    if (events != null && statsCollector != null) {
                        events.onStatsReport(statsCollector.getStatsReport());
                    }
                }
            }
        };

        // Only one poll runs at a time, so a new call replaces any earlier one.
        if (statsFuture != null) {
            Logging.d(logTag, "cancel stats future.");
            statsFuture.cancel(true);
            statsFuture = null;
        }
        if (statsExecutor != null && !statsExecutor.isShutdown()) {
            // scheduleAtFixedRate rejects a period of zero or less. For example, the default 1000
            // ms interval polls at 1 s, 2 s, 3 s and so on after ICE connects.
            statsFuture = statsExecutor.scheduleAtFixedRate(statsTask, 1000, periodicalStartMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only the first error is reported. Setting closed then blocks further SDP and offer work
     * until init or createFactory clears it.
     */
    private void notifyError(final String errorMessage) {
        if (!closed) {
            events.onPeerConnectionError(errorMessage);
            closed = true;
        }
    }
}
