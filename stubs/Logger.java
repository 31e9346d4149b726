import java.io.ByteArrayInputStream;

/**
 * Stand-in for the game's script interpreter, which is not part of these sources: it plays
 * allscripts1.bin as a list of calls into the engine (the format is in the README). Each tick
 * plays one frame, the calls up to the next call 0, then goes on to the next frame; the last frame
 * is played again on every tick. It also keeps the scripts' texts and reads their arrays.
 */
public class Logger {
    public static byte[][] dynamicTexts = new byte[64][];
    public static short[] dynamicWidths = new short[64];
    public static short[] dynamicHeights = new short[64];
    public static byte[] dynamicFlags = new byte[64];

    private static byte[] script;
    private static int frameStart;
    private static boolean suspended = false;
    private static boolean[] pressed = new boolean[35];

    public static void open() {
        script = GameEngine.readFileBytes( "allscripts1.bin", false );
        // the calls follow the "RBIN" int
        frameStart = 4;
        HandleHeap.init( 4096, 64 );
    }

    public static void start() {
        CGame.ensureGameState();
        GameEngine.callbacksEnabled = true;
        GameEngine.gameActive = true;
        GameScreen.pendingUpdate = true;
    }

    public static void suspend() {
        suspended = true;
    }

    public static void resume() {
        suspended = false;
    }

    /**
     * Types 3 and 4 are a slot pressed and released, 5 and 6 a key code pressed and released.
     */
    public static void log( int type, int value ) {
        if ( type == 3 && value < pressed.length )
            pressed[value] = true;
    }

    public static void tick() {
        if ( suspended || script == null )
            return;
        ByteArrayInputStream in = new ByteArrayInputStream( script, frameStart, script.length - frameStart );
        while ( in.available() > 0 ) {
            switch ( in.read() ) {
                case 0:
                    if ( in.available() > 0 ) {
                        frameStart = script.length - in.available();
                        for ( int i = 0; i < pressed.length; i++ )
                            pressed[i] = false;
                    }
                    return;
                case 1:
                    GameEngine.sceneName = readName( in );
                    GameEngine.mapFilename = readName( in );
                    GameEngine.tilesetName = readName( in );
                    GameEngine.mapLevelName = readName( in );
                    GameEngine.baseSetName = readName( in );
                    GameEngine.botlaySetName = readName( in );
                    GameEngine.botlayLevelName = readName( in );
                    GameEngine.botlayEnabled = GameEngine.botlaySetName != null;
                    GameEngine.pendingLoad = true;
                    GameEngine.loadGame( 0, 0 );
                    break;
                case 2: {
                    int x = GameEngine.readInt( in );
                    GameEngine.setCameraTarget( x, GameEngine.readInt( in ) );
                    break;
                }
                case 3: {
                    int n = GameEngine.readInt( in );
                    for ( int i = 0; i < n; i++ ) {
                        int value = GameEngine.readInt( in );
                        GameEngine.writeBits( value, GameEngine.readInt( in ) );
                    }
                    GameEngine.commandsPending = true;
                    break;
                }
                case 4: {
                    int slot = GameEngine.readInt( in );
                    if ( !pressed[slot] )
                        return;
                    pressed[slot] = false;
                    break;
                }
                case 5: {
                    int id = GameEngine.readInt( in );
                    GameEngine.setTextEncoded( id, readString( in ) );
                    break;
                }
                case 6: {
                    int var = GameEngine.readInt( in );
                    int maxLen = GameEngine.readInt( in );
                    CGame.openTextBox( var, maxLen, GameEngine.readInt( in ) );
                    break;
                }
                default:
                    GameEngine.stopWithError( "Unknown script call" );
                    return;
            }
        }
    }

    private static String readString( ByteArrayInputStream in ) {
        byte[] bytes = new byte[in.read()];
        GameEngine.readFully( in, bytes, 0, bytes.length );
        StringBuffer text = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ )
            text.append( (char) (bytes[i] & 0xff) );
        return text.toString();
    }

    private static String readName( ByteArrayInputStream in ) {
        String name = readString( in );
        return name.length() == 0 ? null : name;
    }

    /**
     * Entry value of the scripts' array whose HandleHeap handle is layer.
     */
    public static int mapValue( int layer, int value ) {
        return HandleHeap.data[HandleHeap.blockStart[layer] + value];
    }

    /**
     * Keeps the text as bytes ending in '|'; its size is measured again when next asked for.
     */
    public static void setDynamicText( int id, String text ) {
        byte[] bytes = new byte[text.length()];
        for ( int i = 0; i < bytes.length; i++ )
            bytes[i] = (byte) text.charAt( i );
        dynamicTexts[id] = bytes;
        dynamicWidths[id] = -1;
    }

    /**
     * The text without its closing '|'.
     */
    public static String getDynamicText( int id ) {
        byte[] bytes = dynamicTexts[id];
        if ( bytes == null )
            return "";
        StringBuffer text = new StringBuffer();
        for ( int i = 0; i < bytes.length - 1; i++ )
            text.append( (char) (bytes[i] & 0xff) );
        return text.toString();
    }
}
