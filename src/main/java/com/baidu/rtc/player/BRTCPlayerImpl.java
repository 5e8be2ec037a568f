/*
 * Plays one stream over the merged PeerConnectionClient: prepareAsync creates a receive-only peer
 * connection and posts its offer to the signalling URL as JSON ({"streamurl", "sdp"}); the answer's
 * "sdp" becomes the remote description. Errors: 10001 signalling failed, 10006 ICE failed, 10009
 * peer connection error.
 */
package com.baidu.rtc.player;

import android.content.Context;

import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.webrtc.EglBase;
import com.webrtc.MediaStreamTrack;
import com.webrtc.NetworkChangeDetector;
import com.webrtc.SessionDescription;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BRTCPlayerImpl implements BRTCPlayer, PeerConnectionClient.PeerConnectionEvents {

    /**
     * The player runs one peer connection, and every call on mClient uses this id.
     */
    private static final BigInteger PEER_ID = BigInteger.ONE;
    /**
     * Static, so the value applies to every player. It is sent as "clientinfo" in each offer, and
     * as "" while unset.
     */
    private static String sCuid;

    private final Context mContext;
    private BRTCPlayerParameters mParams;
    private BRTCPlayerEvents mEvents;
    private String mStreamUri;
    private RTCVideoView mVideoView;
    private PeerConnectionClient mClient;
    /**
     * Volatile because the signalling thread and the connection callbacks write it while callers
     * read it through getPlayerState.
     */
    private volatile PlayerState mState = PlayerState.STATE_IDLE;
    /**
     * Replaced on each prepareAsync. Its fields hold milliseconds since prepareStartMs.
     */
    private PlayTimeStatistician mTimes;

    public BRTCPlayerImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void setCUID(String cuid) {
        sCuid = cuid;
    }

    /**
     * Must come before prepareAsync, which reads mParams. Events are assigned before the state
     * change, so the listener receives INITIALIZED.
     */
    public void initPlayer(BRTCPlayerParameters params, BRTCPlayerEvents events) {
        mParams = params;
        mEvents = events;
        setState(PlayerState.STATE_INITIALIZED);
    }

    public void setStreamUri(String uri) {
        mStreamUri = uri;
    }

    public void setSurfaceView(RTCVideoView view) {
        mVideoView = view;
    }

    public void setScalingType(RTCVideoView.ScalingType type) {
        if (mVideoView != null) {
            mVideoView.setScalingType(type);
        }
    }

    public PlayerState getPlayerState() {
        return mState;
    }

    /**
     * Creates a new client from the parameters and starts the offer, which ends in
     * onLocalDescription. The thresholds are passed on only when positive.
     */
    public void prepareAsync() {
        mTimes = new PlayTimeStatistician();
        mTimes.prepareStartMs = System.currentTimeMillis();
        setState(PlayerState.STATE_PREPARING);
        mClient = PeerConnectionClient.create();
        mClient.setSignalingMode(mParams.getSignalingMode());
        mClient.setBaseDelayMs(mParams.getBaseDelayMs());
        mClient.setForceSoftwareDecoder(mParams.isForceSoftwareDecoder());
        mClient.setBFrameEnabled(mParams.isEnableVideoBFrame());
        if (mParams.getLinkHealthDetectIntervalMs() > 0) {
            mClient.setLinkHealthThresholdMs(mParams.getLinkHealthDetectIntervalMs());
        }
        if (mParams.getStreamingInterruptDetectIntervalMs() > 0) {
            mClient.setLinkBreakThresholdMs(mParams.getStreamingInterruptDetectIntervalMs());
        }
        EglBase eglBase = EglBase.create();
        mClient.initialize(mContext, eglBase, this);
        mClient.createPeerConnectionFor(eglBase.getEglBaseContext(), PEER_ID);
        // The second argument is false; the resulting local description arrives in
        // onLocalDescription.
        mClient.startOffer(PEER_ID, false);
    }

    /**
     * Only the state changes here; the client is not called.
     */
    public void startPlay() {
        if (mState == PlayerState.STATE_PREPARED || mState == PlayerState.STATE_PAUSED) {
            setState(PlayerState.STATE_PLAYING);
        }
    }

    public void pausePlay() {
        if (mState == PlayerState.STATE_PLAYING) {
            // Pausing mutes the stream's volume to 0 and leaves the connection running; resumePlay
            // sets it back to 1.
            mClient.setVolume(PEER_ID, 0);
            setState(PlayerState.STATE_PAUSED);
        }
    }

    public void resumePlay() {
        if (mState == PlayerState.STATE_PAUSED) {
            mClient.setVolume(PEER_ID, 1);
            setState(PlayerState.STATE_PLAYING);
        }
    }

    /**
     * Nulling mClient makes onLocalDescription drop an answer that arrives after the stop.
     */
    public void stopPlay() {
        if (mClient != null) {
            mClient.dispose();
            mClient = null;
        }
        setState(PlayerState.STATE_STOPPED);
    }

    /**
     * The listener sees STOPPED and then IDLE.
     */
    public void releasePlayer() {
        stopPlay();
        setState(PlayerState.STATE_IDLE);
    }

    private void setState(PlayerState state) {
        if (mState != state) {
            mState = state;
            if (mEvents != null) {
                mEvents.onPlayerStateChanged(state);
            }
        }
    }

    /**
     * The state changes before onError, so a listener already reads ERROR. mEvents must have been
     * set by initPlayer.
     */
    private void fail(int code, String msg) {
        setState(PlayerState.STATE_ERROR);
        mEvents.onError(code, msg);
    }

    @Override
    public void onLocalDescription(SessionDescription sdp, BigInteger userId, boolean hardwareDecode) {
        // The snapshot lets the signalling thread see whether stopPlay or a new prepareAsync
        // replaced the client while the request ran.
        final PeerConnectionClient client = mClient;
        // The blocking HTTP exchange runs on its own thread, so fail and any callbacks it triggers
        // run there too.
        new Thread(() -> {
            try {
                JSONObject offer = new JSONObject().put("streamurl", mStreamUri).put("sdp", sdp.description)
                        .put("clientinfo", sCuid == null ? "" : sCuid);
                JSONObject answer = new JSONObject(post(mParams.getPullUrl(), offer.toString()));
                // For example, an answer that arrives 120 ms after prepareAsync stores 120.
                mTimes.answerMs = System.currentTimeMillis() - mTimes.prepareStartMs;
                if (client == mClient && client != null) {
                    client.setRemoteDescription(userId,
                            new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
                }
            } catch (Exception e) {
                // A network error, a non-200 status, or an answer without "sdp" all end as 10001.
                fail(10001, "signalling failed: " + e.getMessage());
            }
        }, "brtc-signalling").start();
    }

    /**
     * Each of the connect and read timeouts is 5000 ms. Any status other than 200 throws, and the
     * body is read to the end and decoded as UTF-8.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + conn.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    @Override
    public void onRemoteDescription(SessionDescription sdp, BigInteger userId) {
    }

    @Override
    public void onRemoteRender(PeerConnectionHolder pcHolder, String flag) {
    }

    @Override
    public void onRemoteStreamStats(Boolean hasVideo, Boolean hasAudio, BigInteger userId) {
        mEvents.onRemoteStreamStats(hasVideo, hasAudio, userId);
    }

    @Override
    public void onRemoteStreamStats(String videoUrl, String audioUrl) {
    }

    @Override
    public void onPeerClosed(BigInteger userId) {
    }

    /**
     * PREPARED is set before onPrepared, so the screen can call startPlay from that callback to
     * reach PLAYING.
     */
    @Override
    public void onIceConnected() {
        mTimes.iceConnectedMs = System.currentTimeMillis() - mTimes.prepareStartMs;
        setState(PlayerState.STATE_PREPARED);
        mEvents.onPrepared();
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onIceFailed() {
        fail(10006, "ice failed");
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionError(String description) {
        fail(10009, description);
    }

    @Override
    public void onStatsReport(BRTCStatsReport statsReport) {
        // Reports are forwarded as code 1003 only when the parameters enable them.
        if (mParams.isEnableStatsReport()) {
            mEvents.onInfoUpdated(1003, statsReport);
        }
    }

    @Override
    public void onSEIRecv(ByteBuffer data) {
        mEvents.onSEIRecv(data);
    }

    @Override
    public void onCandidateIp(String ip) {
    }

    @Override
    public void onRtlAnswerSdp(String sdp) {
    }

    @Override
    public void onIceSessionCreated(String sessionId) {
    }

    @Override
    public void onIceSessionMtuCheckFailed() {
    }

    @Override
    public void onDecoderOpened(int decoderType, int videoCodec) {
    }

    /**
     * Records the first-frame offset and then sends all the timings as 1008. For example, an
     * answer at 120, ICE at 300 and a first frame at 450 ms.
     */
    @Override
    public void onFirstFrameDecoded(int width, long renderTimeMs) {
        mTimes.firstFrameMs = System.currentTimeMillis() - mTimes.prepareStartMs;
        mEvents.onFirstFrameRendered();
        mEvents.onInfoUpdated(1008, mTimes);
    }

    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
    }

    @Override
    public void onFirstAudioFramePlayout() {
    }

    @Override
    public void onLinkHealthDown(BRTCStatsReport stats) {
        // Forwards as info code 1016; the player keeps its state.
        mEvents.onInfoUpdated(1016, stats);
    }

    @Override
    public void onLinkHealthUp(BRTCStatsReport stats) {
    }

    @Override
    public void onLinkBreak(BRTCStatsReport stats) {
        // A link break is reported with the same 10009 code as a peer connection error.
        fail(10009, "link break");
    }

    @Override
    public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType type) {
    }
}
