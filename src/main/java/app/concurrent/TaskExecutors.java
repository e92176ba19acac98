package app.concurrent;

import A7.G_2;

import java.util.concurrent.Executor;

public interface TaskExecutors {
  G_2 getCoroutineDispatcher();
  Executor getMainExecutor();
  /**
   * The implementation shown delegates this to getSerialExecutor().
   */
  void executeSerially(Runnable runnable);
  SerialExecutor getSerialExecutor();
}
