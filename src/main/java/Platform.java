import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Platform
{
    public static Vector recordNames;
    public static Hashtable cache;
    public static boolean loading = false;
    public static boolean containsRecord( String s )
    {
        return recordNames.contains( s );
    }
    public static void clearCache()
    {
        cache = null;
    }
    /**
     * Returns null when the record is absent or unreadable.
     */
    public static InputStream openRecordStream( String s )
    {
        byte abyte0[] = readRecord( s );
        if( abyte0 == null )
            return null;
        else
            return new ByteArrayInputStream( abyte0 );
    }
    public static void refreshRecordList()
    {
        clearCache();
        recordNames = new Vector();
        String as[] = RecordStore.listRecordStores();
        if( as != null )
        {
            for( int i = 0; i < as.length; i++ )
                recordNames.addElement( as[i] );

        }
    }
    /**
     * s must be non-empty. Only a leading '/' is stripped and case is kept, unlike readRecord.
     * Returns 0 when the store is not in the list or cannot be read.
     */
    public static int getRecordSize( String s )
    {
        if( s.charAt( 0 ) == '/' )
            s = s.substring( 1 );
        if( !recordNames.contains( s ) )
            return 0;
        int i = 0;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore( s, false );
            // Reads the record just below the next id, i.e. the most recently added one.
            byte abyte0[] = recordstore.getRecord( recordstore.getNextRecordID() - 1 );
            i = abyte0.length;
            recordstore.closeRecordStore();
        }
        catch( Exception exception )
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch( Exception exception1 )
            {
            }
        }
        return i;
    }
    /**
     * The name is lowercased and stripped of a leading '/'. The lookup uses the list from
     * refreshRecordList, so stores created after the last refresh are not found.
     */
    public static byte[] readRecord( String s )
    {
        String s1 = s.toLowerCase();
        if( s1.charAt( 0 ) == '/' )
            s1 = s1.substring( 1 );
        if( !recordNames.contains( s1 ) )
            return null;
        byte abyte0[] = null;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore( s1, false );
            abyte0 = recordstore.getRecord( recordstore.getNextRecordID() - 1 );
            recordstore.closeRecordStore();
        }
        catch( Exception exception )
        {
            abyte0 = null;
            try
            {
                recordstore.closeRecordStore();
            }
            catch( Exception exception1 )
            {
            }
        }
        return abyte0;
    }

}
