/*
 * Robolectric tests drive the demo's RTC login screen, its player activity, the peer connection
 * client and the stats collector. The login test clicks sign-in and reads the intent that the
 * click starts. The player tests build BRTCPlayerActivity from intent extras, read its private
 * fields by reflection and poll the player's state. The signalling tests run a local signal server
 * on a free port and stop it in a finally block, so a failed assertion does not leave the server
 * running.
 */
package com.baidu.rtc.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.rtc.BRTCPlayerActivity;
import com.baidu.cloud.videoplayer.demo.rtc.RTCPlayerLoginActivity;
import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.baidu.rtc.player.stats.LinkHealthMonitor;
import com.baidu.rtc.player.stats.StatsCollector;
import com.webrtc.EglBase;
import com.webrtc.SessionDescription;
import com.webrtc.StatsReport;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtcJobsTest {

    @Test
    public void loginChecksInputAndPassesModeToPlayer() {
        RTCPlayerLoginActivity login = Robolectric.buildActivity(RTCPlayerLoginActivity.class).setup().get();
        // Take the activity started during setup off the queue, so that later reads see only what
        // the sign-in click starts.
        shadowOf(login).getNextStartedActivity(); // the storage permission request
        EditText stream = login.findViewById(R.id.roomid);
        stream.setText("");
        login.findViewById(R.id.sign_in_button).performClick();
        // An empty stream id must block sign-in, so no activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        stream.setText("webrtc://127.0.0.1:1/live/a");
        ((EditText) login.findViewById(R.id.signalurl)).setText("http://127.0.0.1:1/pull");
        ((CheckBox) login.findViewById(R.id.checkbox_lss)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.checkbox_lss_udp)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(BRTCPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // With both lss boxes checked, the test expects signalling mode "3" to reach the player.
        assertEquals("3", intent.getStringExtra("signalling"));
        assertEquals("http://127.0.0.1:1/pull", intent.getStringExtra("signal_url"));
    }

    @Test
    public void playerReportsSignallingFailure() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the signalling post fails and the
        // player should reach STATE_ERROR within about 5 s (100 polls of 50 ms).
        Intent intent = new Intent().putExtra("url_play", "webrtc://127.0.0.1:1/live/a")
                .putExtra("signal_url", "http://127.0.0.1:1/pull").putExtra("signalling", "1");
        BRTCPlayerImpl player = playerOf(Robolectric.buildActivity(BRTCPlayerActivity.class, intent).setup().get());
        awaitState(player, BRTCPlayer.PlayerState.STATE_ERROR);
    }

    @Test
    public void udpPlayerGetsTheResolvedServerAndDropsItsRetryOnClose() throws Exception {
        Intent intent = new Intent().putExtra("url_play", "webrtc://localhost:1/live/a")
                .putExtra("signal_url", "http://127.0.0.1:1/pull").putExtra("signalling", "2");
        ActivityController<BRTCPlayerActivity> controller = Robolectric.buildActivity(BRTCPlayerActivity.class, intent).setup();
        BRTCPlayerParameters params = (BRTCPlayerParameters) fieldOf(controller.get(), "mPlayerParameters");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !params.toString().contains("mediaServer=127.0.0.1"); i++) {
            Thread.sleep(50);
            looper.idle();
        }
        assertTrue(params.toString().contains("mediaServer=127.0.0.1"));

        awaitState(playerOf(controller.get()), BRTCPlayer.PlayerState.STATE_ERROR);
        // A non-zero next task time means a delayed task, the retry after the error, is now
        // waiting on the main looper.
        for (int i = 0; i < 100 && looper.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(50); // until the retry is posted
        }
        // Destroying the activity and then idling must leave nothing scheduled, which proves that
        // close removed the pending retry.
        controller.pause().stop().destroy();
        looper.idle();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void playerPlaysThroughLocalSignalling() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reports back for the signal URL.
        com.baidu.rtc.signal.LocalSignalServer server = new com.baidu.rtc.signal.LocalSignalServer(0);
        try {
            Intent intent = new Intent().putExtra("url_play", "webrtc://127.0.0.1/live/a")
                    .putExtra("signal_url", "http://127.0.0.1:" + server.getPort() + "/pull").putExtra("signalling", "1");
            BRTCPlayerActivity activity = Robolectric.buildActivity(BRTCPlayerActivity.class, intent).setup().get();
            BRTCPlayerImpl player = playerOf(activity);
            awaitState(player, BRTCPlayer.PlayerState.STATE_PLAYING);
            // The null view is accepted here, and pausing takes effect at once, so the state is
            // checked without polling.
            activity.onClickPausePlay(null);
            assertEquals(BRTCPlayer.PlayerState.STATE_PAUSED, player.getPlayerState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void clientEntryCallsPlayThroughLocalSignalling() throws Exception {
        com.baidu.rtc.signal.LocalSignalServer server = new com.baidu.rtc.signal.LocalSignalServer(0);
        PeerConnectionClient client = PeerConnectionClient.create();
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The proxy answers every event method. On onLocalDescription it posts the offer as JSON
        // to the local server, takes "sdp" from the reply and sets it as the answer for the peer
        // id in args[1]. Every method name is queued for awaitEvent.
        PeerConnectionClient.PeerConnectionEvents events = (PeerConnectionClient.PeerConnectionEvents) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PeerConnectionClient.PeerConnectionEvents.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLocalDescription")) {
                        String offer = new JSONObject().put("streamurl", "webrtc://127.0.0.1/live/a")
                                .put("sdp", ((SessionDescription) args[0]).description).toString();
                        String answer = new JSONObject(BRTCPlayerImpl.post("http://127.0.0.1:" + server.getPort() + "/pull", offer)).getString("sdp");
                        client.setRemoteDescription((BigInteger) args[1], new SessionDescription(SessionDescription.Type.ANSWER, answer));
                    }
                    seen.add(method.getName());
                    return null;
                });
        try {
            client.init(RuntimeEnvironment.getApplication(), EglBase.create(), events);
            // The same id, TEN, is used to start the peer, to request its offer and to set the
            // remote answer through the proxy.
            client.startPeer(null, BigInteger.TEN);
            client.requestOffer(BigInteger.TEN, false);
            awaitEvent(seen, "onIceConnected");
            // Closing must end with onPeerConnectionClosed, which is awaited like the earlier
            // connect event.
            client.close();
            awaitEvent(seen, "onPeerConnectionClosed");
        } finally {
            server.stop();
        }
    }

    private static void awaitEvent(BlockingQueue<String> seen, String name) throws InterruptedException {
        // Each poll waits up to 5 s, and events with other names are skipped. Failure comes only
        // when 5 s pass with no event at all, so the total wait can run longer.
        for (String event; (event = seen.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (event.equals(name)) {
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static BRTCPlayerImpl playerOf(BRTCPlayerActivity activity) throws Exception {
        return (BRTCPlayerImpl) fieldOf(activity, "mBRTCPlayer");
    }

    /**
     * A renamed field makes getDeclaredField throw NoSuchFieldException, and the test fails with
     * an error rather than an assertion.
     */
    private static Object fieldOf(BRTCPlayerActivity activity, String name) throws Exception {
        java.lang.reflect.Field field = BRTCPlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void awaitState(BRTCPlayerImpl player, BRTCPlayer.PlayerState state) throws InterruptedException {
        for (int i = 0; i < 100 && player.getPlayerState() != state; i++) {
            Thread.sleep(50);
        }
        // Asserting after the loop reports the state actually reached when the 5 s run out.
        assertEquals(state, player.getPlayerState());
    }

    @Test
    public void statsCollectorReadsBytesAndReportsStalledLink() {
        StatsCollector collector = new StatsCollector(1000);
        // Both thresholds are set to zero, so a single round with no byte growth is enough to
        // count as a stalled link.
        collector.setLinkHealthThresholdMs(0);
        collector.setLinkBreakThresholdMs(0);
        final List<String> events = new ArrayList<>();
        collector.setLinkHealthListener(new LinkHealthMonitor.LinkHealthListener() {
            @Override public void onLinkHealthDown(BRTCStatsReport stats) { events.add("down"); }
            @Override public void onLinkHealthUp(BRTCStatsReport stats) { events.add("up"); }
            @Override public void onLinkBreak(BRTCStatsReport stats) { events.add("break"); }
        });
        Map<String, String> values = new HashMap<>();
        values.put("mediaType", "video");
        values.put("bytesReceived", "1200");
        values.put("googFrameWidthReceived", "640");
        // The report holds the values map, and the test relies on requestStats reading that same
        // map, so the later put changes the next round.
        StatsReport[] round = {new StatsReport("ssrc_1", "ssrc", 0, values)};
        collector.onStatsReports(round);
        collector.requestStats();
        // The width comes from googFrameWidthReceived and is stored as an Integer under
        // frameWidth.
        assertEquals(Integer.valueOf(640), collector.getLatestReport().get("frameWidth"));
        collector.requestStats();
        values.put("bytesReceived", "2400");
        collector.requestStats();
        // The second request, with bytes still at 1200, is expected to give down and then break,
        // and the rise to 2400 gives up.
        assertEquals(List.of("down", "break", "up"), events);
    }
}
