/*
 * Login screen that collects a stream URL and a signalling URL, restores them from the default
 * SharedPreferences on creation and saves them again on keyboard Done or on sign-in. The sign-in
 * button picks a player from the RTL checkbox. When it is checked, BRTCPlayerActivity is opened
 * with the URLs and a signalling mode as string extras. When it is unchecked, AdvancedPlayActivity
 * is opened with a VideoInfo that carries an https fallback URL and the signalling mode. Two
 * transport checkboxes act as a pair where checking one unchecks the other, and the HTTP one
 * decides the mode: 1 when checked, 3 otherwise. On API 23 and above, creation also asks for
 * write-external-storage permission.
 */
package com.baidu.cloud.videoplayer.demo.rtc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.baidu.cloud.videoplayer.demo.AdvancedPlayActivity;
import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;

public class RTCPlayerLoginActivity extends AppCompatActivity {

    private static final String TAG = "RTCPlayerLoginActivity";
    private static final int REQUEST_STORAGE_WRITE_PERMISSION_ID = 102;

    private EditText mStreamView;
    private EditText mSignalView;
    private CheckBox mRtlVersionCb;
    private CheckBox mLssHttpPathCb;
    private CheckBox mLssUdpPathCb;
    /**
     * The default of 2 (demuxer) is overwritten from the checkbox on every sign-in click before it
     * is read.
     */
    private int mRtcPlayerType = 2;

    private static final String DEFAULT_SIGNAL_URL = "http://rtc-demo.example/brtc/v3/pullstream";

    private static final String DEFAULT_STREAM_URL = "webrtc://rtc-demo.example/myapp/test_realtime.flv";

    /**
     * RTL 播放类型——使用 webrtc
     */
    private static final int RTL_TYPE_WEBRTC = 1;

    /**
     * RTL 播放类型——使用 demuxer 及 rtp 组件
     */
    private static final int RTL_TYPE_DEMUXER = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes before any layout or
        // listener is set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_rtcplayer_login);

        // Runs before the views are bound; its only effect is the possible permission prompt.
        populateAutoComplete();

        mRtlVersionCb = (CheckBox) findViewById(R.id.checkbox_rtl_version);
        mLssHttpPathCb = (CheckBox) findViewById(R.id.checkbox_lss);
        mLssUdpPathCb = (CheckBox) findViewById(R.id.checkbox_lss_udp);

        // Checking one box unchecks the other, whose listener then sees false and does nothing, so
        // there is no loop; unchecking leaves both clear, which gives signalling mode 3.
        mLssHttpPathCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mLssUdpPathCb.setChecked(false);
                    mLssHttpPathCb.setChecked(true);
                }
            }
        });
        mLssUdpPathCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mLssHttpPathCb.setChecked(false);
                    mLssUdpPathCb.setChecked(true);
                }
            }
        });


        mStreamView = (EditText) findViewById(R.id.roomid);
        try {
            // getString throws ClassCastException if the key holds a non-String value; the catch
            // then leaves the field empty.
            mStreamView.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("rtc-stream-url", DEFAULT_STREAM_URL));
        } catch (Exception e) {
            e.printStackTrace();
            mStreamView.setText("");
        }
        mStreamView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the hardware Enter key; the event is consumed even when empty
                // text is not saved.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    if (mStreamView.getText().toString().isEmpty()) {
                        return true;
                    }

                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putString("rtc-stream-url", mStreamView.getText().toString())
                            .apply();
                    return true;
                }
                return false;
            }
        });

        mSignalView = (EditText) findViewById(R.id.signalurl);
        try {
            // Unlike the stream URL, the signalling URL defaults to an empty string.
            mSignalView.setText(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("rtc-signal-url", ""));
        } catch (Exception e) {
            e.printStackTrace();
            mSignalView.setText("");
        }
        mSignalView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    if (mSignalView.getText().toString().isEmpty()) {
                        return true;
                    }

                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putString("rtc-signal-url", mSignalView.getText().toString())
                            .apply();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String streamUrl = mStreamView.getText().toString();
                // Only the stream URL is required; an empty signalling URL is still saved and
                // passed on.
                if (TextUtils.isEmpty(streamUrl)) return;
                String signalurl = mSignalView.getText().toString();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("rtc-stream-url", streamUrl).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("rtc-signal-url", signalurl).apply();

                Intent intent;
                // Checked means WebRTC (1); unchecked means the demuxer and RTP path (2).
                mRtcPlayerType = mRtlVersionCb.isChecked() ? RTL_TYPE_WEBRTC : RTL_TYPE_DEMUXER;
                if (mRtcPlayerType == RTL_TYPE_WEBRTC) {
                    intent = new Intent(RTCPlayerLoginActivity.this, BRTCPlayerActivity.class);
                    // Mode 3 unless the HTTP box is checked, which gives 1; it is sent as a
                    // string, e.g. "1".
                    int signalling = 3;
                    if (mLssHttpPathCb.isChecked()) {
                        signalling = 1;
                    }
                    intent.putExtra("url_play", streamUrl);
                    intent.putExtra("signal_url", mSignalView.getText().toString());
                    intent.putExtra("signalling", "" + signalling);
                } else {
                    intent = new Intent(RTCPlayerLoginActivity.this, AdvancedPlayActivity.class);
                    int signalling;
                    if (mLssHttpPathCb.isChecked()) {
                        signalling = 1;
                    } else {
                        signalling = 3;
                    }
                    String flvFallBackUrl = streamUrl.replace("webrtc://", "https://");

                    VideoInfo videoInfo =
                            RTCPlayerLoginActivity.buildRtlSampleWithFallbackUrl("百度RTL低延时直播", streamUrl, flvFallBackUrl, "", signalling, false);
                    intent.putExtra("videoInfo", videoInfo);
                }
                startActivity(intent);

            }
        });

    }


    /**
     * Packs the RTL URL, fallback URL and signalling mode into a VideoInfo marked as not
     * deletable, with switch mode 0 and the demo flag stored as 1 or 0.
     */
    private static VideoInfo buildRtlSampleWithFallbackUrl(String title, String rtlInputUrl, String FallbackUrl,
                                                           String image, int signalling, boolean demoEnable) {

        VideoInfo videoInfo = new VideoInfo(title, rtlInputUrl);
        videoInfo.setCanDelete(false); // 不可删除
        videoInfo.setSwitchMode(0);
        videoInfo.setDemoEnable(demoEnable ? 1 : 0);
        videoInfo.setImageUrl(image);

        /*
         * rtl可以配置兜底播放，即 rtl 播放不了则播放兜底的url。
         */
        videoInfo.setFallbackUrlForRtl(FallbackUrl);

        videoInfo.setRtlSignalingMode(signalling);

        return videoInfo;
    }

    private void populateAutoComplete() {
        if (!mayRequestPermissions()) {
            return;
        }

    }

    /**
     * Below API 23 runtime permissions do not exist, so it returns true without prompting; from 23
     * up it issues the request and returns false.
     */
    private boolean mayRequestPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        requestPermissions();

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
               == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-runs populateAutoComplete only when the single storage permission was granted; the
        // repeat request then skips because the permission is now held.
        if (requestCode == REQUEST_STORAGE_WRITE_PERMISSION_ID && grantResults.length == 1 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
            populateAutoComplete();
        }
    }

    private void requestPermissions() {
        // The grant check avoids prompting again when the permission is already held.
        if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            // Request permissions
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_PERMISSION_ID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
