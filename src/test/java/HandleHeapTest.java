/*
 * Tests the handle heap, where handles index blockStart and blockSize into the shared data array.
 * Freeing a block leaves a gap that a later allocation compacts away, and handles are handed out
 * from 1 up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HandleHeapTest {
    static void fill(int handle, int value) {
        for (int i = 0; i < HandleHeap.blockSize[handle]; i++)
            HandleHeap.data[HandleHeap.blockStart[handle] + i] = value;
    }

    static void assertHolds(int handle, int size, int value) {
        assertEquals(size, HandleHeap.blockSize[handle]);
        for (int i = 0; i < size; i++)
            assertEquals(value, HandleHeap.data[HandleHeap.blockStart[handle] + i]);
    }

    @Test
    public void blocksKeepTheirDataThroughCompaction() {
        HandleHeap.init(100, 20);
        int a = HandleHeap.allocate(30);
        int b = HandleHeap.allocate(20);
        int c = HandleHeap.allocate(30);
        // Each block is filled with its own value, so that its data can be traced through the
        // move.
        fill(a, 1);
        fill(b, 2);
        fill(c, 3);
        assertTrue(HandleHeap.free(a));
        // Freeing the same handle twice, or freeing handle 0, is refused.
        assertFalse(HandleHeap.free(a));
        assertFalse(HandleHeap.free(0));
        // 80 used: 30 more fit only once the freed block is compacted away
        int d = HandleHeap.allocate(30);
        assertTrue(d > 0);
        assertHolds(b, 20, 2);
        assertHolds(c, 30, 3);
        // The moved blocks keep their values, b now starts at 0, and the new block reads as zeros.
        assertHolds(d, 30, 0);
        assertEquals(0, HandleHeap.blockStart[b]);
        // the block must end below the heap's end
        assertEquals(-1, HandleHeap.allocate(20));
        assertTrue(HandleHeap.allocate(19) > 0);
    }

    @Test
    public void handlesRunOutAndComeBack() {
        HandleHeap.init(1000, 13);
        int[] handles = new int[12];
        for (int i = 0; i < 12; i++)
            handles[i] = HandleHeap.allocate(1);
        // 13 handle slots give 12 handles, since slot 0 is not handed out; a freed handle is the
        // next one given.
        assertEquals(-1, HandleHeap.allocate(1));
        HandleHeap.free(handles[4]);
        assertEquals(handles[4], HandleHeap.allocate(1));
        // fewer handles than the free list holds
        HandleHeap.init(1000, 5);
        for (int i = 1; i < 5; i++)
            assertEquals(i, HandleHeap.allocate(1));
        assertEquals(-1, HandleHeap.allocate(1));
    }
}
