/**
 * A thread that waits for work and runs performRequest() once it is posted, again until the work
 * is marked done. With repeat it then waits for the next work, else it ends. It ends too when a
 * stop is requested; the stop calls onStop().
 */
abstract class BackgroundTask extends Thread {
    private boolean repeat;
    private boolean pending = false;
    private boolean stopRequested = false;

    public BackgroundTask( boolean repeat ) {
        this.repeat = repeat;
    }

    public abstract void performRequest();

    protected void onStop() {
    }

    public synchronized void post() {
        pending = true;
        notifyAll();
    }

    public synchronized void markDone() {
        pending = false;
    }

    public synchronized boolean isStopRequested() {
        return stopRequested;
    }

    public void requestStop() {
        synchronized ( this ) {
            stopRequested = true;
            notifyAll();
        }
        // Runs on the caller's thread after the lock is released. The task thread may still be
        // inside performRequest.
        onStop();
    }

    public void run() {
        while ( true ) {
            synchronized ( this ) {
                // Interrupts are swallowed and the loop checks again, so only post() or
                // requestStop() lets the thread past this wait.
                while ( !pending && !stopRequested ) {
                    try {
                        wait();
                    } catch ( InterruptedException e ) {
                    }
                }
                // A stop takes precedence over posted work: once requested, pending work is not
                // run.
                if ( stopRequested )
                    return;
            }
            // Runs outside the lock, so other threads can call post(), markDone() and
            // requestStop() while it works.
            performRequest();
            // While the work is not marked done, performRequest runs again. Without repeat, the
            // thread ends on the first pass that finds it done.
            if ( !repeat && !pending )
                return;
        }
    }
}
