/**
 * Stand-in for the scripts' network callback (the interpreter is not part of these sources).
 */
public class NetworkEvents {
    public static void requestFinished( int owner ) {
        System.err.println( "request finished for " + owner );
    }
}
