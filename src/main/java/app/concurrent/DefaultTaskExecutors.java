package app.concurrent;

import A7.G_2;
import A7.k0_2;

import K1.F_2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** 默认任务执行器 */
public class DefaultTaskExecutors implements TaskExecutors {

  private final F_2 serialExecutor;

  final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final G_2 dispatcher;

  public DefaultTaskExecutors(Executor executor) {
    this.serialExecutor = new F_2(executor);
    // The dispatcher is built from the serial executor, not from the raw executor passed in.
    this.dispatcher = k0_2.b(serialExecutor);
  }

  @Override
  public G_2 getCoroutineDispatcher() {
    return this.dispatcher;
  }

  @Override
  public F_2 getSerialExecutor() {
    return this.serialExecutor;
  }

  @Override
  public void executeSerially(Runnable runnable) {
    ExecutorHelper.execute2(this, runnable);
  }

  @Override
  public Executor getMainExecutor() {
    return mainThreadExecutor;
  }

  /**
   * Handler.post always enqueues, so commands never run inline, even when execute is called on the
   * main thread.
   */
  private final Executor mainThreadExecutor =
          new Executor() {
            @Override
            public void execute(Runnable command) {
              mainHandler.post(command);
            }
          };

}
