/*
 * The AI agent engine used the way an app uses it, with Robolectric as the Android host: it
 * creates the engine with AIAgentEngine.init, sets a callback that prints each event, calls the
 * agent with a token, sends each command-line argument to the agent as a text, then hangs up. The
 * agent's far side is the LocalAgentService stand-in. The token is the system property agent.token
 * ("demo-token" when it is not set).
 */
package com.baidu.rtc.agent.example;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.cloud.videoplayer.launcher.Launcher;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.service.LocalAgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import agent.BaiduAgentEngine;

public class AgentExample {

    private static final long INSTANCE_ID = 1001;
    private static final long AGENT_USER_ID = 77;

    public static void main(String[] args) {
        // The signal server of this machine, in place of the fixed addresses in the engine.
        System.setProperty("agent.signal.url", System.getProperty("agent.signal.url", "ws://localhost:8820/janus"));
        Launcher.runHosted(Session.class, args);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private volatile boolean mConnected;
        private volatile boolean mEnded;
        private volatile String mLastSubtitle;

        @Test
        public void run() throws InterruptedException {
            Context context = RuntimeEnvironment.getApplication();
            LocalAgentService service = new LocalAgentService(context, String.valueOf(INSTANCE_ID), AGENT_USER_ID);

            AIAgentEngine.AIAgentEngineParams params = new AIAgentEngine.AIAgentEngineParams();
            params.appId = "example-app";
            params.context = "{\"cid\":" + AGENT_USER_ID + "}";
            BaiduAgentEngine engine = AIAgentEngine.init(context, params);
            engine.setCallback(new AIAgentEngineCallback() {
                @Override
                public void onError(int errorCode, String errorMsg, Bundle extra) {
                    System.out.println("error " + errorCode + " " + errorMsg);
                    mEnded = true;
                }

                @Override
                public void onCallStateChange(int state) {
                    System.out.println("call state " + state + (state == 1 ? " (connected)" : ""));
                    mConnected = state == 1;
                }

                @Override
                public void onConnectionStateChange(int state) {
                    System.out.println("connection state " + state + (state == 1 ? " (call ended)" : ""));
                    mEnded = mConnected && state == 1;
                }

                @Override
                public void onAIAgentSubtitle(String subtitle, boolean isFinal) {
                    System.out.println("agent subtitle: " + subtitle + (isFinal ? " (final)" : ""));
                    mLastSubtitle = subtitle;
                }
            });
            engine.call(System.getProperty("agent.token", "demo-token"), INSTANCE_ID);
            if (await(() -> mConnected || mEnded) && mConnected) {
                for (String text : System.getProperty(Launcher.STEPS_PROPERTY, "").split("\n")) {
                    if (!text.isEmpty()) {
                        System.out.println("sending: " + text);
                        engine.sendTextToAIAgent(text);
                        await(() -> text.equals(mLastSubtitle));
                    }
                }
                engine.hangup();
                await(() -> mEnded);
            }
            engine.destroy();
            service.room.destroy();
        }

        /** Lets the main looper run until the condition holds, for five seconds at most. */
        private static boolean await(BooleanSupplier condition) throws InterruptedException {
            for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return condition.getAsBoolean();
        }
    }
}
