/*
 * Turns audio sample buffers into a level in decibels and decides whether a stream is speaking or
 * silent. It does this by comparing the mean level over a sliding window with a threshold that is
 * held as a sample magnitude. processSamples fills levelWindow, updates state and currentLevel,
 * and returns true only when the state changes. dispatchLevel reports currentLevel through the
 * engine callback at most once every 100 ms. isLocal chooses between the user and agent callbacks
 * and turns off the throttle on state changes.
 */
package agent.transport;

import androidx.annotation.IntDef;

import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.Constants;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.ndk.NdkPhoenix;
import com.webrtc.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class VoiceActivityDetector {
    public static final String TAG = Constants.TAG + "atrack";

    /**
     * SOURCE retention means lint checks the allowed values, but nothing checks them at run time.
     */
    @IntDef ({
            VoiceActivityDetector.VoiceState.STATE_UNKNOWN,
            VoiceActivityDetector.VoiceState.STATE_ACTIVE,
            VoiceState.STATE_IDLE,
    })
    @Retention(RetentionPolicy.SOURCE)

    public @interface VoiceState {
        int STATE_UNKNOWN = 0;
        int STATE_ACTIVE = 1;
        int STATE_IDLE = 2;
    }

    /**
     * The last 20 levels in dB, oldest first.
     */
    public ArrayList<Integer> levelWindow = new ArrayList<>();
    /**
     * Recent means from smoothLevel, trimmed back to three entries.
     */
    public ArrayList<Integer> averageWindow = new ArrayList<>();

    public boolean isLocal = false;

    public int currentLevel;
    public int peakLevel = 0;

    /**
     * Stays 0 until the first dispatchLevel call.
     */
    public long lastCallbackTime;
    public long lastStateChangeTime = 0;

    /**
     * Holds STATE_SPEAKING or STATE_SILENT once processSamples changes it, or any value passed to
     * setState; volatile so that other threads see the latest value.
     */
    public volatile int state = 0;
    public VoiceActivityDetector(boolean local, int threshold) {
        isLocal = local;
        this.threshold = threshold;
    }

    public static final int MIN_LEVEL = 10;
    public static final int MAX_LEVEL = 60;

    /**
     * Compared in processSamples as 20 * log10(threshold) dB, so 1000 means 60 dB; the constructor
     * always replaces this default.
     */
    public int threshold = DEFAULT_THRESHOLD;
    public static final int DEFAULT_THRESHOLD = 1000;

    public static final int THRESHOLD_MID = 5000;
    public static final int THRESHOLD_DEFAULT = 5000;

    public static final int WINDOW_SIZE = 20;// 窗口大小
    public static final int STATE_INTERVAL_MS = 1000;
    public static final int CALLBACK_INTERVAL_MS = 100;

    public static final int STATE_SPEAKING = 1;
    public static final int STATE_SILENT = 2;
    public static final int PCM_16BIT_FORMAT = 2;

    public static int calculateLevel(RTCAudioSamples audioSamples) {
        int level = 0;

        // An external buffer's energy comes from native code and is returned unchanged.
        if (audioSamples.getExtBuffer() != null) {
            return (int)NdkPhoenix.getAudioEnergy(audioSamples.getExtBuffer(), PCM_16BIT_FORMAT);
        }

        byte[] buffer = audioSamples.getData();
        if (buffer == null || buffer.length == 0) {
            return level;
        }
        // Otherwise data is read as little-endian 16-bit samples; only mono 16-bit input is
        // measured, and anything else gives level 0.
        ByteBuffer dshortBuffer = ByteBuffer.wrap(buffer);
        dshortBuffer.order(ByteOrder.LITTLE_ENDIAN); // 设置字节序为小端模式
        ShortBuffer shortAudioData = dshortBuffer.asShortBuffer();

        // 支持单声道PCM 16bit
        if (audioSamples.getChannelCount() == 1
                && audioSamples.getAudioFormat() == PCM_16BIT_FORMAT) {
            int length = shortAudioData.remaining();
            long sum = 0;
            int sampleLen = buffer.length / 2;
            for (int i = 0; i < length; i++) {
                sum += Math.abs(shortAudioData.get(i));
            }
            // The level is 20 * log10 of the mean absolute sample, so a mean of 1000 gives 60 and
            // a mean of 1 or less gives 0.
            long avg = sum / sampleLen;
            if (avg > 1) {
                level = (int) (20.0 * Math.log10(avg));
            }
        }

        if (level < 0) {
            level = 0;
        }
        return level;
    }

    /**
     * The first 20 calls only fill the window and return false; from the 21st call on, the oldest
     * level is dropped and the state is evaluated.
     */
    public boolean processSamples(RTCAudioSamples audiosamples) {
        int threshold = this.threshold;
        int currentLevel = calculateLevel(audiosamples);
        int newState = 0;
        int averageLevel;

        levelWindow.add(currentLevel);
        this.currentLevel = currentLevel;

        if (levelWindow.size() > WINDOW_SIZE) {
            levelWindow.remove(0);

            int totalLevels = 0;
            for (int i = 0; i < levelWindow.size(); i++) {
                totalLevels += levelWindow.get(i);
            }

            // Dividing by WINDOW_SIZE gives the true mean, because the window was just trimmed to
            // 20 entries.
            averageLevel = (int) (totalLevels * 1.0F / WINDOW_SIZE);
            if (peakLevel < currentLevel) {
                peakLevel = currentLevel;
            }

            // Dead band: the threshold is a mean sample magnitude and the level is in dB, so at
            // threshold 5000, above about 74 dB (5000) is speaking and below about 68 dB (2500)
            // silent; anything between yields 0 and keeps the state.
            if (averageLevel > 20.0 * Math.log10(threshold)) {
                newState = STATE_SPEAKING;
            } else if (averageLevel < 20.0 * Math.log10(threshold / 2)) {
                newState = STATE_SILENT;
            } else {
                newState = 0;
            }
        } else {
            // 窗口数据不够, 忽略
            return false;
        }

        // newState 0 means the level is in the dead band, so the state stays as it is.
        if (newState != state && newState != 0) {
            // 非本地音频的状态切换最少间隔 600ms
            if (System.currentTimeMillis() < (lastStateChangeTime + 600)
                    && lastStateChangeTime > 0
                    && !isLocal) {
                return false;
            }
            Logging.d(TAG, "newState: " + newState
                    + ", isLocal:" + isLocal
                    + ", mThreshold:" + threshold
                    + ", avg:" + averageLevel);

            state = newState;
            // Resetting currentLevel makes the next dispatchLevel report 0 unless another sample
            // arrives first.
            this.currentLevel = 0;
            lastStateChangeTime = System.currentTimeMillis();
            return true;

        }

        return false;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        Logger.d(TAG, "setState, mState:" + this.state + ", state:" + state);
        this.state = state;
    }

    /**
     * Returns -1 until three window means are stored; the third call averages three, and from the
     * fourth call on it averages the last four and then drops the oldest. An empty levelWindow
     * adds no mean.
     */
    public int smoothLevel() {
        int mean = -1;
        if (levelWindow.size() > 0) {
            int totalLevels = 0;
            for (int i = 0; i < levelWindow.size(); i++) {
                totalLevels += levelWindow.get(i);
            }
            mean = (int) (totalLevels * 1.0F / levelWindow.size());
            averageWindow.add(mean);
        }

        int totalaverage = 0;
        if (averageWindow.size() >= 3) {
            for (int i = 0; i < averageWindow.size(); i++) {
                totalaverage+= averageWindow.get(i);
            }
            int smothAverage = (int) (totalaverage * 1.0F / averageWindow.size());
            if (averageWindow.size() > 3) {
                averageWindow.remove(0);
            }

            return smothAverage;
        }
        return -1;
    }

    /**
     * Scales by 1.1 here and again inside clampThreshold: 5000 becomes 5500, then 6050, which is
     * clamped to 6000.
     */
    public void raiseThreshold() {
        threshold = clampThreshold((int) (threshold * 1.1F));
        Logging.d(TAG, "checkIfIncreaseThreshold, new threshold:" + threshold);
    }

    /**
     * The new threshold is level times 1.1, times 1.1 again in clampThreshold; a level of 4000
     * gives 4400 and then 4840.
     */
    public void updateThreshold(int level) {
        int newThreshold = clampThreshold((int) (level * 1.1F));
        Logger.d(TAG, "updateAudioLevelThreshold, level:" + level + "," + newThreshold
                + ",old:" + threshold);
        threshold = newThreshold;
    }

    /**
     * The first call only starts the clock, so the first report comes on a later call made more
     * than 100 ms after it.
     */
    public void dispatchLevel(AIAgentEngineCallback callback) {
        long timestamp = System.currentTimeMillis();
        if (lastCallbackTime == 0) {
            lastCallbackTime = timestamp;
        }

        if (lastCallbackTime + CALLBACK_INTERVAL_MS < timestamp) {
            if (callback != null) {
                if (isLocal) {
                    callback.onUserAudioLevel(currentLevel);
                } else {
                    callback.onAIAgentAudioLevel(currentLevel);
                }
            }
            lastCallbackTime = timestamp;
        }
    }

    /**
     * Multiplies by 1.1 and keeps the result between 4000 and 6000, that is 80% to 120% of
     * THRESHOLD_DEFAULT.
     */
    public final int clampThreshold(int threshold) {
        int t = (int) (threshold * 1.1F);
        if (t < THRESHOLD_DEFAULT * 0.8) {
            t = (int) (THRESHOLD_DEFAULT * 0.8);
        } else if (t > THRESHOLD_DEFAULT * 1.2) {
            t = (int) (THRESHOLD_DEFAULT * 1.2);
        }
        return t;
    }
}
