/*
 * Supplies the app's executors from one given Executor. Tasks go through a single serial queue
 * built on that Executor, and the coroutine dispatcher is made from the same queue, so coroutines
 * and executeSerially share one ordering. The main executor posts to a Handler on the main looper.
 */
package app.concurrent;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** 默认任务执行器 */
public class DefaultTaskExecutors implements TaskExecutors {

  private final SerialExecutor serialExecutor;

  /**
   * Bound to the main looper, so posting works no matter which thread built this object.
   */
  final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final CoroutineDispatcher dispatcher;

  public DefaultTaskExecutors(Executor executor) {
    this.serialExecutor = new SerialTaskExecutor(executor);
    this.dispatcher = ExecutorsKt.from(serialExecutor);
  }

  @Override
  public CoroutineDispatcher getCoroutineDispatcher() {
    return this.dispatcher;
  }

  @Override
  public SerialExecutor getSerialExecutor() {
    return this.serialExecutor;
  }

  @Override
  public void executeSerially(Runnable runnable) {
    ExecutorHelper.execute(this, runnable);
  }

  @Override
  public Executor getMainExecutor() {
    return mainThreadExecutor;
  }

  /**
   * Initialized with the other instance fields before the constructor body runs, even though it is
   * declared below it.
   */
  private final Executor mainThreadExecutor =
          new Executor() {
            @Override
            public void execute(Runnable command) {
              mainHandler.post(command);
            }
          };

  /** WorkManager's serial executor: runs the tasks one at a time, in submission order. */
  private static final class SerialTaskExecutor extends androidx.work.impl.utils.SerialExecutor
          implements SerialExecutor {
    SerialTaskExecutor(Executor executor) {
      super(executor);
    }

    @Override
    public boolean isSequential() {
      return true;
    }
  }

}
