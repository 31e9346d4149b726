/*
 * Runs one HTTP GET or POST at a time on behalf of an owner id and lets callers poll its progress
 * and result. request stores the URL, body and owner and sets state 30. performRequest then opens
 * the connection, sends the headers queued by addHeader and any body, and reads the response into
 * responseBody. It follows up to five redirects, returns to state 1 and, when allowed, calls
 * NetworkEvents.requestFinished. checkTimeout and cancel can cut a transfer short between reads,
 * and queryState and getResponseCode turn state, aborted and errorCode into codes for the owner.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpLoader extends BackgroundTask {
    /**
     * When true, each request carries an Encrypted: true header.
     */
    public static boolean encryptRequests = false;
    public static String encryptionKey = "C0DEFEEDDEADBEEF";

    /**
     * checkTimeout resets the loader once more than this many milliseconds pass with no progress.
     */
    public int timeoutMs = 20000;

    private HttpConnection connection;
    private String url;
    /**
     * Must be 0 for requestBody to be written in the POST branch.
     */
    private int useBodyBuffer;
    private int requestLength;
    /**
     * When 0, the bytes read replace responseBody.
     */
    private int keepResponseBody;
    private int totalLength;
    public int bytesRead;
    /**
     * Length the server gave, or the size actually read when it gave none.
     */
    public int contentLength;
    private boolean aborted;
    /**
     * 1 means idle and 30 means a request is pending or running; isBusy is true for any value but
     * 1.
     */
    private int state;
    public int responseCode;
    /**
     * Reported by queryState once idle. It is 10 after a normal or failed transfer, 5 when a
     * SecurityException refused the open, -1 for other open failures and 20 when a read was
     * aborted.
     */
    private int errorCode;

    /**
     * HTTP status of the latest attempt, -1 until a response is read; the redirect check after
     * each pass reads it.
     */
    int statusCode = -1;

    public boolean idle = false;

    private Vector headerNames;
    private Vector headerValues;
    private PeriodicTicker ticker;
    public byte[] requestBody;
    public byte[] responseBody;
    public int ownerId = -1;

    /**
     * 0 means no transfer is being timed, and checkTimeout never expires it.
     */
    private long lastActivity = 0L;

    public HttpLoader() {
        super( true );
        headerNames = new Vector();
        headerValues = new Vector();
        state = 1;

        errorCode = 10;
        connection = null;
        aborted = false;

        ticker = new PeriodicTicker( this );
        ticker.start();
        start();
    }

    /**
     * Posts a request for owner and wakes the task: a GET when body is null, else a POST of body.
     * Returns false while another request runs.
     */
    public boolean request( int owner, String requestUrl, byte[] body ) {
        if ( isBusy() ) {
            return false;
        }
        ownerId = owner;
        url = requestUrl;
        requestBody = body;
        // A null body gives -1 and a GET. An empty array gives 0 and a POST with no Content-length
        // and no body written.
        requestLength = body == null ? -1 : body.length;
        aborted = false;
        GameEngine.networkActive = true;
        // State 30 is what performRequest acts on. It also makes isBusy true, so a second request
        // returns false until the loader is back at 1.
        state = 30;
        post();
        return true;
    }

    /**
     * Adds a header to the next request.
     */
    public void addHeader( String name, String value ) {
        headerNames.addElement( name );
        headerValues.addElement( value );
    }

    protected void onStop() {
        if ( ticker != null ) {
            ticker.requestStop();
            ticker = null;
        }
    }

    /**
     * Returns the loader to idle after a failure or timeout. errorCode goes back to 10, so a
     * caller that needs another code must set it after this call.
     */
    void reset() {
        ownerId = -1;
        try
        {
            if ( connection != null ) {
                connection.close();
            }
        } catch ( Throwable e ) {
        }
        errorCode = 10;
        connection = null;
        ownerId = -1;
        GameEngine.networkActive = false;
        idle = false;

        state = 1;
        markDone();
        lastActivity = 0L;
    }

    /**
     * Returns true when the transfer should stop, either because it was aborted or because more
     * than timeoutMs passed since lastActivity. Example: 20001 ms with the default 20000 expires
     * it, and reset has already run when true comes back.
     */
    boolean checkTimeout() {
        if ( aborted ) {
            return true;
        }

        long elapsed = System.currentTimeMillis() - lastActivity;

        if ( lastActivity == 0L ) {
            return false;
        }
        if ( elapsed > timeoutMs ) {
            reset();
            return true;
        }
        return false;
    }

    public void performRequest() {
        // Captured first because reset, run on failure or timeout, clears ownerId, and the final
        // callback still needs the original owner.
        int owner = ownerId;

        responseCode = -1;

        // Follows at most five redirects.
        int redirects = 0;
        while ( redirects < 5 ) {
            // Runs on every pass, so a redirect URL also has its spaces turned into '+'.
            url = url.replace( ' ', '+' );
            switch ( state ) {
                case 30:
                    // Cleared so that a failed attempt cannot follow the previous pass's redirect
                    // status.
                    statusCode = -1;
                    try
                    {
                        if ( connection != null ) {
                            connection.close();
                        }
                    } catch ( Exception e ) {
                    }
                    try
                    {
                        // true asks for timeout exceptions.
                        connection = (HttpConnection) Connector.open( url, Connector.READ_WRITE, true );
                    } catch ( SecurityException e ) {
                        GameEngine.networkActive = false;
                        reset();
                        // Set after reset, which would otherwise overwrite it with 10. The break
                        // leaves statusCode at -1, so the loop ends.
                        errorCode = 5;
                        connection = null;
                        GameScreen.loadPending = true;
                        break;
                    } catch ( IllegalArgumentException e ) {
                        GameEngine.networkActive = false;
                        reset();
                        errorCode = -1;
                        connection = null;
                        GameScreen.loadPending = true;
                        break;
                    } catch ( Throwable e ) {
                        GameEngine.networkActive = false;
                        reset();
                        errorCode = -1;
                        connection = null;
                        GameScreen.loadPending = true;
                        break;
                    }

                    if ( !CGame.textBoxOpen )
                        GameScreen.loadPending = true;

                    // Starts the timeout clock for this attempt.
                    lastActivity = System.currentTimeMillis();

                    try {
                        if ( GameEngine.userAgent != null ) {
                            connection.setRequestProperty( "User-Agent", GameEngine.userAgent );
                        }

                        if ( requestLength < 0 ) {
                            connection.setRequestMethod( "GET" );
                        } else {
                            connection.setRequestMethod( "POST" );
                        }

                        connection.setRequestProperty( "Connection", "Close" );
                        for ( int i = 0; i < headerNames.size(); i++ ) {
                            // Header values get spaces turned into '+', and an empty value skips
                            // its header.
                            String value = ((String) headerValues.elementAt( i )).replace( ' ', '+' );

                            System.err.println( "set header " + headerNames.elementAt( i ) + ": " + value );
                            if ( value.length() != 0 ) {
                                connection.setRequestProperty( (String) headerNames.elementAt( i ), value );
                            }
                        }

                        if ( encryptRequests ) {
                            connection.setRequestProperty( "Encrypted", "true" );
                        }

                        // Queued headers are cleared after the first attempt, so a redirect pass
                        // sends only the fixed headers.
                        headerNames.removeAllElements();
                        headerValues.removeAllElements();

                        if ( requestLength > 0 ) {
                            connection.setRequestProperty( "Content-length", Integer.toString( requestLength ) );

                            // The body is written only when useBodyBuffer is 0 and requestBody is
                            // non-null. Its length goes first: the host takes no header once the
                            // output stream is open.
                            boolean writeBody = useBodyBuffer == 0 && requestBody != null;
                            if ( writeBody ) {
                                connection.setRequestProperty( "Content-length", Integer.toString( requestBody.length ) );
                            }
                            OutputStream output = connection.openOutputStream();
                            if ( writeBody ) {
                                output.write( requestBody, 0, requestBody.length );
                            }

                            if ( aborted ) break;

                            output.flush();
                            output.close();
                        }

                        // A timeout here has already reset the loader, and the break skips the
                        // read.
                        if ( checkTimeout() ) {
                            break;
                        }
                    } catch ( Throwable e ) {
                        try {
                            connection.close();
                        } catch ( Exception e1 ) {
                        }
                        // A send failure leaves statusCode at -1, so no redirect is tried.
                        errorCode = 10;
                        connection = null;
                        break;
                    }

                    bytesRead = 0;
                    try {
                        if ( aborted ) break;
                        InputStream input = connection.openInputStream();
                        if ( input == null ) {
                            errorCode = 10;
                            connection.close();
                            connection = null;
                            break;
                        }

                        if ( checkTimeout() ) {
                            break;
                        }

                        if ( isStopRequested() ) {
                            // Thrown so that the catch below closes the connection and ends the
                            // pass.
                            throw new IOException( "" );
                        }

                        byte[] response;

                        // HttpConnection.getLength gives -1 when no length is known, which takes
                        // the read-until-end branch.
                        int length = (int) connection.getLength();
                        contentLength = length;

                        System.err.println( "length is " + length );

                        if ( length > 0 ) {
                            totalLength = length;
                            response = new byte[totalLength];

                            // Reads into an exactly sized array in chunks of at most 4096.
                            // Example: a length of 10000 takes reads of 4096, 4096 and 1808.
                            int chunkSize = 4096;

                            int n = 0;
                            for ( int j = 0; (j != length) && (n != -1); j += n ) {
                                lastActivity = System.currentTimeMillis();

                                int size = chunkSize;
                                if ( size > length - j ) {
                                    size = length - j;
                                }

                                n = input.read( response, j, size );

                                if ( checkTimeout() ) {
                                    break;
                                }

                                if ( aborted ) {
                                    // Closing and nulling the connection ends the transfer, and 20
                                    // records that it was cut short.
                                    errorCode = 20;
                                    connection.close();
                                    connection = null;
                                    break;
                                }

                                if ( n > 0 )
                                    bytesRead += n;
                            }
                        } else {
                            // No content length given: read until the stream ends.
                            ByteArrayOutputStream memoryOutput = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            while ( true ) {
                                lastActivity = System.currentTimeMillis();
                                // A read exception leaves i at 0 and counts as the end of the
                                // stream.
                                int i = 0;
                                try {
                                    i = input.read( buffer, 0, buffer.length );
                                } catch ( Exception e ) {
                                }
                                if ( i <= 0 ) {
                                    break;
                                }
                                memoryOutput.write( buffer, 0, i );
                                bytesRead += i;

                                if ( checkTimeout() ) {
                                    break;
                                }

                                if ( aborted ) {
                                    errorCode = 20;
                                    connection.close();
                                    connection = null;
                                    break;
                                }
                            }

                            response = memoryOutput.toByteArray();
                            totalLength = response.length;
                            contentLength = totalLength;
                        }

                        // A transfer cut short by a timeout or an abort still stores the bytes
                        // read so far.
                        if ( keepResponseBody == 0 ) {
                            responseBody = response;
                        }

                        input.close();

                        if ( aborted ) break;
                        // The status is read only after the body, and errorCode 10 marks success.
                        statusCode = connection.getResponseCode();
                        errorCode = 10;
                        break;
                    } catch ( Throwable e ) {
                        try {
                            statusCode = connection.getResponseCode();
                            connection.close();
                        } catch ( Exception e1 ) {
                        }
                        // The connection is nulled here, so responseCode at the end comes out -1.
                        errorCode = 10;
                        connection = null;
                        break;
                    }
                default:
                    break;
            }

            System.err.println( "statusCode " + statusCode );
            // 301, 302 and 307 loop back to case 30 with the Location URL. After the fifth
            // redirect the loop ends and that response is kept.
            switch ( statusCode ) {
                case 301:
                case 302:
                case 307:
                    try
                    {
                        // The Location header becomes the URL for the next pass through case 30;
                        // without one the request ends here.
                        url = connection.getHeaderField( "location" );
                        if ( url == null ) break;
                        redirects++;
                        continue;
                    } catch ( Exception e ) {
                        break;
                    }
                default:
                    break;
            }

            // Any other status ends the loop after a single pass.
            break;
        }

        // State returns to 1 before the callback, so isBusy is already false when requestFinished
        // runs.
        state = 1;
        markDone();
        lastActivity = 0L;

        System.err.println( "url " + url );
        System.err.println( "response_count is " + bytesRead + " contentlength " + contentLength );

        try {
            // A connection nulled by an error or abort throws here, leaving responseCode at -1.
            responseCode = connection.getResponseCode();
        } catch ( Exception e ) {
            responseCode = -1;
        }

        try
        {
            if ( connection != null ) {
                connection.close();
            }
        } catch ( Exception e ) {
        }

        // The owner is told only when callbacks are enabled, HandleHeap has been initialised and
        // no stop was requested.
        if ( GameEngine.callbacksEnabled && HandleHeap.data != null && !isStopRequested() ) {
            NetworkEvents.requestFinished( owner );
        }
    }

    public void cancel() {
        // queryState gives -20 only for a running request that is not yet aborted, so queued
        // headers survive a cancel then and are dropped in every other case.
        if ( queryState( ownerId ) > -20 ) {
            headerNames.removeAllElements();
            headerValues.removeAllElements();
        }

        if ( isBusy() ) {
            try {
                // Setting aborted stops the read loops at their next check with errorCode 20.
                aborted = true;
                if ( connection != null ) {
                    connection.close();
                }
            } catch ( Exception e ) {
            }
        }
    }

    public int getResponseCode() {
        // The stored code comes back only when idle and queryState reports 30, that is, not
        // aborted and with idle set or the connection left open. The queryState call also clears
        // ownerId.
        if ( (isBusy()) || (queryState( ownerId ) < 30) ) {
            return -1;
        }
        try
        {
            return responseCode;
        } catch ( Exception e ) {
        }
        return -1;
    }

    public int queryState( int requestId ) {
        // Returns -20 when another owner holds the loader, and also while a request is running.
        if ( (ownerId != requestId) && (ownerId != -1) ) {
            return -20;
        }

        // 20 means an aborted request has finished; -10 means the abort is still in progress.
        if ( aborted ) {
            if ( state == 1 ) {
                return 20;
            }

            return -10;
        }
        switch ( state ) {
            case 1:
                // Cleared on the first poll in state 1, so any later id matches and gets the same
                // answer.
                ownerId = -1;
                if ( (idle) || (connection != null) ) {
                    return 30;
                }
                return errorCode;
            case 30:
                return -20;
        }
        // Any state other than 1 or 30 reports 10.
        ownerId = -1;
        return 10;
    }

    public boolean isBusy() {
        return state != 1;
    }
}
