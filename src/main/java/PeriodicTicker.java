/**
 * Sleeps one second and then calls the loader's checkTimeout, repeating until requestStop sets the
 * volatile flag, which is checked only after each call.
 */
class PeriodicTicker extends Thread
{

    PeriodicTicker(HttpLoader loader)
    {
        stopRequested = false;
        this.loader = loader;
    }

    public void requestStop()
    {
        stopRequested = true;
    }

    public void run()
    {
        do
            try
            {
                Thread.sleep(1000L);
                loader.checkTimeout();
            }
            catch(InterruptedException interruptedexception) { }
        while(!stopRequested);
    }

    private volatile boolean stopRequested;
    private final HttpLoader loader;
}
