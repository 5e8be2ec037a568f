package scheduling;

import com.webrtc.Logging;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps at most one repeating task per type. All tasks run one after another on the single Timer
 * thread, so a slow task delays the others.
 */
public class TaskScheduler {
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final String LOG_TAG = "agt_timer";

    public Timer timer;
    public ArrayList<ScheduledTask> tasks = new ArrayList<>();
    public TaskScheduler() {
        timer = new Timer();
    }

    /**
     * Cancels any task of the same type, then starts the new one at once (delay 0), repeating
     * every milliseconds. Timer rejects a period of zero or less, and throws once cancelAll has
     * run.
     */
    public synchronized void addTask(int interruptFlag, Runnable task, int milliseconds) {
        // Walks backwards so that remove(i) does not shift entries not yet visited.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask task2 = tasks.get(i);
            if (task2.type == interruptFlag) {
                task2.cancel();
                tasks.remove(i);
                Logging.d(LOG_TAG,"addTask, remove old timer " + task2);
            }
        }
        ScheduledTask newTask2 = new ScheduledTask(interruptFlag, task);
        tasks.add(newTask2);
        timer.schedule(newTask2, 0L, milliseconds);
        Logging.d(LOG_TAG,"add new timer " + newTask2 + ", type:" + interruptFlag + ", ms:" + milliseconds);
    }

    public synchronized void stopTask(int interruptFlag) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask task = tasks.get(i);
            if (task.type == interruptFlag) {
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
        // The Timer cannot be reused after this. A later addTask throws IllegalStateException.
        timer.cancel();
    }

    /**
     * Tagged with its type so it can be found and cancelled. A TimerTask can be scheduled only
     * once, so addTask wraps each call in a new instance.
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
