/*
 * Starts the app under Robolectric, its host here: BaseApp from the manifest, then the launcher
 * activity, and walks the user's steps given on the command line:
 *   click:ID        clicks the view with that id name (in a shown popup first, then the screen)
 *   type:ID=TEXT    types TEXT into the field with that id name
 *   item:ID=N       taps row N of the list (or a shown popup's option list) with that id name
 *   long:ID=N       long-presses row N of that list
 *   page:ID=N       shows page N of the pager with that id name
 *   wait:N          lets N seconds pass
 *   back            goes back to the previous screen
 * After each step it prints the screen shown, its visible texts (with the state of each check box
 * or switch, the page of a pager and the state of a video view), a toast and the new log lines.
 */
package com.baidu.cloud.videoplayer.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

public class Launcher {

    /** Robolectric loads the session in its own class loader, so the steps go through a property. */
    public static final String STEPS_PROPERTY = "launcher.steps";

    public static void main(String[] args) {
        runHosted(Session.class, args);
    }

    /** Runs a session under Robolectric with the arguments in a property, then exits with its outcome. */
    public static void runHosted(Class<?> session, String[] args) {
        System.setProperty(STEPS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(session);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
        private int mLogsShown;
        private CharSequence mLastToast;

        @Test
        public void run() throws Exception {
            // The host's media: every source plays as a ten-second clip that is ready at once.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            // The RTC signalling server of this machine, for signal URLs at localhost:8099.
            new com.baidu.rtc.signal.LocalSignalServer(8099);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.baidu.cloud.videoplayer.demo");
            String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo.name;
            open(new Intent().setClassName("com.baidu.cloud.videoplayer.demo", launcher));
            print("start");
            for (String step : System.getProperty(STEPS_PROPERTY, "").split("\n")) {
                if (step.isEmpty()) {
                    continue;
                }
                perform(step);
                Thread.sleep(500); // lets network replies of the step arrive
                // The app's clock moves on by the same time, so players and timers go on.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                print(step);
            }
        }

        @SuppressWarnings("unchecked")
        private void open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            mStack.push(Robolectric.buildActivity(type, intent).setup());
        }

        private Activity current() {
            return mStack.peek().get();
        }

        private void perform(String step) throws ClassNotFoundException {
            if (step.equals("back")) {
                PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                } else {
                    current().onBackPressed();
                }
            } else if (step.startsWith("click:")) {
                find(step.substring(6)).performClick();
            } else if (step.startsWith("type:")) {
                String[] parts = step.substring(5).split("=", 2);
                ((EditText) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
            } else if (step.startsWith("item:") || step.startsWith("long:")) {
                String[] parts = step.substring(5).split("=", 2);
                AdapterView<?> list = (AdapterView<?>) find(parts[0]);
                int position = Integer.parseInt(parts[1]);
                View row = list.getAdapter().getView(position, null, list);
                long id = list.getAdapter().getItemId(position);
                if (step.startsWith("item:")) {
                    list.performItemClick(row, position, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
                }
            } else if (step.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.SECONDS);
            } else if (step.startsWith("page:")) {
                String[] parts = step.substring(5).split("=", 2);
                ((ViewPager) find(parts[0])).setCurrentItem(Integer.parseInt(parts[1]));
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(current()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            }
            while (mStack.size() > 1 && current().isFinishing()) {
                mStack.pop().pause().stop().destroy();
                mStack.peek().restart().resume();
            }
        }

        private View find(String idName) {
            int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
            PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View view = popup != null && popup.isShowing() ? popup.getContentView().findViewById(id) : null;
            if (view == null) {
                view = current().findViewById(id);
            }
            if (view == null) {
                throw new IllegalArgumentException("no view " + idName + " on " + current().getLocalClassName());
            }
            return view;
        }

        private void print(String step) {
            ShadowLooper.idleMainLooper();
            StringBuilder out = new StringBuilder("== ").append(step).append(" -> ")
                    .append(current().getClass().getName()).append('\n');
            texts(current().getWindow().getDecorView(), out);
            PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                out.append("  [popup]\n");
                texts(popup.getContentView(), out);
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != mLastToast) {
                out.append("  [toast] ").append(toast).append('\n');
                mLastToast = toast;
            }
            java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (int i = mLogsShown; i < logs.size(); i++) {
                ShadowLog.LogItem item = logs.get(i);
                out.append("  [log ").append(item.tag).append("] ").append(item.msg).append('\n');
            }
            mLogsShown = logs.size();
            System.out.print(out);
        }

        private static void texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                String idName = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                if (text.length() > 0 || !idName.isEmpty()) {
                    out.append("  ").append(idName.isEmpty() ? "" : idName + ": ").append(text);
                    if (view instanceof Checkable) {
                        out.append(((Checkable) view).isChecked() ? " [checked]" : " [not checked]");
                    }
                    out.append('\n');
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                if (view instanceof ViewPager) {
                    out.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                            .append(": page ").append(((ViewPager) view).getCurrentItem()).append('\n');
                } else if (view instanceof BDCloudVideoView) {
                    out.append("  [video] ").append(((BDCloudVideoView) view).getCurrentPlayerState())
                            .append(" on ").append(group.getChildAt(0).getClass().getSimpleName()).append('\n');
                }
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i), out);
                }
            }
        }
    }
}
