/*
 * Checks that a WorkerThread runs its task on the Scripts it was given, that
 * GameEngine.workerRunning is true while the task runs, and that it is false again afterwards,
 * even when the task throws.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorkerThreadTest {
    static boolean seen;

    @Test
    public void theTaskRunsWithWorkerRunningSetEvenWhenItThrows() throws Exception {
        Scripts scripts = new Scripts();
        WorkerThread worker = new WorkerThread(4, scripts);
        worker.start();
        worker.join();
        // Bit 1 is set only by Scripts.runTask, so the thread did call it.
        assertEquals(1, scripts.getFlags() & 1);
        assertFalse(GameEngine.workerRunning);
        worker = new WorkerThread(5, new Scripts() {
            public void runTask(int taskId) {
                seen = GameEngine.workerRunning;
                throw new IllegalStateException();
            }
        });
        worker.start();
        worker.join();
        // The flag was true inside the task, even though the task then threw.
        assertTrue(seen);
        assertFalse(GameEngine.workerRunning);
    }
}
