/*
 * Stand-in for the RTC room SDK's native helpers, written in Java: device info and the energy of
 * a 16-bit little-endian PCM buffer in dB (20 * log10 of the mean absolute sample).
 */
package com.baidu.rtc.ndk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class NdkPhoenix {
    public static String getDeviceInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.HARDWARE + "|" + androidId;
    }

    public static double getAudioEnergy(ByteBuffer buffer, int bytesPerSample) {
        if (bytesPerSample != 2) {
            return 0;
        }
        ShortBuffer samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int count = samples.remaining();
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += Math.abs(samples.get(i));
        }
        long mean = count == 0 ? 0 : sum / count;
        return mean > 1 ? 20.0 * Math.log10(mean) : 0;
    }
}
