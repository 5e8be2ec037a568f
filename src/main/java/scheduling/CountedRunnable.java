/*
 * Each call runs task while count is below a positive limit, or always when limit is negative.
 * Other calls invoke onComplete instead, so with limit 2 the calls go task, task, onComplete,
 * onComplete.
 */
package scheduling;

public abstract class CountedRunnable implements Runnable {
    public int limit;
    public int count;
    public int type;
    public Runnable task;

    public CountedRunnable(int type, int limit, Runnable task) {
        this.type = type;
        this.limit = limit;
        this.task = task;
        this.count = 0;
    }

    @Override
    public void run() {
        if ((count < limit && limit > 0) || limit < 0) {
            task.run();
        } else {
            onComplete();
        }
        count++;
    }

    public abstract void onComplete();
}
