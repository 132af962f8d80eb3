package worker;

/**
 * A job run on its own thread until stop() is called. Subclasses loop while isRunning().
 */
public abstract class WorkerTask implements Runnable {

    private volatile boolean running = true;

    public void stop() {
        running = false;
    }

    protected boolean isRunning() {
        return running;
    }
}
