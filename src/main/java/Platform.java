/*
 * Reads game data kept in the device's RecordStores, taking each store's newest record as its
 * content. refreshRecordList must run first: it fills recordNames, which stays null until then and
 * which the other lookups consult before opening a store. A leading '/' is stripped from names, so
 * resource-style paths map to store names.
 */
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
    public static boolean containsRecord( String name )
    {
        // Uses an exact, case-sensitive match against the names gathered by refreshRecordList.
        return recordNames.contains( name );
    }
    public static void clearCache()
    {
        cache = null;
    }
    public static InputStream openRecordStream( String name )
    {
        byte data[] = readRecord( name );
        if( data == null )
            return null;
        else
            return new ByteArrayInputStream( data );
    }
    public static void refreshRecordList()
    {
        clearCache();
        recordNames = new Vector();
        // listRecordStores returns null when the suite owns no stores, which leaves the list
        // empty.
        String stores[] = RecordStore.listRecordStores();
        if( stores != null )
        {
            for( int i = 0; i < stores.length; i++ )
                recordNames.addElement( stores[i] );

        }
    }
    public static int getRecordSize( String name )
    {
        if( name.charAt( 0 ) == '/' )
            name = name.substring( 1 );
        if( !recordNames.contains( name ) )
            return 0;
        int size = 0;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore( name, false );
            // Reads the record just below the next id, which is the latest one added. With three
            // records added, the next id is 4 and record 3 is read. Any failure leaves size at 0.
            size = recordstore.getRecord( recordstore.getNextRecordID() - 1 ).length;
            recordstore.closeRecordStore();
        }
        catch( Exception exception )
        {
            try
            {
                // When the open itself failed, recordstore is still null and this throws, and that
                // exception is swallowed.
                recordstore.closeRecordStore();
            }
            catch( Exception exception1 )
            {
            }
        }
        return size;
    }
    public static byte[] readRecord( String name )
    {
        // Store names are lowercased, so "/Level1" looks up the store "level1".
        String storeName = name.toLowerCase();
        if( storeName.charAt( 0 ) == '/' )
            storeName = storeName.substring( 1 );
        if( !recordNames.contains( storeName ) )
            return null;
        byte data[] = null;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore( storeName, false );
            data = recordstore.getRecord( recordstore.getNextRecordID() - 1 );
            recordstore.closeRecordStore();
        }
        catch( Exception exception )
        {
            data = null;
            try
            {
                recordstore.closeRecordStore();
            }
            catch( Exception exception1 )
            {
            }
        }
        return data;
    }

}
