/*
 * Runs as a watchdog thread that wakes about once a second and measures the real elapsed time. An
 * overrun past two seconds clears keys. Past three seconds, or while the canvas is hidden, it
 * sends a hide event and then a show event one second later.
 */
import javax.microedition.lcdui.Canvas;

class GameLoader extends Thread
{

    public GameLoader(Canvas displayable)
    {
        canvas = displayable;
    }

    public void run()
    {
        do
        {
            long before = System.currentTimeMillis();
            try
            {
                Thread.sleep(1000L);
                long now = System.currentTimeMillis();
                if(now > before + 2000L)
                    GameScreen.clearKeys(false);
                if(now > before + 3000L || !canvas.isShown())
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
