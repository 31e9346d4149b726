/**
 * Manages variable-sized blocks of ints inside one shared array and hands out small integer
 * handles instead of offsets, so blocks can move. blockStart and blockSize map each handle to its
 * current offset and length; -1 marks an unused handle, and handle 0 is reserved as an empty
 * block. init must run first. allocate takes a handle from findFreeHandle and appends the block at
 * usedSize; free records the vacated range and puts the handle back in a small cache. compact
 * slides live data down over the recorded ranges and rewrites the offsets, so callers must re-read
 * blockStart after any allocate or free.
 */
class HandleHeap {
    public static int usedSize;
    public static int[] data;
    public static int[] blockStart;
    public static int[] freeList;
    public static int[] blockSize;
    /**
     * Highest handle handed out so far; compact rewrites offsets only for handles 1 to maxHandle.
     */
    public static int maxHandle;
    /**
     * Freed ranges not yet reclaimed, kept as parallel offset and size arrays; free runs compact
     * once 100 are pending.
     */
    private static int[] freeOffsets;
    private static int[] freeSizes;
    private static int freeCount;

    public static void init( int total, int count ) {
        data = new int[total];
        blockStart = new int[count];
        blockSize = new int[count];
        for ( int k = 1; k < count; k++ ) {
            blockStart[k] = -1;
            blockSize[k] = -1;
        }
        blockStart[0] = 0;
        blockSize[0] = 0;
        usedSize = 0;

        // The free list starts with handles 1 to 10, those below count.
        freeList = new int[10];
        for ( int k = 0; k < freeList.length; k++ )
            freeList[k] = k + 1 < count ? (k + 1) : -1;
        maxHandle = -1;
        freeOffsets = new int[100];
        freeSizes = new int[100];
        freeCount = 0;
    }

    public static int allocate( int size ) {
        int index = findFreeHandle();
        if ( index == -1 ) return -1;
        // The >= keeps at least one int spare: with 100 ints, usedSize 90 and size 10, 100 >= 100
        // sends the call to compact first.
        if ( usedSize + size >= data.length )
        {
            compact();
            if ( usedSize + size >= data.length )
            {
                // The handle already taken stays -1 in blockStart, so a later refill of the cache
                // can find it again.
                return -1;
            }
        }
        blockStart[index] = usedSize;
        blockSize[index] = size;
        // The block is zero-filled because space above usedSize can still hold old contents after
        // compact.
        for ( int k = 0; k < size; k++ )
        {
            data[usedSize + k] = 0;
        }
        usedSize += size;
        return index;
    }

    // Sorts the freed blocks by offset, keeping the sizes aligned.
    private static void quickSortFree( int lo0, int hi0 )
    {
        int lo = lo0;
        int hi = hi0;
        int mid = freeOffsets[((lo0 + hi0) / 2)];

        while ( lo <= hi )
        {
            while ( freeOffsets[lo] < mid ) lo++;

            while ( freeOffsets[hi] > mid ) hi--;

            if ( lo <= hi )
            {
                int tmp = freeOffsets[lo];
                freeOffsets[lo] = freeOffsets[hi];
                freeOffsets[hi] = tmp;
                tmp = freeSizes[lo];
                freeSizes[lo] = freeSizes[hi];
                freeSizes[hi] = tmp;

                lo++;
                hi--;
            }
        }

        if ( lo0 < hi )
        {
            quickSortFree( lo0, hi );
        }
        if ( lo < hi0 )
            quickSortFree( lo, hi0 );
    }

    // Closes the gaps left by freed blocks and moves the start of later blocks down.
    public static void compact()
    {
        // With freeCount 0 the call reads index 0 but swaps nothing, so compact leaves everything
        // as it was.
        quickSortFree( 0, freeCount - 1 );
        int total = 0;

        // Example: usedSize 50, freed ranges at 10 and 30, both of size 5. Pass one copies 15..29
        // down to 10 and moves every start above 10 down by 5. Pass two copies 35..49 to 25 and
        // moves starts above 25 down by 5. usedSize ends at 40.
        for ( int k = 0; k < freeCount; k++ )
        {
            int start = freeOffsets[k];
            int size = freeSizes[k];
            int end = usedSize;
            if ( k + 1 < freeCount ) {
                end = freeOffsets[(k + 1)];
            }
            int start2 = start + size;

            // end - start2 counts the live ints between this gap and the next one, or up to
            // usedSize after the last gap.
            System.arraycopy( data, start2, data, start - total, end - start2 );

            int newStart = start - total;
            for ( int x = 1; x <= maxHandle; x++ )
            {
                // Freed handles hold -1, which is never above newStart, so they are left alone.
                if ( blockStart[x] > newStart )
                    blockStart[x] -= size;
            }
            total += size;
        }
        usedSize -= total;
        freeCount = 0;
    }

    public static boolean free( int index )
    {
        // Handle 0, negative indexes and handles already free are rejected with false.
        if ( (index > 0) && (blockStart[index] != -1) ) {
            int start = blockStart[index];
            int size = blockSize[index];

            blockStart[index] = -1;
            blockSize[index] = -1;
            freeOffsets[freeCount] = start;
            freeSizes[freeCount] = size;
            freeCount += 1;

            // Compacting at 100 pending ranges keeps the next free from writing past freeOffsets
            // and freeSizes.
            if ( freeCount == freeOffsets.length )
                compact();
            // maxHandle shrinks by one only when the top handle is freed; freeing a lower handle
            // leaves it unchanged.
            if ( index == maxHandle )
                maxHandle -= 1;

            // If all ten cache slots are full, the handle is not cached but stays -1 in
            // blockStart, so the refill scan finds it later.
            for ( int k = 0; k < freeList.length; k++ )
            {
                if ( freeList[k] == -1 )
                {
                    freeList[k] = index;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    public static int findFreeHandle()
    {
        int result = -1;

        for ( int k = 0; k < freeList.length; k++ )
        {
            if ( freeList[k] != -1 )
            {
                result = freeList[k];
                freeList[k] = -1;
                break;
            }
        }
        if ( result == -1 )
        {
            // Refill the free list with unused handles; the first one is returned.
            int cnt = -1;
            // The scan starts at 1, so handle 0 is never handed out. It stops after the returned
            // handle plus ten cached ones. If no handle is unused, result stays -1.
            for ( int k = 1; k < blockStart.length; k++ )
            {
                if ( blockStart[k] == -1 )
                {
                    if ( cnt == -1 )
                        result = k;
                    else
                        freeList[cnt] = k;
                    cnt++;
                    if ( cnt == freeList.length )
                        break;
                }
            }
        }
        // A returned -1 never raises maxHandle.
        if ( result > maxHandle )
        {
            maxHandle = result;
        }

        return result;
    }
}
