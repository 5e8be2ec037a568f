/*
 * Drives the AI agent engine under Robolectric against LocalAgentService peers that join the same
 * room and record what they receive. It checks a full call, input rejection, pushed voice and
 * interrupts, camera snapshots and file upload, cloud-render video with touch forwarding, and
 * licence and agent events. It then checks the lower-level ASR state machine, message channel
 * framing, voice activity detector, file checks, session parsing and task scheduler. Engine tests
 * share one pattern: params picks a conversation id that the peer is built with, started
 * initialises and calls, await polls the recorder or the peer, and the test ends by destroying the
 * engine and every peer room.
 */
package com.baidu.rtc.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.service.LocalAgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import agent.BaiduAgentEngine;
import agent.transport.AgentMessageChannel;
import agent.transport.VoiceActivityDetector;
import agent2.AgentMessageProcessor;
import scheduling.CountedRunnable;
import scheduling.TaskScheduler;

@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {

    static {
        // A static block runs when the class loads, before any test builds an engine; the login
        // log checked in the first test shows the URL set here.
        System.setProperty("agent.signal.url", "ws://localhost:8820/janus");
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records every callback the engine makes, as short strings. */
    static class Recorder extends AIAgentEngineCallback {
        /**
         * Synchronized so that callbacks can add to the list while await reads it from the test
         * thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override public void onError(int code, String msg, Bundle extra) { events.add("error " + code + " " + msg); }
        @Override public void onCallStateChange(int state) { events.add("call " + state); }
        @Override public void onConnectionStateChange(int state) { events.add("connection " + state); }
        @Override public void onUserAsrSubtitle(String text, boolean isFinal) { events.add("asr " + text + " " + isFinal); }
        @Override public void onAIAgentSubtitle(String text, boolean isFinal) { events.add("subtitle " + text + " " + isFinal); }
        @Override public void onUserAudioStateChange(int state) { events.add("userAudio " + state); }
        @Override public void onFunctionCall(String data, String response, String callId) { events.add("function " + data); }
        @Override public void onUploadFileStatus(int code, String id) { events.add("upload " + code + " " + id); }
        @Override public void onLicenseStatus(int status) { events.add("licence " + status); }
        @Override public void onMessage(String message) { events.add("message " + message); }
        /**
         * Logs the url extra, or the msg extra when there is no url.
         */
        @Override public void onAgentIntent(String intent, Bundle extra) { events.add("intent " + intent + " " + extra.getString("url", extra.getString("msg"))); }
    }

    /**
     * Polls up to 160 times, idling the main looper and sleeping 50 ms each round, about 8 s in
     * all. The last idle and check let a condition met after the final sleep still pass, and a
     * timeout fails with AssertionError.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True when any message under the tag contains the text anywhere.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private AIAgentEngine.AIAgentEngineParams params(long cid) {
        AIAgentEngine.AIAgentEngineParams params = new AIAgentEngine.AIAgentEngineParams();
        params.appId = "app";
        params.regionServer = "en";
        // The cid goes into the context JSON, so 77 gives {"cid":77}; each test pairs it with the
        // same number passed to its LocalAgentService.
        params.context = "{\"cid\":" + cid + "}";
        return params;
    }

    private BaiduAgentEngine started(AIAgentEngine.AIAgentEngineParams params, Recorder recorder, long instanceId) {
        BaiduAgentEngine engine = AIAgentEngine.init(context, params);
        // The callback is set before call so the first connection events are recorded, and one
        // idle drains what call posted.
        engine.setCallback(recorder);
        engine.call("token", instanceId);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /**
     * 160 little-endian 16-bit samples of 20000 each make 320 bytes, which at 16000 Hz mono is 10
     * ms of audio.
     */
    private static byte[] loudFrame() {
        byte[] frame = new byte[320];
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = (byte) 0x20;
            frame[i + 1] = (byte) 0x4E; // 20000, little-endian
        }
        return frame;
    }

    @Test
    public void callTalksWithTheAgentAndHangsUp() throws Exception {
        Recorder recorder = new Recorder();
        BaiduAgentEngine engine = started(params(77), recorder, 1001);
        assertTrue(logged("BaiduRtcRoom", "login app app, room 1001, user 1001 (Android.agent), "
                + "signal ws://localhost:8820/janus, video false, data true, audio opus/16000"));
        // Right after call, and before any peer joins, exactly these two connection states have
        // been reported.
        assertEquals(List.of("connection 2", "connection 3"), recorder.events);

        LocalAgentService agent = new LocalAgentService(context, "1001", 77);
        // The agent joining brings call state 1, and the agent receives a device-info message
        // prefixed with the user id 1001.
        await(() -> recorder.events.contains("call 1") && agent.got("1001:[SET]:[DEVICE_INFO]:{\"os\":\"android\""));
        // The ping arrives as JSON over the data channel, and the session's pending state reaches
        // 3.
        await(() -> agent.got("data [T]=json;\n{\"type\":\"ping\"") && engine.agent.sessionState.pendingState == 3);

        engine.sendTextToAIAgent("hi");
        engine.sendTextToTTS("say");
        engine.sendMessage("note");
        engine.sendCommand("stop");
        engine.interrupt();
        // The expected prefixes are [TTS] for sendTextToTTS, [U] for sendMessage, [E]:[CMD] for
        // sendCommand and [B] for the interrupt. The text for the agent also comes back as a final
        // subtitle, and the log check after shows the speaker muted.
        await(() -> recorder.events.contains("subtitle hi true") && agent.got("1001:[TTS]:say") && agent.got("1001:[U]:note")
                && agent.got("1001:[E]:[CMD]:stop") && agent.got("1001:[B]:"));
        assertTrue(logged("BaiduRtcRoom", "muteSpeaker true"));

        engine.hangup();
        // Hang-up reports connection state 1.
        await(() -> recorder.events.contains("connection 1"));
        engine.destroy();
        // Destroying the peer room as well keeps it from lingering into later tests.
        agent.room.destroy();
    }

    @Test
    public void callRejectsBadInput() {
        AIAgentEngine.AIAgentEngineParams params = params(77);
        params.appId = "";
        // An empty appId makes init return null.
        assertNull(AIAgentEngine.init(context, params));

        params.appId = "app";
        BaiduAgentEngine engine = AIAgentEngine.init(context, params);
        try {
            engine.call("token", 1);
            // Calling before setCallback must throw a RuntimeException.
            fail();
        } catch (RuntimeException expected) {
        }
        Recorder recorder = new Recorder();
        engine.setCallback(recorder);
        engine.call("", 1);
        engine.call("token", 0);
        params.enableTerminalTTS = true;
        engine.call("token", 1);
        // With a callback set, the three rejected calls report errors in call order.
        // enableTerminalTTS is set after init and still takes effect, so the engine reads the
        // params object at call time.
        assertEquals(List.of("error 401 token is null", "error 401 instanceId is invalid",
                "error 400 error enableTerminalTTS = true, but TTSService not register"), recorder.events);
        // No login was logged, so none of the rejected calls reached the room.
        assertFalse(logged("BaiduRtcRoom", "login"));
        engine.destroy();
    }

    @Test
    public void pushedVoiceInterruptsTheAgentUntilTheLinkDrops() throws Exception {
        AIAgentEngine.AIAgentEngineParams params = params(78);
        params.enableExternalAudioInput = true;
        params.enableVoiceInterrupt = true;
        params.dumpAudioInput = true;
        Recorder recorder = new Recorder();
        BaiduAgentEngine engine = started(params, recorder, 1002);
        LocalAgentService agent = new LocalAgentService(context, "1002", 78);
        await(() -> recorder.events.contains("call 1"));

        // 105 loud 10 ms frames make 1050 ms of speech; from them the test expects user audio
        // state 2 and an interrupt [B]: to the agent.
        for (int i = 0; i < 105; i++) {
            engine.pushAudioFrame(loudFrame(), i, 16000, 1);
        }
        await(() -> recorder.events.contains("userAudio 2") && agent.got("1002:[B]:"));
        assertTrue(logged("BaiduRtcRoom", "muteSpeaker true"));

        File dump = new File(context.getFilesDir(), "input_audio.pcm");
        // The dump file holds every pushed byte: 105 * 320 = 33600.
        assertEquals(105 * 320, dump.length());

        engine.eventHandler.onWarning(700, "network lost", null);
        // The network-lost warning is handled at once, with no await, and moves the call to state
        // 2.
        assertTrue(recorder.events.contains("call 2"));
        engine.pushAudioFrame(ByteBuffer.wrap(loudFrame()), 0, 16000, 1);
        // After that, a frame pushed through the ByteBuffer overload is not dumped, so the length
        // stays 33600.
        assertEquals(105 * 320, dump.length());

        engine.eventHandler.onUserKickOff(1002);
        // A kick-off ends the connection and reports error 500.
        assertTrue(recorder.events.containsAll(List.of("connection 1", "error 500 onUserKickOff")));
        engine.destroy();
        agent.room.destroy();
    }

    @Test
    public void cameraPreviewUploadsSnapshotsToTheAgent() throws Exception {
        Recorder recorder = new Recorder();
        BaiduAgentEngine engine = started(params(79), recorder, 1003);
        LocalAgentService agent = new LocalAgentService(context, "1003", 79);
        RTCVideoView view = new RTCVideoView(context);
        // Gives the view a 64x48 size before it is handed to the engine.
        view.layout(0, 0, 64, 48);
        engine.setLocalVideoView(view);
        engine.startCameraPreview();
        await(() -> agent.got("data [T]=json;\n{\"type\":\"vision\",\"data\":\"open_camera\""));
        await(() -> agent.got("data [T]=binary;[N]=Camera_"));
        // Takes the file name between [N]= and the next ; in the first binary message; for
        // example, [T]=binary;[N]=Camera_1;... gives Camera_1.
        String name = agent.received.stream().filter(m -> m.startsWith("data [T]=binary;")).findFirst().get()
                .split("\\[N]=")[1].split(";")[0];
        // The engine then deletes the snapshot file from the files directory.
        await(() -> !new File(context.getFilesDir(), name).exists());
        // the stand-in acknowledges the snapshot while the camera is on, and the engine stays silent
        await(() -> logged("agt_model", "{\"type\":\"ack\",\"data\":\"" + name + "\"}"));
        // No upload callback is made for the snapshot.
        assertFalse(recorder.events.stream().anyMatch(event -> event.startsWith("upload")));
        engine.stopCameraPreview();
        await(() -> agent.got("data [T]=json;\n{\"type\":\"vision\",\"data\":\"close_camera\""));

        File photo = new File(context.getFilesDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A real 8x8 JPEG passes the format check, so uploadFile returns true, and the agent later
        // sees the binary header naming pic.jpg.
        assertTrue(engine.uploadFile(photo.getPath(), 600));
        await(() -> agent.got("data [T]=binary;[N]=pic.jpg;[E]=180;"));
        await(() -> recorder.events.contains("upload 0 pic.jpg"));
        // A .gif is refused at once with false and reported with code 1002, the same code
        // checkFileFormat gives for a.gif further down.
        assertFalse(engine.uploadFile("notes.gif", 30));
        await(() -> recorder.events.contains("upload 1002 file format is invalid!"));
        engine.destroy();
        // Destroying the engine shuts down the agent model's scheduler.
        assertTrue(engine.agent.scheduler.isShutdown());
        agent.room.destroy();
    }

    @Test
    public void cloudRenderShowsTheVideoUserAndForwardsTouches() throws Exception {
        Recorder recorder = new Recorder();
        BaiduAgentEngine engine = started(params(80), recorder, 1004);
        FrameLayout container = new FrameLayout(context);
        engine.setCloudRenderDisplay(container, new ViewGroup.LayoutParams(64, 48), RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
        LocalAgentService agent = new LocalAgentService(context, "1004", 80);
        LocalAgentService video = new LocalAgentService(context, "1004", 3);
        // The container gets exactly one child once the room shows the video of user 3, the second
        // peer.
        await(() -> container.getChildCount() == 1 && logged("BaiduRtcRoom", "setRemoteDisplay 3"));

        long now = SystemClock.uptimeMillis();
        container.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        await(() -> video.got("1004:{\"x\":10,\"y\":20,"));
        // A touch at (10, 20) on that child is forwarded as JSON to user 3 and not to the agent
        // peer.
        assertFalse(agent.got("1004:{\"x\""));

        LocalAgentService stranger = new LocalAgentService(context, "1004", 55);
        // A third peer, 55, makes the engine report too many users.
        await(() -> recorder.events.contains("error 500 too many user"));
        engine.destroy();
        for (LocalAgentService peer : List.of(agent, video, stranger)) peer.room.destroy();
    }

    @Test
    public void agentEventsReachTheCallbackAndLicenceIsRequested() throws Exception {
        AIAgentEngine.AIAgentEngineParams params = params(81);
        params.licenseKey = "key";
        params.userId = "u1";
        Recorder recorder = new Recorder();
        BaiduAgentEngine engine = started(params, recorder, 1005);
        LocalAgentService agent = new LocalAgentService(context, "1005", 81);
        // Of these nine messages, only six events appear from licence 402 onward: the empty
        // function payload, the speaking marker and the unknown [X] prefix add none.
        for (String message : List.of("[E]:[LIC]:[MUST]:", "[E]:[LIC]:[RES]:expired",
                "[F]:{\"session_id\":\"s1\"}", "[F]:{}", "[P]:hey", "[E]:[DIFY]:[A]:answer", "[E]:[PLAY_AUDIO]:http://a/b.mp3",
                "[E]:[TTS_BEGIN_SPEAKING]", "[X]:ignored")) {
            agent.room.sendMessageToUser(message, 0);
        }
        await(() -> recorder.events.contains("intent audio_play http://a/b.mp3"));
        // Along the way, the engine sends the agent an [E]:[LIC]:[ACTIVE] message with a devId.
        assertTrue(agent.got("1005:[E]:[LIC]:[ACTIVE]:{\"devId\":"));
        List<String> events = new ArrayList<>(recorder.events);
        // subList starts at licence 402, so the connection and call events before it do not count.
        assertEquals(List.of("licence 402", "error 402 License fail", "function s1", "message hey",
                "intent ext_message answer", "intent audio_play http://a/b.mp3"), events.subList(events.indexOf("licence 402"), events.size()));
        assertEquals(2, engine.agent.lastAgentAudioState);

        // another user's messages are not the agent's
        new LocalAgentService(context, "1005", 82).room.sendMessageToUser("[P]:spoof", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After one idle, a [P]: message from user 82 has produced no message event.
        assertFalse(recorder.events.contains("message spoof"));
        engine.destroy();
        agent.room.destroy();
    }

    @Test
    public void asrSubtitlesFollowTheStateMachine() {
        Recorder recorder = new Recorder();
        List<String> states = new ArrayList<>();
        // The processor is built directly, with a main-looper handler, a controller that records
        // ASR states and interrupts, and default params.
        AgentMessageProcessor processor = new AgentMessageProcessor(new Handler(Looper.getMainLooper()),
                new AgentMessageProcessor.EngineController() {
                    public void updateAsrState(int state, int action) { states.add("asr " + state); }
                    public void updateTtsState(int state, int action) { }
                    public void interruptTts() { states.add("interrupt"); }
                    public void speakText(String text) { }
                    public boolean isVisionMode() { return false; }
                    public void setLicenseState(int state, String result) { }
                }, new AIAgentEngine.AIAgentEngineParams());
        processor.setCallback(recorder);

        processor.handleMessage(1, "[Q]:[M]:wea");
        processor.handleMessage(1, "[Q]:[M]:[C]:weather");
        // [C]: marks a continuation of the partial result; the state stays STATE_MUTABLE_CONTINUE
        // after the dropped line.
        processor.handleMessage(1, "[Q]:[M]:late"); // not a continuation: ignored
        assertEquals(AgentMessageProcessor.AsrState.STATE_MUTABLE_CONTINUE, processor.asrState);
        // 1500 ms of virtual time turn the last partial into a final subtitle, and the controller
        // sees state 2 twice, then 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("asr wea false", "asr weather false", "asr weather true"), recorder.events);
        assertEquals(List.of("asr 2", "asr 2", "asr 1"), states);

        processor.handleMessage(1, "[Q]:hi|||[N]:bob");
        // The expected subtitle is built from the [Q] text and the [N] field of the same message.
        assertEquals("asr hi | bob | 李明 false", recorder.events.get(3));
        processor.setSentText("typed");
        processor.handleMessage(1, "[Q]:[M]:typed"); // the echo of our own text
        processor.handleMessage(1, "[E]:[VOICE_COMING]");
        // The echo of the sent text and the voice-coming event add no subtitle; the event calls
        // interruptTts instead.
        assertEquals(4, recorder.events.size());
        assertEquals("interrupt", states.get(states.size() - 1));
    }

    @Test
    public void messageChannelFramesFilesAndReassemblesJson() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        BaiduRtcRoom room = new BaiduRtcRoom("app") {
            // Overriding sendDataMessage2 captures each outgoing byte array instead of sending it.
            @Override public void sendDataMessage2(byte[] data, long userId, boolean reliable) { sent.add(data); }
        };
        File file = new File(context.getFilesDir(), "a.bin");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Makes a 100000-byte file of zeros.
            out.setLength(100000);
        }
        List<String> texts = new ArrayList<>();
        AgentMessageChannel channel = new AgentMessageChannel(new TaskScheduler(), new AgentMessageChannel.MessageListener() {
            public void onBinaryMessage(byte[] data) { texts.add("binary"); }
            public void onTextMessage(String msg) { texts.add(msg); }
        });
        // The 100000 bytes go out as a 64000-byte fragment and a 36000-byte one. Only the first
        // carries the text metadata after its 1-byte header, and the two headers differ.
        assertTrue(channel.sendFileFragments(room, file, 7));
        assertEquals(2, sent.size());
        assertEquals(0x18, sent.get(0)[0]);
        assertEquals(0x14, sent.get(1)[0]);
        String meta = "[T]=binary;[N]=a.bin;[E]=7;\n";
        assertEquals(1 + meta.length() + 64000, sent.get(0).length);
        assertEquals(1 + 36000, sent.get(1).length);
        assertEquals(meta, new String(sent.get(0), 1, meta.length(), StandardCharsets.UTF_8));
        channel.onDataReceived(ByteBuffer.wrap(sent.get(0)));
        channel.onDataReceived(ByteBuffer.wrap(sent.get(1)));
        // Feeding both fragments back gives neither a text nor a binary callback.
        assertEquals(List.of(), texts); // binary messages are dropped
        sent.clear();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(64000);
        }
        assertTrue(channel.sendFileFragments(room, file, 7));
        assertEquals(1, sent.size());
        // A file of exactly 64000 bytes fits in one fragment, whose header differs from both
        // above.
        assertEquals(0x1C, sent.get(0)[0]);

        sent.clear();
        AgentMessageChannel.sendTextMessage(room, "{\"a\":1}");
        AgentMessageChannel.sendTextMessage(room, new String(new char[64000]).replace('\0', 'x'));
        // Only one message was sent. The text reassembled below is the short JSON, so the
        // 64000-character text produced none.
        assertEquals(1, sent.size());
        byte[] begin = AgentMessageChannel.copyBytes(sent.get(0), 0, 6);
        begin[0] = AgentMessageChannel.buildHeader(1, 1, 0, 0);
        channel.onDataReceived(ByteBuffer.wrap(begin)); // unfinished, then replaced by a new begin
        channel.onDataReceived(ByteBuffer.wrap(sent.get(0)));
        // A stray fragment after the complete message adds no second text.
        channel.onDataReceived(ByteBuffer.wrap(new byte[] {AgentMessageChannel.buildHeader(1, 1, 1, 0), 'x'}));
        assertEquals(List.of("{\"a\":1}"), texts);
    }

    @Test
    public void voiceDetectorNeedsAFullWindowAndHoldsOffRemoteFlips() {
        VoiceActivityDetector remote = new VoiceActivityDetector(false, 80);
        RTCAudioSamples loud = new RTCAudioSamples(2, 1, 16000, loudFrame(), null);
        RTCAudioSamples silent = new RTCAudioSamples(2, 1, 16000, new byte[320], null);
        for (int i = 0; i < 20; i++) {
            assertFalse(remote.processSamples(loud));
        }
        // Twenty loud frames do not flip the remote detector; the 21st does, to STATE_SPEAKING.
        assertTrue(remote.processSamples(loud));
        assertEquals(VoiceActivityDetector.STATE_SPEAKING, remote.getState());
        for (int i = 0; i < 21; i++) {
            assertFalse(remote.processSamples(silent)); // within 600 ms of the last flip
        }
        VoiceActivityDetector local = new VoiceActivityDetector(true, 80);
        for (int i = 0; i < 21; i++) local.processSamples(loud);
        boolean flipped = false;
        // The local detector, built with true, does flip back to silent within 21 frames, where
        // the remote one held.
        for (int i = 0; i < 21; i++) flipped |= local.processSamples(silent);
        assertTrue(flipped);
        assertEquals(VoiceActivityDetector.STATE_SILENT, local.getState());
        local.raiseThreshold(); // 4000, about 72 dB
        flipped = false;
        for (int i = 0; i < 21; i++) flipped |= local.processSamples(loud);
        // After raiseThreshold, loud frames of 20000 still flip it to speaking.
        assertTrue(flipped);
        // The same loud bytes give level 0 when the second constructor argument is 2, and 86 when
        // it is 1.
        assertEquals(0, VoiceActivityDetector.calculateLevel(new RTCAudioSamples(2, 2, 16000, loudFrame(), null)));
        assertEquals(86, VoiceActivityDetector.calculateLevel(loud));
    }

    @Test
    public void modelChecksFilesAndSessionInfo() throws Exception {
        // No extension gives 1001 and a .gif gives 1002, while a .Jpg path gives 0 although the
        // file does not exist, so a mixed-case .Jpg passes.
        assertEquals(1001, AiAgentModel.checkFileFormat("/tmp/photo"));
        assertEquals(1002, AiAgentModel.checkFileFormat("/tmp/a.gif"));
        assertEquals(0, AiAgentModel.checkFileFormat("/tmp/missing.Jpg"));
        File big = new File(context.getFilesDir(), "big.png");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(10 * 1024 * 1000 + 1);
        }
        // 10 * 1024 * 1000 + 1 = 10240001 bytes, one over 10240000, gives 1003.
        assertEquals(1003, AiAgentModel.checkFileFormat(big.getPath()));

        AiAgentModel model = AIAgentEngine.init(context, params(1)).agent;
        model.token = "kept";
        // The token in the JSON is ignored and the old one kept; cid 5 is taken, and a negative
        // uid gives an agentInstanceId of -1.
        model.updateSessionInfo("{\"cid\":5,\"token\":\"other\",\"uid\":-3}");
        assertEquals("kept", model.token);
        assertEquals(5, model.conversationId);
        assertEquals(-1, model.agentInstanceId);
        // A JSON without cid resets conversationId to -1, while uid 12 is taken.
        model.updateSessionInfo("{\"uid\":12}");
        assertEquals(-1, model.conversationId);
        assertEquals(12, model.agentInstanceId);
    }

    @Test
    public void schedulerKeepsOneTaskPerTypeAndCountsRuns() throws Exception {
        List<String> runs = new ArrayList<>();
        CountedRunnable counted = new CountedRunnable(1, 2, () -> runs.add("task")) {
            @Override public void onComplete() { runs.add("done"); }
        };
        // Built with 2, the task runs on the first two calls, and the next two reach onComplete
        // instead: four runs give task, task, done, done.
        for (int i = 0; i < 4; i++) counted.run();
        assertEquals(List.of("task", "task", "done", "done"), runs);

        TaskScheduler scheduler = new TaskScheduler();
        scheduler.addTask(1, () -> { }, 1000);
        // A second addTask of type 1 replaces the first, leaving two tasks.
        scheduler.addTask(1, () -> { }, 1000);
        scheduler.addTask(2, () -> { }, 1000);
        assertEquals(2, scheduler.tasks.size());
        scheduler.stopTask(1);
        // stopTask(1) removes that type, so type 2 is now first.
        assertEquals(2, scheduler.tasks.get(0).type);
        scheduler.cancelAll();
        try {
            // After cancelAll, the scheduler refuses new tasks with IllegalStateException.
            scheduler.addTask(3, () -> { }, 1000);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
