/**
 * Stand-in for the state of the game's scripts (the interpreter is not part of these sources): it
 * keeps what the engine sets and asks for, with no task logic. Flag bit 1 marks state still to be
 * written out: runTask sets it, flush clears it.
 */
public class Scripts {
    public static int flag = 0;
    public static int mode = 0;
    public static boolean active = true;
    public static boolean wasActive = true;
    public static boolean suspended = false;
    private int flags = 0;
    private int task = -1;

    public static void setFlag( int value ) {
        flag = value;
    }

    public static void setMode( int value ) {
        mode = value;
    }

    public static void suspendAll() {
        suspended = true;
    }

    public static void resumeAll() {
        suspended = false;
    }

    public int getFlags() {
        return flags;
    }

    public void runTask( int taskId ) {
        task = taskId;
        flags |= 1;
    }

    /**
     * Ends the task in progress.
     */
    public void stop() {
        task = -1;
    }

    public void flush() {
        flags &= ~1;
    }

    /**
     * Frees the scripts' heap.
     */
    public void release() {
        HandleHeap.data = null;
    }
}
