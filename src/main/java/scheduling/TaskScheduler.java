/*
 * Keeps at most one repeating task per type on a single Timer thread. addTask cancels and removes
 * earlier tasks of the same type, then schedules the new one to run at once and then every given
 * interval. stopTask cancels one type, and cancelAll cancels every task and the Timer itself. All
 * three methods are synchronized on the scheduler.
 */
package scheduling;

import com.webrtc.Logging;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TaskScheduler {
    public static final int TYPE_PING = 1;
    public static final int TYPE_VIDEO_STREAM = 2;
    public static final int TYPE_VIDEO_STREAM_CLOSE = 3;
    public static final int TYPE_SCREEN_SHOT = 4;
    public static final String LOG_TAG = "agt_timer";

    public Timer timer;
    public ArrayList<ScheduledTask> tasks = new ArrayList<>();
    public TaskScheduler() {
        timer = new Timer();
    }

    /**
     * Timer rejects a period of zero or less, and after cancelAll its schedule call throws, so a
     * cancelled scheduler cannot take new tasks.
     */
    public synchronized void addTask(int type, Runnable task, int milliseconds) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask oldTask = tasks.get(i);
            if (oldTask.type == type) {
                oldTask.cancel();
                tasks.remove(i);
                Logging.d(LOG_TAG,"addTask, remove old timer " + oldTask);
            }
        }
        ScheduledTask newTask = new ScheduledTask(type, task);
        tasks.add(newTask);
        timer.schedule(newTask, 0L, milliseconds);
        Logging.d(LOG_TAG,"add new timer " + newTask + ", type:" + type + ", ms:" + milliseconds);
    }

    public synchronized void stopTask(int type) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask task = tasks.get(i);
            if (task.type == type) {
                task.cancel();
                tasks.remove(i);
                Logging.d(LOG_TAG,"stopTask, remove old timer " + task);
            }
        }
    }

    public synchronized void cancelAll() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask task = tasks.get(i);
            task.cancel();
        }
        tasks.clear();
        timer.cancel();
    }

    /**
     * A TimerTask can be scheduled only once, so addTask creates a new wrapper each time.
     */
    public static class ScheduledTask extends TimerTask {
        public int type;
        public Runnable task;

        public ScheduledTask(int type, Runnable task) {
            this.type = type;
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }
}
