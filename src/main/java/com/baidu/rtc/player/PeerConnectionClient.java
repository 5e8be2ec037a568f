/*
 * Drives receive-only WebRTC peer connections for a player, each kept under a BigInteger peer id.
 * Public calls queue their work onto one single-threaded executor, so factory creation, connection
 * setup, offers, remote descriptions and teardown run in the order they were submitted. Call order
 * matters: initialize must come before createPeerConnectionFor, and dispose queues closeAll and
 * then shuts the executor down. Each connection lives in a PeerConnectionHolder together with a
 * PeerConnectionObserver and a SessionDescriptionObserver. These observers post native callbacks
 * back onto the same executor before calling PeerConnectionEvents. Once ICE connects, a
 * StatsPoller runs on a separate stats executor and feeds the StatsCollector, whose link-health
 * callbacks are also routed through the main executor.
 *
 * The same connections can also be driven through the second set of entry points, each stored
 * under a BigInteger id and reported through PeerConnectionEvents. init queues factory creation,
 * startPeer builds a connection and its PeerConnectionHolder, and requestOffer starts offer
 * creation. The SDP observer then sets the local description and reports it, and
 * setRemoteDescription applies the answer after rewriting its direction. When ICE connects, a
 * second executor polls stats into a StatsCollector, and its link-health callbacks are re-posted
 * to the caller. close stops polling, queues teardown of every connection and shuts the executor
 * down; the lock keeps that shutdown from racing with tasks being queued.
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
import com.webrtc.DefaultVideoDecoderFactory;
import com.webrtc.EglBase;
import com.webrtc.IceCandidate;
import com.webrtc.Logging;
import com.webrtc.MediaConstraints;
import com.webrtc.MediaStream;
import com.webrtc.MediaStreamTrack;
import com.webrtc.NativeLibrary;
import com.webrtc.NetworkChangeDetector;
import com.webrtc.NetworkMonitor;
import com.webrtc.PeerConnection;
import com.webrtc.PeerConnectionFactory;
import com.webrtc.RtpReceiver;
import com.webrtc.SdpObserver;
import com.webrtc.SessionDescription;
import com.webrtc.VideoDecoder;
import com.webrtc.VideoTrack;
import com.webrtc.audio.AudioDeviceModule;
import com.webrtc.audio.JavaAudioDeviceModule;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Peer connection client implementation.
 * <p>
 * Work on the peer connections is run on a single-threaded executor.
 * <p>
 * Instances come only from create(). Each instance owns its own worker executor and peer map, so a
 * closed instance cannot be restarted and a new one must be created.
 */
public class PeerConnectionClient {
    /**
     * StatsPoller logs under the same literal string rather than this constant, so renaming it
     * splits the log output across two tags.
     */
    private static final String TAG = "BRTCPlayerClient";
    private static final boolean DEBUG_ENABLED = false;
    private static final int DEFAULT_PORT = 1052;
    /**
     * Held around each isShutdown check and the execute that follows it, in public methods and
     * observer callbacks. Because dispose shuts the executor down under this same lock, it cannot
     * do so in between, where execute would throw RejectedExecutionException.
     * Held around each isShutdown check and the execute that follows it, and by close() around
     * shutdown. This keeps a task from being queued between the check and the shutdown, which
     * would make execute throw RejectedExecutionException.
     */
    private final Object lock = new Object();
    /**
     * Single worker thread: queued tasks run one at a time in submission order. This is what lets
     * initialize, createPeerConnectionFor, startOffer and setRemoteDescription be called back to
     * back without waiting for each other.
     * The single worker thread for all connection, SDP and teardown work, so these steps never
     * overlap. It is final and close() shuts it down, so every entry point checks isShutdown
     * before queuing work.
     */
    private final ScheduledExecutorService executor;
    /**
     * Package-private so StatsPoller can look peers up from the stats thread while executor tasks
     * add and remove entries; ConcurrentHashMap allows those reads without the lock.
     * A concurrent map because the stats thread reads entries while the worker thread adds and
     * removes them.
     */
    ConcurrentHashMap<BigInteger, PeerConnectionHolder> holders;
    /**
     * Receives every callback. It is set by initialize, but the decoder and network forwarders
     * capture it at factory creation, so replacing it later does not reach those two.
     */
    PeerConnectionEvents events;
    private Context appContext;
    private EglBase eglBase;
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints constraints;
    /**
     * Cleared by initialize and by factory creation, and set by the first reported error. While
     * true, new connections, offers, remote descriptions, incoming streams and SDP callbacks are
     * dropped.
     * Client-wide stop flag. init and createPeerConnectionFactory clear it, and notifyError sets it after the
     * first error. Once set, it blocks createOffer, the local SDP set and its report,
     * applyRemoteDescription and creation of new connections.
     */
    private boolean closed;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    /**
     * Read only in createPeerConnectionFactory. true enables thread names, timestamps and LS_VERBOSE output;
     * false leaves only LS_ERROR. It must be set before init queues factory creation.
     */
    private boolean verboseLogging = false;
    /**
     * Copied into the RTC configuration only when non-empty, and attached to remote descriptions
     * in UDP_RTL mode; setMiniSdpUrl can derive it from the URL host.
     * Used only when non-empty. It is passed into the connection config and, in UDP_RTL mode, into
     * the remote description.
     */
    private String password;
    /**
     * Starting value of configValue. It goes into the connection config and, in UDP_RTL mode, into
     * the remote description together with host.
     */
    private int signalingPort = DEFAULT_PORT;
    /**
     * Read on the worker thread by createPeerConnectionFactory, createPeerConnection, createOffer and
     * applyRemoteDescription, and directly by setSignalingUrl. It should therefore be set before
     * init and before setSignalingUrl.
     */
    private BRTCPlayerParameters.SignalingMode signalingMode = BRTCPlayerParameters.SignalingMode.UNKNOWN;
    // prefer codec
    private String videoCodec = "h264";
    /**
     * Each non-empty codec becomes a field trial. For example, "h264" yields
     * "BRTC.Video.Codec.Type/h264/", and an empty or null value adds nothing.
     */
    private String audioCodec = "mp4a-adts_48000";
    private boolean bFrameEnabled = false;
    private boolean forceSoftwareDecoder = false;
    private boolean silentStart = false;
    private boolean videoDump = false;
    private String miniSdpUrl;
    /**
     * Its inverse is written into the factory options, so with the default true that option is
     * false.
     */
    public boolean ignoreNetworkType = true;
    /**
     * Created lazily by init with one thread, separate from executor, so stats polling does not
     * wait behind connection work. close() shuts it down and nulls it.
     */
    private ScheduledExecutorService statsExecutor;
    StatsCollector statsCollector;
    /**
     * The single running stats poll. The poll task exits early while it is null, so cancelling and
     * nulling it stops work even for a run already started.
     */
    ScheduledFuture<?> statsFuture;
    /**
     * Read as the poll period each time ICE connects, and once as the collector interval when
     * initialize creates the collector.
     */
    // interval between each link health check
    private int statsIntervalMs = 1000;  /*ms*/
    /**
     * Both thresholds reach the collector only when initialize creates it, so setter calls after
     * the first initialize do not change an existing collector.
     * Passed to StatsCollector only when init first creates it. Setter calls made after that do
     * not reach the existing collector.
     */
    private int linkHealthThresholdMs = 5000;
    private int linkBreakThresholdMs = 10000;
    /**
     * Added to the field trials only when greater than zero; 0 or a negative value adds nothing.
     * Only positive values add a trial. For example, 200 adds "BRTC.Player.BaseDelay/200/", while
     * 0 or less adds nothing.
     */
    private int baseDelayMs = 0;
    /**
     * Registered with the network monitor on the first factory creation only, and unregistered by
     * dispose.
     */
    private NetworkObserverForwarder networkCallback;
    /**
     * The external library is used only when this is true and externalLibPath is non-empty.
     */
    private boolean externalLibEnabled = true;
    private String externalLibPath;

    /**
     * True by default, so its field trial is sent unless it is turned off before initialize.
     */
    private boolean spsPpsKeyframe = true;

    /**
     * The executor and the map are created here once and never replaced. After dispose shuts the
     * executor down, later calls that check isShutdown return without queuing anything.
     */
    private PeerConnectionClient() {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.holders = new ConcurrentHashMap<BigInteger, PeerConnectionHolder>();
    }

    /*
     * Create a new PeerConnectionClient instance.
     * The only way to obtain an instance, since the constructor is private.
     */
    public static synchronized PeerConnectionClient create() {
        // Each call builds an independent client with its own executor and peer map.
        return new PeerConnectionClient();
    }

    /*
     * Create peerConnection
     */
    private PeerConnection createPeerConnection(BigInteger peerId) {
        // Runs on the executor through createPeerConnectionIfReady, which has already checked that
        // the factory exists. The configuration carries no ICE servers, Plan B semantics, the
        // signaling mode value, the port, the password when set, and a low-cost candidate network
        // policy. The new holder replaces any earlier entry for the same peerId.
        Logging.d(TAG, "Create peer connection.");

        ArrayList iceServers = new ArrayList<>();
        final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        // The observer below handles media in onAddStream and ignores onAddTrack, which fits the
        // stream-based Plan B semantics chosen here.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        rtcConfig.iceCheckMinInterval = 400;
        rtcConfig.continualGathering = false;
        rtcConfig.signalingMode = signalingMode.getValue();
        // With no password, the configuration field keeps its default.
        if (!TextUtils.isEmpty(this.password)) {
            rtcConfig.password = this.password;
        }

        rtcConfig.signalingPort = this.signalingPort;
        rtcConfig.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.LOW_COST;

        PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver();
        SessionDescriptionObserver sdpObserver = new SessionDescriptionObserver();
        PeerConnection peerConnection = this.peerConnectionFactory.createPeerConnection(rtcConfig, peerConnectionObserver);
        // Holder fields must be filled before the two bind calls, because bind copies
        // peerConnection, sdpObserver and peerId out of the holder; binding earlier would leave
        // the observers holding nulls and dropping every callback.
        PeerConnectionHolder pcHolder = new PeerConnectionHolder();
        pcHolder.peerId = peerId;
        pcHolder.sdpObserver = sdpObserver;
        pcHolder.peerObserver = peerConnectionObserver;
        pcHolder.peerConnection = peerConnection;

        this.holders.put(peerId, pcHolder);
        peerConnectionObserver.bind(pcHolder);
        sdpObserver.bind(pcHolder);

        Logging.d(TAG, "Peer connection created.");

        return peerConnection;
    }

    /*
     * Create a new PeerConnectionFactory instance.
     */
    private void createPeerConnectionFactory(Context context) {
        // Runs on the executor as the task queued by initialize, so every setter that feeds the
        // field trials, logging or options must be called before initialize. The field trials form
        // one string of Name/Value/ pairs; for example, videoCodec "h264" appends
        // BRTC.Video.Codec.Type/h264/ and baseDelayMs 200 appends BRTC.Player.BaseDelay/200/.
        Logging.d(TAG, "Create peer connection factory.");

        // Clears any error state left by reportError so that the new factory accepts connections
        // again.
        closed = false;
        appContext = context;

        String fieldTrials = "";
        fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
        fieldTrials += "BRTC-Encoder-BitrateMode/2/";

        fieldTrials += "BRTC.HisiH264HW/Enabled/";
        fieldTrials += "BRTC.MTK.H264.Decode/Enabled/";
        fieldTrials += "BRTC.MTK.H264.Decode/Enabled/";
        fieldTrials += "BRTC.Aac.Codec/Enabled/";
        fieldTrials += "BRTC.Network.Detection.Mode/0/";

        fieldTrials += "WebRTC-H264HighProfile/Enabled/";
        fieldTrials += "WebRTC-MediaTekH264/Enabled/";
        fieldTrials += "BRTC.Jitter.Retransmission/Enabled/";
        fieldTrials += "WebRTC-AddRttToPlayoutDelay/Enabled/";

        fieldTrials += "BRTC.Instance.Player/Enabled/";

        // Only UDP_RTL adds the RTL signaling trial; other modes differ only through the
        // configuration value set in createPeerConnection.
        if (signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
            fieldTrials += "BRTC.Player.SignalingOverRtlUDP/Enabled/";
        }

        // An empty or null codec string leaves the codec trial out entirely.
        if (!TextUtils.isEmpty(videoCodec)) {
            fieldTrials += "BRTC.Video.Codec.Type/" + videoCodec + "/";
        }

        if (!TextUtils.isEmpty(audioCodec)) {
            fieldTrials += "BRTC.Audio.Codec.Type/" + audioCodec + "/";
        }

        if (bFrameEnabled) {
            fieldTrials += "BRTC.Player.BFrame/Enabled/";
        }

        if (silentStart) {
            fieldTrials += "BRTC.Player.SilentStart/Enabled/";
        }

        if (baseDelayMs > 0) {
            fieldTrials += "BRTC.Player.BaseDelay/" + baseDelayMs + "/";
        }

        if (spsPpsKeyframe) {
            fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        }

        if (videoDump) {
            fieldTrials += "BRTC.Player.VideoDump/Enabled/";
        }

        if (forceSoftwareDecoder) {
            fieldTrials += "BRTC.ForceSoftwareDecoder/Enabled/";
        }

        // The external library is added only when it is enabled and its path is non-empty; either
        // condition alone adds nothing.
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(fieldTrials);
        Logging.d(TAG, "Enable external lib: " + externalLibEnabled + " path:" + externalLibPath);
        if (externalLibEnabled && !TextUtils.isEmpty(externalLibPath)) {
            builder.setNativeLibraryLoader(new NativeLibrary.DefaultLoader());
            builder.setExternalLibPath(externalLibPath);
        }
        PeerConnectionFactory.initialize(builder.createInitializationOptions());

        AudioDeviceModule adm = createAudioDeviceModule();
        // Requires the eglBase passed to initialize to be non-null, since its context is read
        // here.
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext(), true);
        // The forwarder keeps the events object that is current at this moment.
        decoderFactory.setDecoderCallback(new DecoderCallbackForwarder(events));
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = true;
        options.checkNetworkType = !ignoreNetworkType;
        peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // Guarded so that repeated initialize calls register only one network observer per client;
        // that observer keeps the events object it was built with.
        if (this.networkCallback == null) {
            this.networkCallback = new NetworkObserverForwarder(this.events);
            NetworkMonitor.getInstance().addObserver(networkCallback);
        }
        Logging.d(TAG, "Peer connection factory created.");

        adm.release();

        // Verbose logging adds thread names and timestamps; otherwise only errors are logged. The
        // choice is made once, at factory creation.
        if (verboseLogging) {
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
            Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        } else {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        }
    }

    /**
     * Builds the audio module at 48000 Hz with the fixed type value. Each audio track error goes
     * through reportError, and the first playout goes to events. If the builder throws, the stack
     * trace is printed and null is returned.
     */
    private AudioDeviceModule createAudioDeviceModule() {
        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Logging.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                        // reportError queues the notification, so these library-thread callbacks
                        // reach events on the executor, and only the first error since the last
                        // reset is reported.
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(
                            JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                        Logging.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Logging.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                        reportError(errorMessage);
                    }
                };

        final JavaAudioDeviceModule.AudioTrackStatesCallback audioTrackStateCallback =
                new JavaAudioDeviceModule.AudioTrackStatesCallback() {
                    @Override
                    public void onFirstAudioPlayout() {
                        // Null-checked because initialize stores whatever events object it is
                        // given without checking it.
                        if (events != null) {
                            events.onFirstAudioFramePlayout();
                        }
                    }
                };

        int sampleRate = 48000;
        int type = 2;
        AudioDeviceModule adm = null;
        try {
            adm = JavaAudioDeviceModule.builder(this.appContext)
                    .setAudioTrackErrorCallback(audioTrackErrorCallback)
                    .setAudioTrackStateCallback(audioTrackStateCallback)
                    .setOutputSampleRate(sampleRate)
                    .setUseStereoOutput(true)
                    .setStreamType(type)
                    .createAudioDeviceModule();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adm;
    }

    /**
     * Rebuilt on every createPeerConnectionFor task, replacing the object that all later offers
     * use; both pairs ask the offer to receive audio and video.
     */
    private void createMediaConstraints() {
        this.constraints = new MediaConstraints();

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * The factory is null until the task queued by initialize has run, and again after closeAll;
     * closed is true after an error. In every such case the request is logged and dropped without
     * notifying events.
     */
    private void createPeerConnectionIfReady(BigInteger peerId) {
        if (this.peerConnectionFactory == null || this.closed) {
            Logging.e(TAG, "PeerConnection factory is not created");
            return;
        }

        createPeerConnection(peerId);
    }

    /**
     * Runs on the executor, queued by dispose just before the executor is shut down. Every holder
     * is marked closed and its observers unbound before its connection is torn down, so native
     * callbacks that arrive afterwards find a null connection and return. The map is then cleared
     * and the factory released.
     */
    private void closeAll() {
        Logging.d(TAG, "Closing all peer connection.");
        if (this.holders != null) {
            int count = this.holders.size();
            for (int i = 0; i < count; i++) {
                PeerConnectionHolder pcHolder = (PeerConnectionHolder) holders.values().toArray()[i];
                // Set first so that StatsPoller, which reads it from the stats thread, skips this
                // peer.
                pcHolder.closed = true;
                if (pcHolder.sdpObserver != null) {
                    pcHolder.sdpObserver.unbind();
                    pcHolder.sdpObserver = null;
                }

                if (pcHolder.peerObserver != null) {
                    pcHolder.peerObserver.unbind();
                    pcHolder.peerObserver = null;
                }

                if (pcHolder.peerConnection != null) {
                    pcHolder.peerConnection.close();
                    pcHolder.peerConnection.dispose();
                    pcHolder.peerConnection = null;
                }
            }
            this.holders.clear();
        }

        Logging.d(TAG, "Closing peer connection factory.");
        // Guarded so that a closeAll running when no factory exists skips the factory release.
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
        }

        Logging.d(TAG, "callback onPeerConnectionClosed.");
        // Fired whether or not any peer or factory existed.
        events.onPeerConnectionClosed();

        Logging.d(TAG, "Closing peer connection done.");
    }

    /**
     * Runs on the executor. The negotiated flag is stored on the holder before the status check,
     * so it is kept even when the offer is skipped. A holder must already exist for peerId, so
     * createPeerConnectionFor must have been queued first.
     */
    private void createOffer(BigInteger peerId, boolean negotiated) {
        PeerConnectionHolder pcHolder = holders.get(peerId);
        pcHolder.sdpFlag = negotiated;
        PeerConnection peerConnection = pcHolder.peerConnection;
        if (peerConnection == null || this.closed) {
            return;
        }

        Logging.d(TAG, "PC Create OFFER");
        // The mini-SDP URL goes to the connection only in the two UDP modes and only when it is
        // set; in other modes it is ignored.
        if ((this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP
                || this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL)
                && !TextUtils.isEmpty(miniSdpUrl)) {
            peerConnection.setMiniSdpUrl(miniSdpUrl);
        }

        // The outcome comes back through the holder's SessionDescriptionObserver, which sets the
        // local description and reports it.
        peerConnection.createOffer(pcHolder.sdpObserver, this.constraints);
    }

    /**
     * Can be called from any thread: the audio module, SDP failures and connection creation. The
     * check and the write of closed both happen on the executor, so of several errors only the
     * first reaches onPeerConnectionError. Later errors are only logged until initialize or
     * factory creation clears closed again.
     * Logs first, then queues notifyError. After close() the error is only logged and no callback
     * is raised.
     */
    private void reportError(final String errorMessage) {
        Logging.e(TAG, "peer connection error: " + errorMessage);
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                notifyError(errorMessage);
            });
        } else {
            Logging.w(TAG,"executor is already shutdown");
        }
    }

    /**
     * Only the first error is reported. Setting closed then blocks further SDP and offer work
     * until init or createPeerConnectionFactory clears it.
     */
    private void notifyError(final String errorMessage) {
        if (!closed) {
            events.onPeerConnectionError(errorMessage);
            closed = true;
        }
    }

    public void setVerboseLogging(boolean verbose) {
        this.verboseLogging = verbose;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSignalingPort(int port) {
        this.signalingPort = port;
    }

    public void setVideoCodec(String codec) {
        videoCodec = codec;
    }

    public void setAudioCodec(String codec) {
        audioCodec = codec;
    }

    public void setBFrameEnabled(boolean enabled) {
        bFrameEnabled = enabled;
    }

    public void setSignalingMode(BRTCPlayerParameters.SignalingMode signalingMode) {
        this.signalingMode = signalingMode;
    }

    /**
     * Like the other trial and codec setters, it is only read in createPeerConnectionFactory, so it must be set
     * before init queues factory creation.
     */
    public void setForceSoftwareDecoder(boolean forceSoftwareDecoder) {
        this.forceSoftwareDecoder = forceSoftwareDecoder;
    }

    public BRTCPlayerParameters.SignalingMode getSignalingMode() {
        return signalingMode;
    }

    public void setSilentStart(boolean enabled) {
        silentStart = enabled;
    }

    public void setVideoDump(boolean enabled) {
        videoDump = enabled;
    }

    /**
     * In UDP_MINISDP mode with no password yet, the host of the parsed URL becomes the password.
     * For that to happen, signalingMode must be set before this call, and a later setPassword
     * overrides the derived value.
     */
    public void setMiniSdpUrl(String url) {
        miniSdpUrl = url;
        if (signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP) {
            if (TextUtils.isEmpty(password)) {
                Uri uri = Uri.parse(url);
                password = uri.getHost();
            }
        }
    }

    public void setIgnoreNetworkType(boolean ignore) {
        ignoreNetworkType = ignore;
    }

    public void setSpsPpsKeyframe(boolean enabled) {
        spsPpsKeyframe = enabled;
    }

    public void setLinkHealthThresholdMs(int thresholdMs) {
        linkHealthThresholdMs = thresholdMs;
    }

    public void setLinkBreakThresholdMs(int thresholdMs) {
        linkBreakThresholdMs = thresholdMs;
    }

    public void setBaseDelayMs(int ms) {
        baseDelayMs = ms;
    }

    public void setStatsIntervalMs(int intervalMs) {
        statsIntervalMs = intervalMs;
    }

    public void setExternalLib(boolean enabled, String path) {
        externalLibEnabled = enabled;
        externalLibPath = path;
    }

    public void setPreferCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setHost(String host) {
        this.password = host;
    }

    /**
     * Read when each connection is created and when each UDP_RTL remote description is applied, so
     * a change affects later connections only.
     */
    public void setConfigValue(int configValue) {
        this.signalingPort = configValue;
    }

    public void setVideoDumpEnabled(boolean videoDumpEnabled) {
        this.videoDump = videoDumpEnabled;
    }

    public void setSpsPpsIdrKeyframe(boolean spsPpsIdrKeyframe) {
        this.spsPpsKeyframe = spsPpsIdrKeyframe;
    }

    /**
     * Inverted into the factory options in createPeerConnectionFactory, so it also has to be set before init.
     */
    public void setHardwareAcceleration(boolean isHardware) {
        this.ignoreNetworkType = isHardware;
    }

    /**
     * In UDP_MINISDP mode with no host set, host is taken from the URL's host part. The mode must
     * already be set, and an explicit host given earlier is kept.
     */
    public void setSignalingUrl(String url) {
        this.miniSdpUrl = url;
        if (signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP && TextUtils.isEmpty(password) ) {
            this.password = Uri.parse(miniSdpUrl).getHost();
        }
    }

    public void setBFrame(boolean isBFrame) {
        this.bFrameEnabled = isBFrame;
    }

    public void setLinkCheckIntervalMs(int linkCheckIntervalMs) {
        this.statsIntervalMs = linkCheckIntervalMs;
    }

    public void setLinkBreakTimeoutMs(int linkBreakTimeoutMs) {
        this.linkBreakThresholdMs = linkBreakTimeoutMs;
    }

    public void setLinkHealthDownMs(int linkHealthDownMs) {
        this.linkHealthThresholdMs = linkHealthDownMs;
    }

    public void setBaseDelay(int baseDelayMs) {
        this.baseDelayMs = baseDelayMs;
    }

    /**
     * Stores events and eglBase and resets per-session state on the caller's thread, then queues
     * factory creation. The stats executor and collector are built only when absent, so a second
     * initialize keeps the existing collector and its thresholds.
     */
    public void initialize(Context context,
                           EglBase eglBase,
                           PeerConnectionEvents events) {
        this.events = events;

        // appContext is filled in again by the queued factory task, from the context argument.
        this.appContext = null;
        this.eglBase = eglBase;
        this.peerConnectionFactory = null;
        this.closed = false;
        this.remoteVideoTrack = null;
        this.remoteAudioTrack = null;        // init for stats report
        if (statsExecutor == null) {
            statsExecutor = Executors.newScheduledThreadPool(1);
        }
        createStatsCollector(events);

        // If dispose already ran, the stats parts above are still created, but no factory task is
        // queued.
        if (this.executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
            return;
        }

        this.executor.execute(() -> createPeerConnectionFactory(context));
    }

    /**
     * Built only when absent, so a second initialize or init keeps the existing collector, its
     * thresholds and the events its listener was given. Link health is re-posted to the worker
     * thread so the listener runs on the same thread as the other events; it is dropped once
     * close() has shut the executor.
     */
    private void createStatsCollector(final PeerConnectionEvents events) {
        if (statsCollector != null) {
            return;
        }
        statsCollector = new StatsCollector(this.statsIntervalMs);
        statsCollector.setLinkBreakThresholdMs(this.linkBreakThresholdMs);
        statsCollector.setLinkHealthThresholdMs(this.linkHealthThresholdMs);
        statsCollector.setLinkHealthListener(new LinkHealthMonitor.LinkHealthListener() {
            @Override
            public void onLinkHealthDown(BRTCStatsReport stats) {
                // Link health events are moved to the executor under the lock, so after
                // dispose they are dropped instead of being rejected.
                synchronized (lock) {
                    if (executor == null || executor.isShutdown()) {
                        Logging.w(TAG, "onLinkHealthDown: executor is already shutdown");
                        return;
                    }
                    executor.execute(() -> {
                        if (events != null) {
                            events.onLinkHealthDown(stats);
                        }
                    });
                }
            }

            // Recovery is not forwarded to events.
            @Override
            public void onLinkHealthUp(BRTCStatsReport stats) {
            }

            @Override
            public void onLinkBreak(BRTCStatsReport stats) {
                synchronized (lock) {
                    if (executor == null || executor.isShutdown()) {
                        Logging.w(TAG, "onLinkBreak: executor is already shutdown");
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

    /**
     * Queues constraint setup and connection creation for one peer. A failure is passed to
     * reportError and rethrown inside the task. Because the task was given to a scheduled
     * executor's execute, the exception stays in that task's internal future and later tasks still
     * run.
     */
    public void createPeerConnectionFor(final EglBase.Context renderEGLContext, final BigInteger peerId) {
        synchronized (this.lock) {
            if (this.executor.isShutdown()) {
                Logging.w(TAG, "executor is already shutdown");
                return;
            }

            this.executor.execute(() -> prepareAndCreatePeer(peerId));
        }
    }

    /**
     * Constraints are built first because createOffer reads constraints. A failure is
     * reported through onPeerConnectionError and then rethrown.
     */
    private void prepareAndCreatePeer(BigInteger peerId) {
        try {
            createMediaConstraints();
            createPeerConnectionIfReady(peerId);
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

        createStatsCollector(events);
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                initialize(context);
            });
        } else {
            Logging.w(TAG,"executor is already shutdown");
        }
    }

    private void initialize(Context context) {
        /* Create WebRTC PeerConnectionFactory */
        createPeerConnectionFactory(context);
    }

    /**
     * Queues connection creation for this id. If the factory is missing or the client is closed,
     * nothing is stored in holders and only an error is logged.
     */
    public void startPeer(EglBase.Context renderContext, BigInteger peerId) {
        synchronized (lock) {
            if (executor.isShutdown()) {
                Logging.w(TAG,"executor is already shutdown");
                return;
            }

            executor.execute(() -> {
                prepareAndCreatePeer(peerId);
            });
        }
    }

    /**
     * Queues createOffer for an entry made earlier by startPeer. Queue order keeps it behind that
     * creation.
     */
    public void requestOffer(BigInteger key, boolean record) {
        synchronized (lock) {
            if (executor.isShutdown()) {
                Logging.w(TAG,"executor is already shutdown");
                return;
            }
            executor.execute(() -> {
                createOfferAsync(key, record);
            });
        }
    }

    private void createOfferAsync(BigInteger key, boolean record) {
        createOffer(key, record);
    }

    /**
     * Applied on the executor to the audio track that onAddStream stored in the holder. If no
     * audio track has arrived yet, or the peer is unknown or closed, the value is dropped rather
     * than kept for later.
     */
    public void setVolume(final BigInteger key, final double volume) {
        synchronized (lock) {
            if (executor == null || executor.isShutdown()) {
                return;
            }
            executor.execute(() -> {
                applyVolume(key, volume);
            });
        }
    }

    /**
     * Runs on the worker thread. It does nothing for an unknown key, a closed entry, or an entry
     * with no audio track yet, that is, before onAddStream set one.
     */
    private void applyVolume(BigInteger key, double volume) {
        // key is checked for null because ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        if (holders == null || key == null) {
            return;
        }
        PeerConnectionHolder pcHolder = holders.get(key);
        if (pcHolder == null || pcHolder.closed || pcHolder.audioTrack == null)  {
            return;
        }
        Logging.d(TAG,"setVolume: "+ key + " volume: " + volume);
        pcHolder.audioTrack.setVolume(volume);
    }

    /**
     * Marks the holder closed at once on the caller's thread so StatsPoller stops using it, then
     * queues the teardown. The stats future is shared by all peers, so closing any peer stops
     * polling until ICE connects again.
     */
    public void closePeerConnection(final BigInteger peerId) {
        synchronized (this.lock) {
            if (this.executor == null || this.executor.isShutdown()) {
                return;
            }

            if (this.holders != null) {
                PeerConnectionHolder pcHolder = this.holders.get(peerId);
                if (pcHolder != null) {
                    pcHolder.closed = true;
                }
            }

            if (this.statsFuture != null) {
                Logging.d(TAG, "cancel stats future.");
                this.statsFuture.cancel(true);
                this.statsFuture = null;
            }

            executor.execute(() -> {
                closePeer(peerId);
            });
        }
    }

    /**
     * Same teardown as closeAll, but for one entry. An unknown key returns with no callback;
     * otherwise the entry is removed and onPeerClosed reports the key.
     */
    private void closePeer(BigInteger peerId)
    {
        Logging.d(TAG, "Closing peer connection: " + peerId);

        if (this.holders == null) {
            return;
        }

        PeerConnectionHolder pcHolder = this.holders.get(peerId);

        // An unknown or already removed peerId ends here, without onPeerClosed.
        if (pcHolder == null) {
            return;
        }

        // Observers are unbound before the connection is torn down, so callbacks that race
        // with the teardown find a null connection and return.
        if (pcHolder.sdpObserver != null) {
            pcHolder.sdpObserver.unbind();
            pcHolder.sdpObserver = null;
        }

        if (pcHolder.peerObserver != null) {
            pcHolder.peerObserver.unbind();
            pcHolder.peerObserver = null;
        }

        if (pcHolder.peerConnection != null) {
            pcHolder.peerConnection.close();
            pcHolder.peerConnection.dispose();
            pcHolder.peerConnection = null;
        }

        this.holders.remove(peerId);

        Logging.d(TAG, peerId + " : peer connection  closed.");
        this.events.onPeerClosed(peerId);
    }

    /**
     * Stops stats first so that no poll runs against connections being closed, then unregisters
     * the network observer, releases the collector, queues closeAll and shuts the executor down.
     * shutdown still runs tasks that are already queued, including closeAll, but rejects new ones,
     * and the methods that queue work check isShutdown before doing so. Any exception here is only
     * logged.
     */
    public void dispose() {

        try {
            synchronized (this.lock) {
                if (this.statsExecutor != null) {
                    if (this.statsFuture != null) {
                        Logging.d(TAG, "cancel stats future.");
                        this.statsFuture.cancel(true);
                        this.statsFuture = null;
                    }

                    Logging.d(TAG, "mStatsExecutor.shutdownNow ");

                    // The stats executor is set to null, so a later initialize creates a new one.
                    this.statsExecutor.shutdownNow();
                    this.statsExecutor = null;
                }
                if (this.networkCallback != null) {
                    NetworkMonitor.getInstance().removeObserver(this.networkCallback);
                }
                if (this.statsCollector != null) {
                    this.statsCollector.release();
                    this.statsCollector = null;
                }
                // closeAll is queued behind any work already pending, so earlier offers and closes
                // finish first.
                this.executor.execute(this::closeAll);

                this.executor.shutdown();
            }
        } catch (Exception exception) {
            Logging.d(TAG, "pc close exception:" + exception.getMessage());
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
            synchronized (lock) {
                if (statsExecutor != null) {
                    if (statsFuture != null) {
                        Logging.d(TAG,"cancel stats future.");
                        statsFuture.cancel(true);
                        statsFuture = null;
                    }
                    Logging.d(TAG, "mStatsExecutor.shutdownNow ");
                    statsExecutor.shutdownNow();
                    statsExecutor = null;
                }

                if (networkCallback != null) {
                    NetworkMonitor.getInstance().removeObserver(networkCallback);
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
            Logging.d(TAG, "pc close exception:" + ex.getMessage());
        }
    }

    /**
     * Queuing keeps call order: an offer started after createPeerConnectionFor runs after the
     * connection task.
     */
    public void startOffer(BigInteger peerId, boolean negotiated) {
        synchronized (this.lock) {
            if (this.executor.isShutdown()) {
                Logging.w(TAG, "executor is already shutdown");
                return;
            }

            this.executor.execute(() -> createOffer(peerId, negotiated));
        }
    }

    /**
     * Queued in call order, so an answer applied here runs after the offer work queued before it.
     */
    public void setRemoteDescription(final BigInteger key, final SessionDescription desc) {
        synchronized (lock) {
            if (executor.isShutdown()) {
                Logging.w(TAG,"executor is already shutdown");
                return;
            }
            executor.execute(() -> {
                applyRemoteDescription(key, desc);
            });
        }
    }

    /**
     * The remote description is rewritten before use. Every sendrecv becomes sendonly, so a line
     * a=sendrecv arrives as a=sendonly. In UDP_RTL mode the password and the port as text (1052
     * becomes "1052") are also attached. A holder for peerId must exist, and the outcome returns
     * to onSetSuccess or onSetFailure.
     */
    private void applyRemoteDescription(final BigInteger peerId, final SessionDescription sdp) {
        PeerConnectionHolder pcHolder = holders.get(peerId);
        PeerConnection peerConnection = pcHolder.peerConnection;
        SdpObserver sdpObserver = pcHolder.sdpObserver;
        // Dropped when the peer is closing or torn down, or when the client is in an error
        // state.
        if (peerConnection == null || pcHolder.closed || closed) {
            Logging.e(TAG, "Drop invoke setRemoteDescription since invalid status.");
            return;
        }
        String sdpContent = sdp.description;
        if (!TextUtils.isEmpty(sdpContent) && sdpContent.contains("sendrecv")) {
            sdpContent = sdpContent.replace("sendrecv", "sendonly");
        }

        SessionDescription sessionDescription = new SessionDescription(sdp.type, sdpContent);

        if (this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
            sessionDescription.setRtlCredentials(this.password, signalingPort + "");
        }

        Logging.d(TAG, "setRemoteDescription: " + sessionDescription.description);
        peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
    }

    /**
     * Called on the executor when ICE connects. Any earlier future is cancelled, whichever peer it
     * polled, and a new one is scheduled with a fixed 1000 ms first delay; with intervalMs 1000,
     * the first poll runs about one second after connection and then every second. Nothing is
     * scheduled once dispose has cleared the stats executor. scheduleAtFixedRate throws
     * IllegalArgumentException for an interval of zero or less.
     */
    public void startStatsPolling(BigInteger peerId, long intervalMs) {
        StatsPoller poller = new StatsPoller(this, peerId);
        if (this.statsFuture != null) {
            Logging.d(TAG, "cancel stats future.");
            this.statsFuture.cancel(true);
            this.statsFuture = null;
        }

        if (this.statsExecutor != null && !this.statsExecutor.isShutdown()) {
            this.statsFuture = this.statsExecutor.scheduleAtFixedRate(poller, 1000, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /*
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(final SessionDescription sdp, BigInteger userId, boolean hardwareDecode);

        void onRemoteDescription(final SessionDescription sdp, BigInteger userId);

        /**
         * remote video track is ready for rendering
         * Callback fired once a remote video track is available.
         */
        void onRemoteRender(PeerConnectionHolder pcHolder, final String flag);

        /*
         * Callback fired on remote stream change.
         * Raised from onAddStream with whether the stream holds any video track and any audio
         * track.
         */
        void onRemoteStreamStats(Boolean hasVideo, Boolean hasAudio, BigInteger userId);

        void onRemoteStreamStats(String videoUrl, String audioUrl);

        /**
         * Fired by the teardown task queued by closePeerConnection, after the peer's holder is
         * removed.
         * Callback fired once peer connection closed.
         */
        void onPeerClosed(BigInteger userId);

        /**
         * ice connected
         * Callback fired once ice connected.
         */
        void onIceConnected();

        /**
         * ice disconnected
         * Callback fired once ice disconnect.
         */
        void onIceDisconnected();

        /**
         * ice failed
         * Callback fired once ice connect failed.
         */
        void onIceFailed();

        /**
         * Fired at the end of closeAll, after every peer and the factory are released.
         * Callback fired once peer connection closed. all resources are released.
         */
        void onPeerConnectionClosed();

        /*
         * Callback fired when the peer connection reports an error.
         * Callback fired once error occurred.
         */
        void onPeerConnectionError(final String description);

        /**
         * video/audio stat report data callback
         * Callback fired once RTC stats are ready.
         */
        void onStatsReport(final BRTCStatsReport statsReport);

        /**
         * SEI data received
         */
        void onSEIRecv(ByteBuffer data);

        /**
         * candidate ip reported
         * Callback fired once candidate ip received.
         */
        void onCandidateIp(String ip);

        /**
         * answer SDP received over RTL signaling
         * Callback fired once rtl answer sdp received.
         */
        void onRtlAnswerSdp(String sdp);

        /**
         * ice session created
         * Callback fired once ice gathering session created.
         */
        void onIceSessionCreated(String sessionId);

        /**
         * ice session mtu check failed
         * Callback fired once ice session mtu check failed.
         */
        void onIceSessionMtuCheckFailed();

        /**
         * video decoder started
         * Callback fired once decoder opened.
         */
        void onDecoderOpened(int decoderType, int videoCodec);

        /**
         * first video frame decoded
         * Callback fired once first remote frame decoded.
         */
        void onFirstFrameDecoded(int width, long renderTimeMs);

        /**
         * first rtp packet received for a media type
         * Callback fired once first remote packet received.
         */
        void onFirstPacketReceived(final MediaStreamTrack.MediaType mediaType);

        /**
         * first audio frame played
         * Callback fired once the first audio frame is played out.
         */
        void onFirstAudioFramePlayout();

        /**
         * link down warning
         * Callback fired once ice connection health down.
         */
        void onLinkHealthDown(BRTCStatsReport stats);

        /**
         * link up
         * Callback fired once ice connection health up.
         */
        void onLinkHealthUp(BRTCStatsReport stats);

        /**
         * link broken warning
         * Callback fired once ice connection break.
         */
        void onLinkBreak(BRTCStatsReport stats);

        /**
         * connection type changed
         * Callback fired once local connection type changed.
         */
        void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType type);
    }

    /**
     * One per connection, bound to its holder in createPeerConnection. Native callbacks may arrive
     * on library threads, so each handler checks under the lock that it is still bound and that
     * the executor is running. It then moves the work onto the executor before calling events.
     * Observer for one connection. It receives native callbacks and re-posts the ones it handles
     * onto executor. Each handled callback is dropped while peer is null, that is, before bind or
     * after unbind.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {
        private PeerConnection peerConnection;

        private RtpReceiver.Observer receiverObserver;

        private PeerConnectionHolder peerRecord;

        public PeerConnectionObserver() {

        }

        /**
         * Must follow the assignment of peerRecord.peerConnection, which is copied here. The
         * receiver observer created here is attached to receivers only once ICE connects.
         */
        void bind(PeerConnectionHolder peerRecord) {
            this.peerRecord = peerRecord;
            this.peerConnection = peerRecord.peerConnection;

            this.receiverObserver = new RtpReceiver.Observer() {
                @Override
                public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                    Logging.d(TAG, "First rtp packet received " + mediaType.toString());
                    if (events != null) {
                        events.onFirstPacketReceived(mediaType);
                    }
                }
            };
        }

        /**
         * peerRecord stays set, but with peerConnection null every guarded handler returns early.
         */
        void unbind() {
            this.peerConnection = null;
            this.receiverObserver = null;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onRtlAnswerSdp(String sdp) {
            synchronized (lock) {
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "executor is already shutdown");
                    return;
                }
                executor.execute(() -> {
                    events.onRtlAnswerSdp(sdp);
                });
            }
        }

        @Override
        public void onIceSessionCreated(String sessionId) {
            synchronized (lock) {
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "executor is already shutdown");
                    return;
                }
                executor.execute(() -> {
                    events.onIceSessionCreated(sessionId);
                });
            }
        }

        @Override
        public void onIceSessionMtuCheckResult(boolean ret) {
            synchronized (lock) {
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "executor is already shutdown");
                    return;
                }
                executor.execute(() -> {
                    // Only a failed MTU check is reported; success produces no event.
                    if (!ret) {
                        events.onIceSessionMtuCheckFailed();
                    }
                });
            }
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                    return;
                }
                // On CONNECTED, the first-packet observer is attached to each receiver, events is
                // told, and stats polling is started for this peer. A DISCONNECTED then CONNECTED
                // sequence therefore attaches the observers again and replaces the stats future.
                executor.execute(() -> {
                    Logging.d(TAG, "IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        for (RtpReceiver receiver : this.peerConnection.getReceivers()) {
                            if (this.receiverObserver != null) {
                                receiver.SetObserver(this.receiverObserver);
                            }
                        }
                        events.onIceConnected();
                        startStatsPolling(this.peerRecord.peerId, statsIntervalMs);
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        events.onIceFailed();
                    } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                        // nothing to do once closed
                    }
                });
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onCandidateMock(String sdp) {
            synchronized (lock) {
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "executor is already shutdown");
                    return;
                }
                // The string is passed on as the candidate IP without parsing.
                executor.execute(() -> {
                    events.onCandidateIp(sdp);
                });
            }
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {

        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        }

        @Override
        public void onAddStream(final MediaStream stream) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                    return;
                }
                // Checked again inside the task because unbind or an error may have happened after
                // the task was queued.
                executor.execute(() -> {
                    if (this.peerConnection == null || closed) {
                        return;
                    }

                    Logging.d(TAG, "=========== onAddStream ==========");

                    // A track is stored only when the stream holds exactly one of that kind. For
                    // example, two video tracks give no onRemoteRender, yet hasVideo below is
                    // still true because it only needs a non-zero count.
                    if (stream.audioTracks.size() == 1) {
                        // The client-level fields hold the most recent stream's tracks from any
                        // peer, while the holder keeps this peer's own tracks.
                        remoteAudioTrack = stream.audioTracks.get(0);
                        this.peerRecord.audioTrack = remoteAudioTrack;
                    }

                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        this.peerRecord.videoTrack = remoteVideoTrack;
                        events.onRemoteRender(this.peerRecord, "");
                    }

                    Boolean videoReceived = stream.videoTracks.size() != 0;
                    Boolean audioReceived = stream.audioTracks.size() != 0;
                    events.onRemoteStreamStats(videoReceived, audioReceived, this.peerRecord.peerId);
                });
            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                    return;
                }
                // Only the client-level fields are cleared; the holder keeps its tracks, so
                // setVolume and StatsPoller still see them.
                executor.execute(() -> {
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
            // no action for receiver's onAddTrack
        }
    }

    /**
     * One per connection. It copies the created local description, has it set on the connection
     * with itself as observer, then reports it to events from onSetSuccess. localDescription and
     * updatePending tell the first local description apart from later ones.
     * SDP observer for one connection. The same object is given for offer creation in createOffer,
     * for setting the local description and for the remote description in
     * applyRemoteDescription. Because of that, onSetSuccess fires after both sets, and it
     * tells them apart.
     */
    class SessionDescriptionObserver implements SdpObserver {
        private PeerConnection peerConnection;
        private SdpObserver observer;
        private SessionDescription localDescription;
        private BigInteger peerId;
        private volatile boolean updatePending;

        SessionDescriptionObserver() {
        }

        /**
         * observer is the holder's sdpObserver, which createPeerConnection sets to this same
         * object before binding, so the results of setting the local description return here.
         */
        void bind(PeerConnectionHolder peerRecord) {
            this.peerConnection = peerRecord.peerConnection;
            this.observer = peerRecord.sdpObserver;
            this.peerId = peerRecord.peerId;
        }

        /**
         * Only the connection is cleared; the guarded callbacks below then return early.
         */
        void unbind() {
            this.peerConnection = null;
        }


        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            Logging.d(TAG, "SDP on create success");

            // The copy is built from the type and text of the original, and it is the one that is
            // set and later reported.
            String sdpDescription = origSdp.description;
            SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);

            // a later local description is reported as an update
            if (localDescription != null) {
                updatePending = true;
            }
            localDescription = sdp;

            synchronized (PeerConnectionClient.this.lock) {
                // After unbind or dispose, the new local description is still stored but never
                // set.
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                    return;
                }

                executor.execute(() -> {
                    if (peerConnection != null && !closed) {
                        Logging.d(TAG, "Set local SDP from " + sdp.type + " description:" + sdp.description);
                        // Hands this same observer and the copy to the connection; the result
                        // arrives at onSetSuccess or onSetFailure.
                        peerConnection.setLocalDescription(this.observer, sdp);
                    }
                });
            }
        }

        @Override
        public void onSetSuccess() {
            synchronized (PeerConnectionClient.this.lock) {
                if (peerConnection == null || executor.isShutdown()) {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                    return;
                }

                executor.execute(() -> {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    // Both local and remote sets end here. When getRemoteDescription() returns null, the set counts
                    // as the first local one and is reported. Otherwise a pending update is
                    // reported once and cleared, and anything else is treated as a remote set and
                    // only logged. Trace: the first offer's set sees null and reports; the remote
                    // answer's set only logs; a second offer sets updatePending, so its set
                    // reports.
                    if (peerConnection.getRemoteDescription() == null) {
                        Logging.d(TAG, "Local SDP set successfully");
                        // hardwareDecode is true only when the local SDP text contains exactly
                        // profile-level-id=640c1f.
                        boolean hardwareDecode = localDescription.description.contains("profile-level-id=640c1f");
                        events.onLocalDescription(localDescription, peerId, hardwareDecode);
                    } else {
                        if (updatePending) {
                            Logging.d(TAG, "Local SDP update successfully");
                            boolean hardwareDecode = localDescription.description.contains("profile-level-id=640c1f");
                            events.onLocalDescription(localDescription, peerId, hardwareDecode);
                            updatePending = false;
                        } else {
                            Logging.d(TAG, "Remote SDP set successfully");
                        }
                    }
                });
            }
        }

        /**
         * Create and set failures both go through reportError, so only the first one since the
         * last reset reaches events.
         */
        @Override
        public void onCreateFailure(final String error) {
            synchronized (PeerConnectionClient.this.lock) {
                PeerConnectionClient.this.reportError("createSDP error: " + error);
            }
        }

        @Override
        public void onSetFailure(final String error) {
            synchronized (PeerConnectionClient.this.lock) {
                PeerConnectionClient.this.reportError("setSDP error: " + error);
            }
        }
    }

    /**
     * Holds the events object given at factory creation and null-checks it on each call; the SEI
     * stream id and timestamp are dropped.
     * Attached to the decoder factory in createPeerConnectionFactory. It keeps the events given at that time and
     * calls them on the decoder's thread.
     */
    static class DecoderCallbackForwarder implements VideoDecoder.VideoDecoderCallback {

        PeerConnectionEvents events;

        DecoderCallbackForwarder(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onSEIRecv(ByteBuffer buffer, String streamId, long timestamp) {
            if (this.events != null) {
                this.events.onSEIRecv(buffer);
            }
        }

        @Override
        public void onDecoderOpened(int decoderType, int videoCodec) {
            if (this.events != null) {
                this.events.onDecoderOpened(decoderType, videoCodec);
            }
        }

        @Override
        public void onFirstFrameDecoded(int width, long renderTimeMs) {
            if (this.events != null) {
                this.events.onFirstFrameDecoded(width, renderTimeMs);
            }
        }
    }

    /**
     * Registered once per client with the network monitor; forwards connection type changes to the
     * events object it was built with.
     * Registered once with NetworkMonitor in createPeerConnectionFactory and removed in close(). It calls events
     * on NetworkMonitor's thread, not through the executor.
     */
    static class NetworkObserverForwarder implements NetworkMonitor.NetworkObserver {

        PeerConnectionEvents events;

        NetworkObserverForwarder(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
            if (this.events != null) {
                this.events.onConnectionTypeChanged(connectionType);
            }
        }
    }

}
