/*
 * Supplies a coroutine dispatcher, a main-thread executor and a serial executor, and runs tasks
 * serially.
 */
package app.concurrent;

import kotlinx.coroutines.CoroutineDispatcher;

import java.util.concurrent.Executor;

public interface TaskExecutors {
  CoroutineDispatcher getCoroutineDispatcher();
  Executor getMainExecutor();
  void executeSerially(Runnable runnable);
  SerialExecutor getSerialExecutor();
}
