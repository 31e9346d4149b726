import javax.microedition.lcdui.Canvas;

class GameLoader extends Thread
{

    public GameLoader(Canvas displayable)
    {
        canvas = displayable;
    }

    /**
     * Watchdog that wakes every second. If a wake is more than 2 s late, keys are cleared. If it
     * is over 3 s late, or the canvas is hidden, a hide/show cycle runs with a 1 s pause. It never
     * exits.
     */
    public void run()
    {
        do
        {
            long l = System.currentTimeMillis();
            try
            {
                Thread.sleep(1000L);
                long l1 = System.currentTimeMillis();
                if(l1 > l + 2000L)
                    GameScreen.clearKeys(false);
                if(l1 > l + 3000L || !canvas.isShown())
                {
                    GameScreen.onHideEvent();
                    Thread.sleep(1000L);
                    GameScreen.onShowEvent();
                }
            }
            catch(InterruptedException interruptedexception) { }
        }
        while(true);
    }

    private Canvas canvas;
}
