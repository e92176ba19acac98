/*
 * Sends a task to the serial queue of the given TaskExecutors.
 */
package app.concurrent;

public abstract class ExecutorHelper {

  public static void execute(TaskExecutors executors, Runnable runnable){
    executors.getSerialExecutor().execute(runnable);
  }

}
