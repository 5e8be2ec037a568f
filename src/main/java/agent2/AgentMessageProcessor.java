/*
 * Routes text messages from the agent engine by their bracketed prefix. Questions feed an ASR
 * state machine, answers go to the subtitle callback and optionally to local TTS, events become
 * controller state updates or callback intents, and function calls and private payloads go to the
 * callback. Partial ASR text is kept in asrState and asrText, and each partial restarts a 1500 ms
 * timer on the handler; when it fires with a partial still open, the last text is reported as
 * final. Text the app sent itself through setSentText is dropped if it comes back as a question
 * within 3 s. callback is used without null checks, so setCallback must run before messages
 * arrive.
 */
package agent2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.webrtc.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 消息处理(包括分发给playTTS、updateASR)
 */
public class AgentMessageProcessor {
    public static final String LOG_TAG = "agt_model";
    public static final String SEPARATOR = "|||";
    public Handler handler;
    public AIAgentEngine.AIAgentEngineParams engineParams;
    public EngineController listener;
    public AIAgentEngineCallback callback;
    /**
     * Wall-clock milliseconds of the last setSentText call; getAsrText drops echoes only while the
     * current time is below this plus 3000.
     */
    public long lastSendTime;
    /**
     * Text the app sent itself. It is cleared once its echo is matched, so only the first echo is
     * dropped.
     */
    public String sentText;

    public AgentMessageProcessor(Handler handler, EngineController listener, AIAgentEngine.AIAgentEngineParams engineParams) {
        this.handler = handler;
        this.listener = listener;
        this.engineParams = engineParams;
    }

    public void setCallback(AIAgentEngineCallback callback) {
        this.callback = callback;
    }

    /**
     * Records the text and timestamp together so the 3 s echo window starts now.
     */
    public void setSentText(String sentText) {
        this.sentText = sentText;
        this.lastSendTime = System.currentTimeMillis();
    }

    /**
     * Only the five prefixes tested here are routed; a message starting with [N]:, [B]:, [U]:,
     * [T]: or anything else is dropped without a log.
     */
    public void handleMessage(long messageId, String message) {
        if (!(message.startsWith(PREFIX_QUESTION)
                || message.startsWith(PREFIX_ANSWER)
                || message.startsWith(PREFIX_EVENT)
                || message.startsWith(PREFIX_FUNCTION)
                || message.startsWith(PREFIX_PRIVATE))) {
            return;
        }
        if (message.startsWith(PREFIX_QUESTION)) {
            handleAsrMessage(message);
        } else if (message.startsWith(PREFIX_ANSWER)) {
            // 普通文本内容展示在字幕处
            if (message.startsWith(PREFIX_ANSWER_MID)) {
                // This test must come before the plain [A]: case because "[A]:[M]:" also starts
                // with "[A]:". Mid answers are shown as non-final subtitles and are never spoken.
                callback.onAIAgentSubtitle(message.substring(PREFIX_ANSWER_MID.length()), false);
            } else {
                //字幕
                String msg = message.substring(PREFIX_ANSWER.length());
                // A complete answer is shown as a final subtitle and, only when enableTerminalTTS
                // is set, spoken through the controller.
                callback.onAIAgentSubtitle(msg, true);
                //调用TTS读文本
                if (engineParams.enableTerminalTTS) {
                    listener.speakText(msg);
                }
            }
        } else if (message.startsWith(PREFIX_EVENT)) {
            handleAgentEvent(message);
        } else if (message.startsWith(PREFIX_FUNCTION)) {
            // The payload after "[F]:" is parsed as JSON in handleFunctionCall.
            String msg = message.substring(PREFIX_FUNCTION.length());
            handleFunctionCall(msg);
            Logging.d(LOG_TAG, "function call: " + msg);
        } else if (message.startsWith(PREFIX_PRIVATE)) {
            //私有协议
            String msg = message.substring(PREFIX_PRIVATE.length());
            handlePrivateMessage(msg);
            Logging.d(LOG_TAG, "private message:" + msg);
        }
    }

    /********消息处理********/

    public static final String PREFIX_QUESTION = "[Q]:";
    /**
     * Every top-level prefix is four characters long. parseAsrResult relies on this when it strips
     * "[E]:" using PREFIX_NOTIFY's length.
     */
    public static final String PREFIX_NOTIFY = "[N]:";
    public static final String PREFIX_PRIVATE = "[P]:";
    public static final String PREFIX_BOT = "[B]:";
    public static final String PREFIX_ANSWER = "[A]:";
    public static final String PREFIX_USER = "[U]:";
    public static final String PREFIX_EVENT = "[E]:";
    public static final String PREFIX_FUNCTION = "[F]:";
    public static final String PREFIX_TOOL = "[T]:";

    public static final String PREFIX_TTS = "[TTS]:";
    /**
     * Compound prefixes are built by concatenation. For example, PREFIX_QUESTION_MID_CONTINUE is
     * "[Q]:[M]:[C]:", which also starts with "[Q]:[M]:", so checks for it must come before checks
     * for PREFIX_QUESTION_MID.
     */
    public static final String PREFIX_EVENT_CMD = PREFIX_EVENT + "[CMD]:";
    public static final String PREFIX_QUESTION_MID = PREFIX_QUESTION + "[M]:";
    public static final String PREFIX_QUESTION_MID_CONTINUE = PREFIX_QUESTION + "[M]:[C]:";
    public static final String PREFIX_QUESTION_CONTINUE = PREFIX_QUESTION + "[C]:";
    public static final String PREFIX_ANSWER_MID = PREFIX_ANSWER + "[M]:";
    /**
     * Event tags are found with contains anywhere in an "[E]:" message, not matched as prefixes.
     */
    public static final String EVENT_TTS_BEGIN = "[TTS_BEGIN_SPEAKING]";
    public static final String EVENT_TTS_END = "[TTS_END_SPEAKING]";
    public static final String PREFIX_LICENSE_ACTIVE = "[LIC]:[ACTIVE]:";
    public static final String PREFIX_SET_DEVICE_INFO = "[SET]:[DEVICE_INFO]:";
    public static final String PREFIX_SET_ENHANCE_QUERY = "[SET]:[ENHANCE_QUERY]:";

    // AgentEng 处理
    public final static String EVENT_VOICE_COMING = "[VOICE_COMING]";
    public final static String EVENT_VOICE_DISAPPEAR = "[VOICE_DISAPPEAR]";
    public final static String EVENT_UPLOAD_IMAGE = "[UPLOAD_IMAGE]";
    public final static String EVENT_PLAY_AUDIO = "[PLAY_AUDIO]";

    /**
     * States of the ASR machine in handleAsrMessage, checked only at source level.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AsrState {
        int STATE_IDLE = 0; //空闲
        int STATE_MUTABLE = 1;  //语音中
        int STATE_MUTABLE_CONTINUE = 2; // 语音接续
        int STATE_FINAL = 3; //语音结束
    }

    /**
     * Owner-side hooks. In this class, updateAsrState and updateTtsState are called only with
     * state 1 or 2 and action 1.
     */
    public interface EngineController {
        int ACTION_ONE = 1;
        int ACTION_TWO = 2;

        void updateAsrState(int state, int action);

        void updateTtsState(int state, int action);

        void interruptTts();

        void speakText(String text);

        boolean isVisionMode();

        void setLicenseState(int state, String result);
    }

    /**
     * Current ASR machine state. It is changed by handleAsrMessage and updateAsr, and also by
     * asrTimeoutTask when that task runs on the handler.
     */
    public int asrState = AsrState.STATE_IDLE;
    /**
     * The latest partial user text, which the timeout reports as final.
     */
    public String asrText;
    /**
     * Runs 1500 ms after the latest partial. It finalizes only when asrText is non-empty and the
     * state is MUTABLE or MUTABLE_CONTINUE. With empty text it only logs, and in IDLE with text it
     * does nothing.
     */
    public Runnable asrTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(asrText)) {
                Logging.d(LOG_TAG, "processASR, send final asr state, state:" + asrState + ", msg is null");
            } else {
                if (asrState == AsrState.STATE_MUTABLE || asrState == AsrState.STATE_MUTABLE_CONTINUE) {
                    Logging.d(LOG_TAG, "processASR, send final asr state, state:" + asrState + ", msg:" + asrText);
                    asrState = AsrState.STATE_IDLE;
                    updateAsr(asrText, true);
                }
            }
        }
    };

    /**
     * Empty payloads are dropped; any other payload is passed to the callback unchanged.
     */
    public final void handlePrivateMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        // 单纯的私有协议消息，上报给业务层
        callback.onMessage(msg);
    }

    /**
     * The callback fires only when the JSON has a non-empty session_id. It receives that id, an
     * empty second argument and the raw JSON text. Parse errors are printed and swallowed.
     */
    public final void handleFunctionCall(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            String sessionId = object.optString("session_id", "");
            if (!TextUtils.isEmpty(sessionId)) {
                callback.onFunctionCall(sessionId, "", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one ASR result split on "|||": raw is the part before it and meta the part after.
     */
    public static class AsrResult {
        public String name;
        public String displayName;

        public String raw;
        public String meta;
    }

    public static final String EVENT_DIFY_ANSWER = "[DIFY]:[A]:";

    public static final String EVENT_LICENSE_INPUT = "[LIC]:[MUST]:";
    public static final String EVENT_LICENSE_ACTIVE_RESULT = "[LIC]:[RES]:";

    /**
     * Returns null unless there are exactly two parts. Meta is split on "&", and the last item
     * starting with "[N]:" or "[E]:" supplies name. For example, "[Q]:hi" plus "x&[N]:bob" gives
     * raw "[Q]:hi" and name "bob". displayName is never read from meta, so it always gets the
     * fixed default.
     */
    public final AsrResult parseAsrResult(String[] msgs) {
        AsrResult result = null;
        if (msgs.length == 2) {
            String res = msgs[0];
            String meta = msgs[1];
            Logging.d(LOG_TAG, "processASR, msg, res:" + res + ", meta:" + meta);
            result = new AsrResult();
            String[] metas = meta.split("&");
            for (String mt : metas) {
                if (mt.startsWith(PREFIX_NOTIFY) || mt.startsWith(PREFIX_EVENT)) {
                    result.name = mt.substring(PREFIX_NOTIFY.length());
                }
            }
            if (TextUtils.isEmpty(result.displayName)) {
                result.displayName = "李明";
            }
            result.raw = res;
            result.meta = meta;
        }
        return result;
    }

    /**
     * Tags are tested in order and only the first match is handled. A TTS begin sets TTS state 2,
     * and a TTS end sets state 1.
     */
    public final void handleAgentEvent(String msg) {
        //处理 ENV EVENT
        if (msg.contains(EVENT_TTS_BEGIN)) {
            listener.updateTtsState(2, 1);
        } else if (msg.contains(EVENT_TTS_END)) {
            listener.updateTtsState(1, 1);
        } else if (msg.contains(EVENT_VOICE_COMING)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_VOICE_COMING");
            // Detected user voice marks ASR as active and stops any local TTS that is playing.
            listener.updateAsrState(2, 1);
            listener.interruptTts();
        } else if (msg.contains(EVENT_VOICE_DISAPPEAR)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_VOICE_DISAPPEAR");
        } else if (msg.contains(EVENT_UPLOAD_IMAGE)) {
            boolean isVisionIntent = listener.isVisionMode();
            Logging.d(LOG_TAG, "AGENT_EVENT_UPLOAD_IMAGE, isVisionIntent:" + isVisionIntent);
            // Image-upload requests are ignored in vision mode. Otherwise they go to the callback
            // as "image_upload" with an empty bundle.
            if (isVisionIntent) {
                Logging.d(LOG_TAG, "AGENT_EVENT_UPLOAD_IMAGE drop, current is in vision!");
                return;
            }
            //上报给业务方
            Bundle bundle = new Bundle();
            callback.onAgentIntent("image_upload", bundle);

        } else if (msg.contains(EVENT_PLAY_AUDIO)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_PLAY_AUDIO");
            int index = msg.indexOf(EVENT_PLAY_AUDIO);
            // Skips one separator character after the tag, so "[E]:[PLAY_AUDIO]:u" yields the URL
            // "u".
            String text = msg.substring(index + EVENT_PLAY_AUDIO.length() + 1, msg.length());
            Bundle bundle = new Bundle();
            bundle.putString("url", text);
            callback.onAgentIntent("audio_play", bundle);
        } else if (msg.contains(EVENT_DIFY_ANSWER)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_DIFY_ANSWER");
            int index = msg.indexOf(EVENT_DIFY_ANSWER);
            // Everything after the tag is forwarded as "msg", with type "[E]:[DIFY]:[A]:".
            String text = msg.substring(index + EVENT_DIFY_ANSWER.length(), msg.length());
            Bundle bundle = new Bundle();
            bundle.putString("msg", text);
            bundle.putString("type", PREFIX_EVENT + EVENT_DIFY_ANSWER);
            callback.onAgentIntent("ext_message", bundle);
        } else if (msg.contains(EVENT_LICENSE_INPUT)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_LICENSE_INPUT");
            listener.setLicenseState(1, "");
        } else if (msg.contains(EVENT_LICENSE_ACTIVE_RESULT)) {
            Logging.d(LOG_TAG, "AGENT_EVENT_LICENSE_ACTIVE_RESULT");
            // 结果紧跟在 "[E]:[LIC]:[RES]:" 之后
            String text = msg.substring(PREFIX_EVENT.length() + EVENT_LICENSE_ACTIVE_RESULT.length());
            listener.setLicenseState(2, text);
        }
    }

    /**
     * If the message contains "|||" and splits into exactly two parts, it is rewritten as "res |
     * name | displayName". The prefix of res still drives the state machine. Echoes of sent text
     * are then dropped, and the remainder updates the state. No branch here finalizes; only the
     * timeout does.
     */
    public final void handleAsrMessage(String message) {
        Logging.d(LOG_TAG, "processASR, msg:" + message + ", state:" + asrState);
        if (message.contains(SEPARATOR)) {
            // split takes a regex, where "|" means alternation, so the separator is quoted to
            // match it literally.
            String[] msgs = message.split(Pattern.quote(SEPARATOR));// 转义分割符号
            if (msgs.length == 2) {
                String res = msgs[0];
                String meta = msgs[1];
                Logging.d(LOG_TAG, "processASR, msg, res:" + res + ", meta:" + meta);
                AsrResult result = parseAsrResult(msgs);
                if (result != null) {
                    message = res + " | " + result.name + " | " + result.displayName;
                }
            }
        }
        // An echo of the app's own sent text stops here, before any state or subtitle change.
        if (getAsrText(message)) {
            return;
        }

        switch (asrState) {
            case AsrState.STATE_IDLE:
                // The longer prefixes are tested first because all of them start with "[Q]:". For
                // example, "[Q]:[M]:[C]:abc" matches here and shows "abc".
                if (message.startsWith(PREFIX_QUESTION_MID_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_MID_CONTINUE.length()), false);
                    asrState = AsrState.STATE_MUTABLE_CONTINUE;
                } else if (message.startsWith(PREFIX_QUESTION_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_CONTINUE.length()), false);
                    asrState = AsrState.STATE_MUTABLE_CONTINUE;
                } else if (message.startsWith(PREFIX_QUESTION_MID)) {
                    updateAsr(message.substring(PREFIX_QUESTION_MID.length()), false);
                    asrState = AsrState.STATE_MUTABLE;
                    Logging.d(LOG_TAG, "processASR ON_MUTABLE, " + message + ", state:" + asrState);
                } else if (message.startsWith(PREFIX_QUESTION)) {
                    updateAsr(message.substring(PREFIX_QUESTION.length()), false);
                    asrState = AsrState.STATE_MUTABLE;
                    Logging.d(LOG_TAG, "processASR ON_MUTABLE, " + message + ", state:" + asrState);
                } else {
                    Logging.d(LOG_TAG, "processASR State.ON_IDLE unknow message prefix:" + message);
                }
                break;
            case AsrState.STATE_MUTABLE:
                // Continuation prefixes move the state to MUTABLE_CONTINUE. A "[Q]:[M]:" or plain
                // "[Q]:" message replaces the text and keeps the state at MUTABLE.
                if (message.startsWith(PREFIX_QUESTION_MID_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_MID_CONTINUE.length()), false);
                    asrState = AsrState.STATE_MUTABLE_CONTINUE;
                    Logging.d(LOG_TAG, "processASR startsWith(ASR_Q_MID_APPEND_PREFIX) ON_MUTABLE_C, " + message + ", state:" + asrState);
                } else if (message.startsWith(PREFIX_QUESTION_MID)) {
                    updateAsr(message.substring(PREFIX_QUESTION_MID.length()), false);
                } else if (message.startsWith(PREFIX_QUESTION_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_CONTINUE.length()), false);
                    asrState = AsrState.STATE_MUTABLE_CONTINUE;
                    Logging.d(LOG_TAG, "processASR startsWith(ASR_Q_FIN_APPEND_PREFIX) ON_MUTABLE_C, " + message + ", state:" + asrState);
                } else if (message.startsWith(PREFIX_QUESTION)) {
                    // 结束语音接续
                    updateAsr(message.substring(PREFIX_QUESTION.length()), false);
                } else {
                    Logging.d(LOG_TAG, "processASR ON_MUTABLE unknow prefix:" + message);
                }
                break;
            case AsrState.STATE_MUTABLE_CONTINUE:
                // Only continuation prefixes are accepted here. Other question messages are logged
                // and dropped until the timeout returns the state to IDLE.
                if (message.startsWith(PREFIX_QUESTION_MID_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_MID_CONTINUE.length()), false);
                } else if (message.startsWith(PREFIX_QUESTION_CONTINUE)) {
                    updateAsr(message.substring(PREFIX_QUESTION_CONTINUE.length()), false);
                } else {
                    Logging.d(LOG_TAG, "processASR ON_MUTABLE_C unknow prefix:" + message);
                }
                break;
        }
    }

    /********ASR、TTS********/

    public final void updateAsr(String text, boolean finish) {
        // A partial stores the text, sets ASR state 2, shows a non-final subtitle and restarts the
        // timeout. A final call reports the stored asrText, not the argument, and only if the
        // argument is non-empty. It then clears the text and returns to IDLE.
        if (!finish) {
            //中间状态
            asrText = text;
            listener.updateAsrState(2, 1);
            callback.onUserAsrSubtitle(asrText, false);
            scheduleAsrTimeout();
        } else {
            if (!TextUtils.isEmpty(text)) {
                listener.updateAsrState(1, 1);
                callback.onUserAsrSubtitle(asrText, true);
            }
            asrText = "";
            asrState = AsrState.STATE_IDLE;
        }
    }

    /**
     * Returns true when the text after any question prefix equals sentText within 3000 ms of
     * setSentText. For example, with sentText "hello" set at time t, "[Q]:[M]:hello" at t+2000
     * matches; at exactly t+3000 it does not. Every prefix is tried because "[Q]:[M]:hello" also
     * starts with "[Q]:", which leaves "[M]:hello".
     */
    public final boolean getAsrText(String text) {
        if (TextUtils.isEmpty(sentText)) {
            return false;
        }
        String[] prefixes = new String[]{PREFIX_QUESTION_MID, PREFIX_QUESTION,
                PREFIX_QUESTION_MID_CONTINUE, PREFIX_QUESTION_CONTINUE
        };
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) {
                String msg = text.substring(prefix.length());
                if (TextUtils.equals(msg, sentText)
                        && System.currentTimeMillis() < lastSendTime + 3000L) {
                    Logging.d(LOG_TAG, "checkIsSendText prefix:" + prefix + ", " + sentText);
                    sentText = "";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removing the pending run first keeps only one timeout queued, counted from the latest
     * partial.
     */
    public final void scheduleAsrTimeout() {
        handler.removeCallbacks(asrTimeoutTask);
        handler.postDelayed(asrTimeoutTask, 1500L);
    }
}
