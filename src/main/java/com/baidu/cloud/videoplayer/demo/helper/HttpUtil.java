/*
 * Network helpers of the RTC screen: IPv4 check, DNS lookup off the main thread, a small cache of
 * resolved addresses in SharedPreferences, and the clock offset to an SNTP server. The server is
 * the setting "rtc.ntp.server" (system property); without it no offset is reported.
 */
package com.baidu.cloud.videoplayer.demo.helper;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HttpUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final String PREFS_NAME = "rtc-dns";
    /** Seconds from 1900 (NTP's epoch) to 1970. */
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L;

    public interface IDnsCallback {
        void onSuccess(IpInfo ipInfo);

        void onFail();
    }

    public interface INtpCallback {
        void onNtpOffsetToLocal(long offset);
    }

    public static class IpInfo {
        public final List<String> ipAddrs = new ArrayList<>();
    }

    public static boolean hostIsIpV4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    /**
     * Resolves on a new thread and calls back on that thread; only IPv4 addresses are kept, so a
     * host with only IPv6 addresses still gets onSuccess with an empty list, and any lookup error
     * gives onFail.
     */
    public static void getIpFromDomain(final String host, final IDnsCallback callback) {
        new Thread(() -> {
            try {
                IpInfo info = new IpInfo();
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address instanceof Inet4Address) {
                        info.ipAddrs.add(address.getHostAddress());
                    }
                }
                callback.onSuccess(info);
            } catch (Exception e) {
                callback.onFail();
            }
        }, "dns-" + host).start();
    }

    public static void saveIpData(Context context, String host, String ip) {
        // apply writes in the background; a later save for the same host replaces the earlier
        // address.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(host, ip).apply();
    }

    public static String getIpData(Context context, String host) {
        // Null when the host has no saved address.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(host, null);
    }

    public static void getNtpOffset(final INtpCallback callback) {
        final String server = System.getProperty("rtc.ntp.server");
        if (server == null || server.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // receive throws after three seconds without a reply.
                socket.setSoTimeout(3000);
                byte[] buffer = new byte[48];
                buffer[0] = 0x1b; // version 3, client mode
                long sent = System.currentTimeMillis();
                socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(server), 123));
                // The request buffer is reused for the reply, so the server's packet overwrites
                // its bytes.
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                long received = System.currentTimeMillis();
                long serverMs = readTimestamp(buffer, 40);
                // The offset is server time minus the midpoint of send and receive; e.g. sent
                // 1000, received 1100 and server 1300 give 1300 - 1050 = 250.
                callback.onNtpOffsetToLocal(serverMs - (sent + received) / 2);
            } catch (Exception e) {
                // No offset is reported when the server cannot be reached.
            }
        }, "ntp").start();
    }

    /**
     * Reads a big-endian 64-bit NTP timestamp: four bytes of seconds, then four bytes of a
     * fraction of 2^32; offset 40 is the server's transmit time.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
        }
        // The fraction becomes milliseconds by scaling against 2^32, so 0x80000000 gives 500.
        return (seconds - NTP_EPOCH_OFFSET_S) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
