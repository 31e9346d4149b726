/**
 * A thread that waits for work, runs performRequest() once per post() until the work is marked
 * done, and ends when a stop is requested; the stop calls onStop().
 */
abstract class BackgroundTask extends Thread {
    private boolean pending = false;
    private boolean stopRequested = false;

    public BackgroundTask( boolean daemon ) {
        setDaemon( daemon );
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
        onStop();
    }

    public void run() {
        while ( true ) {
            synchronized ( this ) {
                while ( !pending && !stopRequested ) {
                    try {
                        wait();
                    } catch ( InterruptedException e ) {
                    }
                }
                if ( stopRequested )
                    return;
            }
            performRequest();
        }
    }
}
