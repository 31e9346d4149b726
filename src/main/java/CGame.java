/*
 * Serves as the MIDlet entry point and holds the application's shared static state. The
 * constructor builds the GameScreen canvas, startApp makes it the current screen and starts its
 * thread, and pauseApp passes a hide event to it. openTextBox swaps the display to a native
 * TextBox for editing one engine text slot. commandAction, the TextBox's listener, writes the
 * result back and returns to the canvas. shutdown flushes and releases the Scripts state before
 * telling the platform the MIDlet is done.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener
{
    // static instance of the Canvas object
    public static GameScreen gameCanvas;
    // MIDlet and started state
    public static CGame instance;
    public static boolean started = true;
    // Display object
    public static Display display;
    // various flags
    public static boolean initialized = false;
    public static boolean active = true;
    public static Scripts gameState;
    public static boolean running = true;
    public static boolean resetPending = false;
    public static boolean soundOn = true;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported = true;
    // input request state
    public static int pendingInput = 0;
    public static int inputTarget = 0;
    public static String inputText = null;
    private static byte inputMode = -1;
    public static String applyLabel = "Apply";
    public static String cancelLabel = "Cancel";
    public static String defaultText = "";
    // TextBox state
    public static boolean textBoxOpen = false;
    static TextField textField;
    static TextBox textBox;
    static int inputCallbackId;
    private static int retryLimit = 100;
    public static int pendingCount = 0;
    public static int pendingFlags = 0;
    public static int pendingMode = 0;

    // public methods
    public InputStream openResource( String fileName )
    {
        // Loads a bundled resource through the instance set by init, so the constructor must have
        // run first. A name without a leading slash resolves against the class's package, and a
        // missing resource gives null.
        return instance.getClass().getResourceAsStream( fileName );
    }

    public CGame()
    {
        init();
    }

    public void init()
    {
        // save a static instance reference
        instance = this;
        gameCanvas = new GameScreen();
        initialized = true;
    }

    public static void ensureGameState()
    {
        if (gameState == null)
            gameState = new Scripts();
    }

    public static void shutdown()
    {
        if (gameState != null)
        {
            // Bit 0 of the flags decides whether pending data is flushed; release runs either way.
            if ((gameState.getFlags() & 1) != 0)
                gameState.flush();
        }
        Scripts.setMode(0);
        if (gameState != null)
        {
            gameState.release();
        }
        // notifyDestroyed does not call destroyApp, so all cleanup has to be done above.
        instance.notifyDestroyed();
    }

    public void startApp()
    {
        // grab a reference to the Display
        display = Display.getDisplay(this);

        // set our Canvas object as the current Displayable object
        display.setCurrent(gameCanvas);

        // start the Canvas thread
        gameCanvas.startThread();
    }

    public void pauseApp()
    {
        gameCanvas.onHideEvent();
    }

    protected void destroyApp( boolean unconditional )
    {
    }

    /**
     * var names the engine text slot and is kept in inputCallbackId for commandAction. maxLen caps
     * both the TextBox size and the initial text. The low byte of flags picks the input
     * constraints and bit 256 adds NON_PREDICTIVE. A low byte of 6 lowercases the text and hints a
     * lowercase input mode. For example, flags 0x102 gives NUMERIC plus NON_PREDICTIVE.
     */
    public static void openTextBox( int var, int maxLen, int flags )
    {
        inputCallbackId = var;
        int constraints = 0;
        // The cast keeps only the low 8 bits, so 0, 6, anything above 5 and negative byte values
        // leave constraints at 0, which is TextField.ANY.
        switch ((byte)flags)
        {
            default:
				break;
        case 1:
            constraints = TextField.EMAILADDR;
            break;
        case 2:
            constraints = TextField.NUMERIC;
            break;
        case 3:
            constraints = TextField.PHONENUMBER;
            break;
        case 4:
            constraints = TextField.URL;
            break;
        case 5:
            constraints = TextField.DECIMAL;
            break;
        }
        if ((flags & 256) != 0)
            constraints |= TextField.NON_PREDICTIVE;
        int mode = flags & 255;
        String text = GameEngine.decodeText(GameEngine.getTextString(var));
        // TextBox throws IllegalArgumentException when the text is longer than maxSize, so the
        // text is cut first.
        if (text.length() > maxLen)
            text = text.substring(0, maxLen);
        if (mode == 6)
            text = text.toLowerCase();
        textBox = null;
        try
        {
            // A constraint the device rejects, or text that breaks it, throws here; the second
            // attempt retries with ANY.
            textBox = new TextBox("", text, maxLen, constraints);
        }
        catch (Exception exception) 
        {
            textBox = null;
        }
        if (textBox == null)
        {
            try
            {
                textBox = new TextBox("", text, maxLen, TextField.ANY);
            }
            catch (Exception exception1)
            {
                textBox = null;
            }
        }
        try
        {
            if (textBox != null)
                if (mode == 6)
                    textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        }
        catch (Exception exception2)
        {
        }
        // Only a CANCEL-type command discards the edit, so both Apply commands (HELP and OK)
        // store the text.
        textBox.addCommand(new Command(applyLabel, Command.HELP, 0));
        textBox.addCommand(new Command(applyLabel, Command.OK, 1));
        textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 2));
        textBox.setCommandListener(instance);
        // busy stays true until commandAction clears it, and ignoreEventsUntil is pushed three
        // seconds past now.
        GameEngine.busy = true;
        GameEngine.ignoreEventsUntil = System.currentTimeMillis() + 3000L;
        Display.getDisplay(instance).setCurrent(textBox);
    }

    /**
     * Runs for any command on the TextBox. Any command except CANCEL stores the edited string into
     * slot inputCallbackId. Both paths then restart the three-second ignore window, clear busy and
     * inputBlocked, put the canvas back and set GameScreen.loadPending.
     */
    public void commandAction( Command command, Displayable displayable)
    {
        if(textBox != null || textField != null)
        {
            if(command.getCommandType() != Command.CANCEL)
            {
                String editedString;
                if(textBox != null)
                    editedString = textBox.getString();
                else
                    editedString = textField.getString();
                GameEngine.setTextEncoded(inputCallbackId, editedString);
            }
            GameEngine.ignoreEventsUntil = System.currentTimeMillis() + 3000L;
            GameEngine.busy = false;
            Display.getDisplay(this).setCurrent(gameCanvas);
            GameScreen.loadPending = true;
            GameEngine.inputBlocked = false;
        }
    }
}
