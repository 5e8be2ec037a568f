/*
 * Plays a live RTC stream through the BRTC player SDK and renders it into an RTCVideoView, with a
 * debug overlay for logs and stats. onCreate runs initData, initView and initPlayer in that order.
 * initData reads intent extras and may start a DNS lookup and an NTP offset request. initView
 * binds the widgets and a main-thread handler. initPlayer builds the player parameters and starts
 * an asynchronous prepare. As the player's event listener, the activity starts playback in
 * onPrepared, schedules a retry after some error codes, shows stats, and parses SEI messages for a
 * JSON timestamp to measure end-to-end delay. Lifecycle callbacks stop, re-prepare or release the
 * player.
 */
package com.baidu.cloud.videoplayer.demo.rtc;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.helper.HttpUtil;
import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.player.BRTCPlayer;
import com.baidu.rtc.player.BRTCPlayerEvents;
import com.baidu.rtc.player.BRTCPlayerImpl;
import com.baidu.rtc.player.BRTCPlayerParameters;
import com.baidu.rtc.player.PlayTimeStatistician;
import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.webrtc.Logging;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives all player callbacks because initPlayer passes this instance to mBRTCPlayer.initPlayer
 * as the event listener.
 */
public class BRTCPlayerActivity extends Activity implements BRTCPlayerEvents {
    private static final String TAG = "RTCPlayerActivity";
    /**
     * Created in initPlayer during onCreate; the lifecycle and click handlers dereference it
     * without a null check, relying on onCreate having run first.
     */
    protected BRTCPlayerImpl mBRTCPlayer;

    private BRTCPlayerParameters mPlayerParameters;
    private Handler mHandler;       // handler for ui
    /**
     * Set true when repeat re-prepares after an error and cleared in the next onPrepared; no other
     * code reads it.
     */
    private boolean mIsRepeating;   // is auto try repeating play

    private RTCVideoView mVideoView;      // view for rendering video.

    private Button mPauseBtn, mStopBtn, mScaleBtn;
    private TextView mStreamInfoTv;
    private LinearLayout mDebugPanelTv;
    private LogTextViewHelper mDebugLogHelper;

    private String mSignalUrl;  // signaling url
    private String mStreamUrl;  // streaming url
    /**
     * Parsed from the "min_delay" extra and passed to setBaseDelayMs; 0 when the extra is missing
     * or not a number.
     */
    private int mMinDelay;
    private BRTCPlayerParameters.SignalingMode mSignalingMode = BRTCPlayerParameters.SignalingMode.UNKNOWN;

    /**
     * Filled asynchronously by the NTP callback started in initData and 0 until then; onSEIRecv
     * adds it to the local clock.
     */
    private long mNtpOffset;

    /**
     * Set only in the UDP_RTL and UDP_MINISDP branch of initData, but initPlayer applies it only
     * under UDP_RTL.
     */
    private boolean bEnableHevc;

    /**
     * No code here changes this field, so initPlayer always enables B-frames.
     */
    private boolean bEnableBFrame = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // requestFeature must come before setContentView, otherwise Android throws.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_brtcplayer);
        // initData must run first because initView displays mStreamUrl and mSignalUrl, and
        // initPlayer needs both URLs plus the mVideoView bound by initView.
        initData();
        initView();
        initPlayer();
    }


    /**
     * The default here and the default in getInt are both 2, and the value is passed unchanged to
     * setAudioDecodeFormat.
     */
    private int mAudioCodecType = 2;

    /**
     * Stays -1 until an SEI message carries a timestamp; stats text shows this value.
     */
    private long mE2eDelay = -1;

    /**
     * initData overwrites this with the "external_render" extra using default false, so true
     * survives only when the intent has no extras at all.
     */
    private boolean mUseExternalRender = true;

    // live streaming params
    private RTCVideoView.ScalingType mScaleMode = RTCVideoView.ScalingType.SCALE_ASPECT_FIT;

    private void initData() {

        // With no extras the method returns early: both URLs stay null, the signaling mode stays
        // UNKNOWN and the delay stays 0.
        if (null == getIntent() || null == getIntent().getExtras()) {
            Logging.e(TAG, "Param bundle is null");
            return;
        }

        Bundle paramBundle = getIntent().getExtras();
        // get param from extras
        mStreamUrl = paramBundle.getString("url_play");
        if (TextUtils.isEmpty(mStreamUrl)) {
            // Falls back to a fixed text so the later Uri.parse calls get a non-null string.
            mStreamUrl = "stream url";
        }

        String mDelayMsg = paramBundle.getString("min_delay");
        // Examples: "150" gives 150, a missing or empty extra becomes "0" and gives 0, and "abc"
        // throws and falls back to 0.
        if (mDelayMsg == null || mDelayMsg.isEmpty()) {
            mDelayMsg = "0";
        }
        try {
            mMinDelay = Integer.valueOf(mDelayMsg);
        } catch (NumberFormatException e) {
            mMinDelay = 0;
            Logging.e(TAG, "set min delay exception: " + e.getMessage());
        }

        String mSignalingMsg = paramBundle.getString("signalling");
        // A missing extra makes Integer.valueOf(null) throw NumberFormatException, so index 1 is
        // kept.
        int mSignalingIndex = 1;
        try {
            mSignalingIndex = Integer.valueOf(mSignalingMsg);
        } catch (NumberFormatException e) {
            Logging.e(TAG, "set signaling mode exception: " + e.getMessage());
        }
        // The number is used as an ordinal into SignalingMode.values(), so it must lie within the
        // enum's range.
        mSignalingMode = BRTCPlayerParameters.SignalingMode.values()[mSignalingIndex];
        Logging.d(TAG, "choose signaling mode: " + mSignalingMode);

        mAudioCodecType = paramBundle.getInt("audio_codec", 2);
        // Uses getBoolean with default false, which is what overrides the field's initial true.
        mUseExternalRender = paramBundle.getBoolean("external_render", false);

        // UDP_RTL 流，自己解析，需要获取IP

        if (mSignalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL
                || mSignalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP) {

            String optVideoFormat = paramBundle.getString("video_codec");
            // Only the exact text "h265" enables HEVC; any other value or a missing extra disables
            // it.
            if (!TextUtils.isEmpty(optVideoFormat) && "h265".equals(optVideoFormat)) {
                bEnableHevc = true;
            } else {
                bEnableHevc = false;
            }

            String host = Uri.parse(mStreamUrl).getHost();
            // Uri.getPort returns -1 when the URL has no explicit port, and that replaces the 1053
            // default.
            mMediaServerPort = Uri.parse(mStreamUrl).getPort();

            if (!HttpUtil.hostIsIpV4(host)) {
                // A non-IPv4 host is resolved through HttpUtil; on success the first address is
                // cached under the host name, and initPlayer reads that cache with getIpData. An
                // answer that comes after initPlayer is also set on the player's parameters.
                HttpUtil.getIpFromDomain(Uri.parse(mStreamUrl).getHost(), new HttpUtil.IDnsCallback() {
                    @Override
                    public void onSuccess(final HttpUtil.IpInfo ipInfo) {
                        if (ipInfo.ipAddrs.size() > 0) {
                            Logging.d(TAG, "successfully got Ip(" + ipInfo.ipAddrs.get(0) + ")");
                            HttpUtil.saveIpData(BRTCPlayerActivity.this, Uri.parse(mStreamUrl).getHost(), ipInfo.ipAddrs.get(0));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPlayerParameters.setMediaServerIp(ipInfo.ipAddrs.get(0));
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                    }
                });
            }
        }

        mSignalUrl = paramBundle.getString("signal_url");
        if (TextUtils.isEmpty(mSignalUrl)) {
            mSignalUrl = "http://" + Uri.parse(mStreamUrl).getAuthority()
                    + "/brtc/v3/pullstream";
        }
        Logging.d(TAG, "stream url: " + mStreamUrl + " / " + mSignalUrl);

        // The offset arrives through a callback, so SEI delays computed before it is stored use an
        // offset of 0.
        HttpUtil.getNtpOffset(new HttpUtil.INtpCallback() {
            @Override
            public void onNtpOffsetToLocal(long offset) {
                mNtpOffset = offset;
            }
        });
    }

    /**
     * 初始化页面
     */
    private void initView() {
        // mDebugLogHelper is still null at this point, so printDebugLog drops this message.
        printDebugLog("init view.");
        mStreamInfoTv = (TextView) findViewById(R.id.tv_room_name);
        mStreamInfoTv.setText("Streaming:" + mStreamUrl + " / SignalUrl:" + mSignalUrl);
        mStreamInfoTv.setVisibility(View.VISIBLE);

        mDebugPanelTv = (LinearLayout) findViewById(R.id.rtc_debug_tv);
        mDebugPanelTv.setVisibility(View.VISIBLE);
        mDebugLogHelper = new LogTextViewHelper(this, mDebugPanelTv);

        mPauseBtn = (Button) findViewById(R.id.pause_play);
        mScaleBtn = (Button) findViewById(R.id.scale);
        mStopBtn = (Button) findViewById(R.id.stop_play);

        mVideoView = (RTCVideoView) findViewById(R.id.brtc_video_view);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video toggles the debug panel and the stream info line independently
                // by flipping each one's current visibility.
                mDebugPanelTv.setVisibility(mDebugPanelTv.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                mStreamInfoTv.setVisibility(mStreamInfoTv.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // Bound to the main looper so the retries posted by repeat run on the UI thread.
        mHandler = new Handler(getMainLooper());
    }

    /**
     * Kept at 1053 for non-UDP modes; in UDP modes initData replaces it with the URL's port.
     */
    private int mMediaServerPort = 1053;

    /**
     * Configures the player from the fields set in initData and passes this activity as listener.
     * It then sets the stream URL and video view and calls prepareAsync; playback itself starts
     * later in onPrepared.
     */
    protected void initPlayer() {

        printDebugLog("init player.");

        // ** 注意设置 CUID
        BRTCPlayerImpl.setCUID("YOUR_CUID");

        // The player is constructed only after the CUID is set on the class.
        mBRTCPlayer = new BRTCPlayerImpl(this);
        mPlayerParameters = new BRTCPlayerParameters();

        // set debug config
        mPlayerParameters.enableSoLaterLoad(false);
        mPlayerParameters.setCpuType("arm64-v8a");

        mPlayerParameters.setEnableDebug(true);
        mPlayerParameters.setPullUrl(mSignalUrl);
        mPlayerParameters.setEnableEncrypt(false);

        mPlayerParameters.setEnableStatsReport(true);
        // Link health is checked every 5000 ms, and a bad result arrives as info code 1016 in
        // onInfoUpdated.
        mPlayerParameters.setLinkHealthDetectIntervalMs(5000);          // 检测链路健康状态
        mPlayerParameters.setStreamingInterruptDetectIntervalMs(10000); // 检测无流状态
        mPlayerParameters.setEnableExternalRender(mUseExternalRender);

        mPlayerParameters.setEnableFirstFrameReconnect(false);          // 首帧重连

        if (bEnableBFrame) {
            mPlayerParameters.setEnableVideoBFrame(true);
        }

        mPlayerParameters.setAudioDecodeFormat(mAudioCodecType);   // 设置音频解码格式

        // Decoding is forced to software regardless of the codec options.
        mPlayerParameters.setForceSoftwareDecoder(true);
        mPlayerParameters.setSignalingMode(mSignalingMode);


        if (mSignalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL && bEnableHevc) {
            // Format 2 is requested only for UDP_RTL with HEVC enabled; UDP_MINISDP keeps the
            // player default.
            mPlayerParameters.setVideoDecodeFormat(2);
        }

        // UDP_RTL 流，自己解析，需要获取IP
        if (mSignalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL
                || mSignalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP) {
            // 如果是IP地址，直接使用，否则尝试从缓存中获取
            String host = Uri.parse(mStreamUrl).getHost();
            // An IPv4 literal host is used directly and needs no cache lookup.
            if (HttpUtil.hostIsIpV4(host)) {
                mPlayerParameters.setMediaServerIp(host);
            } else {
                // 尝试从配置地址获取
                String domainIp = HttpUtil.getIpData(this, host);
                // An empty cache result leaves the media server IP unset until the lookup
                // started in initData answers.
                if (!TextUtils.isEmpty(domainIp)) {
                    mPlayerParameters.setMediaServerIp(domainIp);
                }
            }
        }

        // 设置 mediaServer 端口号
        if (mMediaServerPort > 0) {
            // Skipped when the URL had no port (-1), so the -1 is never passed to the player.
            mPlayerParameters.setMediaServerPort(mMediaServerPort);
        }

        // 首帧入缓冲最小延迟时间
        // 指用户期望最小的流延时，并非实际延迟；
        mPlayerParameters.setBaseDelayMs(mMinDelay);
        printDebugLog("set min delay : " + mMinDelay);

        // init brtc player with parameters
        mBRTCPlayer.initPlayer(mPlayerParameters, this);

        // set streaming url
        mBRTCPlayer.setStreamUri(mStreamUrl);

        // set render view for display
        mBRTCPlayer.setSurfaceView(mVideoView);
        // set scale mode,will scale video frame to view size.
        mBRTCPlayer.setScalingType(mScaleMode);

        // 异步prepare 准备好后会回调 OnPrepared
        mBRTCPlayer.prepareAsync();

        // Logs the full parameter set after prepareAsync has already been requested.
        Log.d(TAG, "initPlayer with params:" + mPlayerParameters.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-prepares only when the player is stopped or initialized, for example after onStop
        // stopped it; in other states the player is left alone.
        if (mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_STOPPED ||
                mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_INITIALIZED) {
            mBRTCPlayer.prepareAsync();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here pairs with the re-prepare in onResume when the activity returns to the
        // foreground.
        mBRTCPlayer.stopPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released only here, and a retry that repeat posted is dropped with it.
        mHandler.removeCallbacksAndMessages(null);
        mBRTCPlayer.releasePlayer();
    }

    @Override
    public void onPrepared() {
        printDebugLog("play prepared.");
        // Starting play here completes each prepareAsync call from initPlayer, onResume, repeat or
        // the stop button.
        if (null != mBRTCPlayer) {
            mBRTCPlayer.startPlay();
        }
        // 如果是重复播放状态，说明是自动重连的。
        if (mIsRepeating) {
            mIsRepeating = false;
        }
    }


    @Override
    public void onFirstFrameRendered() {
        printDebugLog("on first frame rendered.");

    }

    @Override
    public void onResolutionChanged(int videoWidth, int videoHeight) {
        printDebugLog("on resolution changed  : " + videoWidth + " x " + videoHeight);
    }

    @Override
    public void onError(int errCode, final String errMsg) {
        printDebugLog("onError  : errCode" + errCode + " errMsg: " + errMsg);

        // The toast is posted through runOnUiThread, which runs it on the UI thread even when the
        // player calls back from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BRTCPlayerActivity.this, errCode + " : " + errMsg, Toast.LENGTH_LONG).show();
            }
        });

        switch (errCode) {
            // Only these three codes trigger a retry; every other error is just shown and logged.
            case 10001:
            case 10009:
            case 10006:
                // retry playing after these errors
                repeat();
                break;
            default:
                break;
        }
    }


    /**
     * repeat if error
     */
    private void repeat() {

        // Waits 2000 ms, then retries only if the player is still in STATE_ERROR; stopPlay comes
        // before prepareAsync, and onPrepared then restarts playback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 如果是错误状态，则重新播放
                if ((mBRTCPlayer != null) && (mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_ERROR)) {
                    printDebugLog("start repeat ...");
                    mBRTCPlayer.stopPlay();
                    mBRTCPlayer.prepareAsync();
                    mIsRepeating = true;
                }
            }
        }, 2000);
    }


    @Override
    public void onInfoUpdated(int infoCode, Object infoMsg) {

        // A null message is ignored for every info code, before any cast.
        if (null == infoMsg) {
            return;
        }

        if (infoCode == 1003) {
            // Code 1003 carries a stats report. The latest mE2eDelay from SEI parsing is appended
            // to it, showing -1 until a timestamp has been seen.
            BRTCStatsReport statesReport = (BRTCStatsReport) infoMsg;
            Log.d(TAG, "stats info: " + statesReport.statsString());
            if (mDebugLogHelper != null) {
                String statsInfo = statesReport.statsString();
                statsInfo += "E2eDelay: " + mE2eDelay;
                mDebugLogHelper.updateStateInfoLog(statsInfo);
            }
        } else if (infoCode == 1008) {
            PlayTimeStatistician timeStatistician = (PlayTimeStatistician) infoMsg;
            printDebugLog("time statistic updated : " + timeStatistician.toString());
        } else if (infoCode == 1005) {
            // Code 1005 carries the buffering duration as a boxed Long in milliseconds.
            long duration = (Long) infoMsg;
            printDebugLog("buffering end, buffering duration : " + duration + "ms");
        } else if (infoCode == 1016) {
            // Code 1016 signals poor link health; a toast and the detailed stats at level 2 are
            // shown.
            BRTCStatsReport statsReport = (BRTCStatsReport) infoMsg;

            // 建议：提示用户网络不好
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BRTCPlayerActivity.this, "Bad play link health, try switch low  resolution source", Toast.LENGTH_LONG).show();
                }
            });
            printDebugLog("Bad play link health, current stats:" + statsReport.statsString(2));

            Map<String, Integer> recvVideoMap = new HashMap<>();

            // 获取接收视频流状态表
            statsReport.getStatsRecvInfo(recvVideoMap);

        } else if (infoCode == 1009) {
            // ignored
        } else {
            // Codes not handled above are logged with their message's string form.
            printDebugLog("on info updated : " + infoCode + " msg:" + infoMsg);
        }
    }

    @Override
    public void onRemoteStreamStats(boolean hasVideo, boolean hasAudio, BigInteger uid) {
        printDebugLog("onRemoteStreamStats  video:" + hasVideo + " audio:" + hasAudio);
    }

    @Override
    public void onRemoteData(ByteBuffer byteBuffer) {
        Log.d(TAG, "onRemoteData  received!");
    }


    @Override
    public void onPlayerStateChanged(BRTCPlayer.PlayerState newState) {
        printDebugLog("Player state changed  to " + newState.toString());
    }


    /**
     * The annotation limits callers to API 26 and higher.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onSEIRecv(ByteBuffer data) {

        if (null == data) {
            return;
        }

        // Reads the buffer's backing array directly, so the buffer must be array-backed; position
        // and limit are not used.
        byte[] btBuffer = Arrays.copyOfRange(data.array(), data.arrayOffset(), data.capacity());

        printBytes(TAG, btBuffer, btBuffer.length);

        if (btBuffer.length < 3) {
            return;
        }

        int payLenPos = 2;
        int payloadSize = btBuffer.length;
        // The length field starts at index 3 when the first three bytes match this pattern,
        // otherwise at index 2.
        if (btBuffer[0] == 0x4e && btBuffer[1] == 0x01 && btBuffer[2] == 0x05) {
            payLenPos = 3;
        }

        // payload size is encoded as a run of 0xff bytes plus a final byte
        int payload = 0;
        // Every 0xff byte adds 255 and continues, and the first other byte ends the size. For
        // example, bytes 0xff 0x20 give 255 + 32 = 287 and move payLenPos past both bytes; running
        // off the end returns.
        while (true) {
            if (payLenPos >= btBuffer.length) {
                return;
            }
            payload += (btBuffer[payLenPos] & 0xff);
            payLenPos++;
            if (btBuffer[payLenPos - 1] != (byte) 0xff) {
                break;
            }
        }

        Log.d(TAG, "payload size:" + payload);

        // The payload must exceed the 16-byte UUID and fit in the remaining bytes. For example,
        // with 40 bytes, payLenPos 3 and payload 30, the message is 14 bytes read from index 19.
        if (payload <= 16 || payload > btBuffer.length - payLenPos) {
            return;
        }
        // skip the 16-byte uuid before the message
        String userId = new String(btBuffer, payLenPos + 16, payload - 16);
        // The message bytes are decoded with the platform default charset and then searched for a
        // JSON timestamp.
        String timeStamp = formatTimeStampFromSeiJson(userId);
        if (!TextUtils.isEmpty(timeStamp)) {
            // The local clock is shifted by the NTP offset before subtracting. For example,
            // 1000500 + 20 − 1000000 gives 520 ms; a non-numeric timestamp makes Long.valueOf
            // throw.
            long curTimeStamp = System.currentTimeMillis() + mNtpOffset;
            long remoteSeiTimeStamp = Long.valueOf(timeStamp);
            long dalay = curTimeStamp - remoteSeiTimeStamp;
            mE2eDelay = dalay;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            // Format.format accepts the Long directly and treats it as epoch milliseconds.
            String dateStr = sdf.format(remoteSeiTimeStamp);

            String currentDateStr = sdf.format(curTimeStamp);
            Log.d(TAG, "Dalay: current ts:" + currentDateStr + "/"
                    + curTimeStamp + " remote ts:" + dateStr + "/" + remoteSeiTimeStamp + " e2e delay : " + dalay + " ms");
        }
        // payloadSize is the whole SEI buffer length, while payload is the parsed message size
        // including the UUID.
        String strInfo = "Recv SEI " + payloadSize + "/" + payload + " Msg: \n [ " + userId + " ] ";
        Log.d(TAG, strInfo);
    }


    /**
     * Logs 16 hex bytes per line, each labelled with its index range. For example, 20 bytes give
     * "000-015" and then "016-019"; the loop stops at the smaller of len and the array length.
     */
    private void printBytes(String TAG, byte[] btBuffer, int len) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int lineCount = 16;
        int count = 0;
        int sourceLen = btBuffer.length;
        for (i = 0; i < len; i++) {
            if (i >= sourceLen) {
                break;
            }
            byte2hex(btBuffer[i], sb);
            count++;
            if (count % lineCount == 0) {
                Log.i(TAG, String.format("%03d-%03d: %s", i / lineCount * lineCount, i, sb.toString()));
                sb = new StringBuilder();
            }
        }
        if (sb.length() > 0) {
            Log.i(TAG, String.format("%03d-%03d: %s", len / lineCount * lineCount, i - 1, sb.toString()));
        }
    }

    private void byte2hex(byte b, StringBuilder sb) {
        String tmp = null;
        // Masking with 0xFF prints a byte such as -1 as "0xFF" rather than as a sign-extended
        // value.
        tmp = String.format("0x%02X ", b & 0xFF);

        sb.append(tmp);
    }


    /**
     * Follows the path data.service_info.content.timestamp and returns "" when the text does not
     * start with "{", a level is missing or the JSON is malformed. optString also turns a numeric
     * timestamp into its text.
     */
    public static String formatTimeStampFromSeiJson(String json) {
        String seiTime = "";
        try {
            if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("data")) {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    JSONObject serviceInfo = dataObj != null ? dataObj.optJSONObject("service_info") : null;
                    JSONObject result = serviceInfo != null ? serviceInfo.optJSONObject("content") : null;

                    if (result != null) {
                        seiTime = result.optString("timestamp");
                    }
                }
            }
        } catch (JSONException e) {
            Logging.e(TAG, "Caught error while play timeStamp parse" + e.getMessage());
        }
        return seiTime;
    }

    ////------------------------ 开始----- Demo相关操作----------------------------------------
    ///       以下：demo测试需要的非核心代码
    ///
    /**
     * 暂停/恢复
     */
    public void onClickPausePlay(View v) {
        // Only toggles between playing and paused; in any other state the click does nothing and
        // the label stays unchanged.
        if (mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_PLAYING) {
            mBRTCPlayer.pausePlay();

            mPauseBtn.setText("Resume");
        } else if (mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_PAUSED) {
            mBRTCPlayer.resumePlay();

            mPauseBtn.setText("Pause");
        }
    }

    public void onClickStopPlayer(View v) {

        // In idle, initialized or stopped states the click prepares again, and playback resumes
        // via onPrepared; in every other state, including error and paused, it stops.
        if (mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_IDLE ||
                mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_INITIALIZED ||
                mBRTCPlayer.getPlayerState() == BRTCPlayer.PlayerState.STATE_STOPPED) {
            mBRTCPlayer.prepareAsync();
            mStopBtn.setText("Stop");
        } else {
            mBRTCPlayer.stopPlay();
            mStopBtn.setText("Start");
        }
    }

    public void onClickScale(View v) {

        // Switches between the two scaling modes; the button label shows the mode now in effect.
        if (mScaleMode == RTCVideoView.ScalingType.SCALE_ASPECT_FIT) {
            mBRTCPlayer.setScalingType(RTCVideoView.ScalingType.SCALE_ASPECT_FILL);
            mScaleMode = RTCVideoView.ScalingType.SCALE_ASPECT_FILL;
            mScaleBtn.setText("FILL");
        } else if (mScaleMode == RTCVideoView.ScalingType.SCALE_ASPECT_FILL) {
            mBRTCPlayer.setScalingType(RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
            mScaleMode = RTCVideoView.ScalingType.SCALE_ASPECT_FIT;
            mScaleBtn.setText("FIT");
        }
    }


    public void printDebugLog(String log) {
        // Messages are dropped until initView creates the helper, and empty text is always
        // ignored.
        if (mDebugLogHelper != null && !TextUtils.isEmpty(log)) {
            mDebugLogHelper.printDebugLog(log);
        }
    }


    public void onClickClose(View v) {
        // finish leads to onStop and onDestroy, which stop and then release the player.
        finish();
    }

    //------------------------ End ---------------------------------------------------
}
