/**
 * Runs one Scripts task by id on its own thread and keeps GameEngine.workerRunning true while it
 * runs; exceptions from the task are swallowed.
 */
class WorkerThread extends Thread
{
    private int taskId;
    private Scripts loader;

    public WorkerThread( int taskId, Scripts loader ) {
        this.taskId = taskId;
        this.loader = loader;
    }

    public void run() {
        GameEngine.workerRunning = true;
        try
        {
            loader.runTask( taskId );
        }
        catch ( Exception e ) { }
        GameEngine.workerRunning = false;
    }
}
