/*
 * An Executor that also tells whether it runs tasks sequentially.
 */
package app.concurrent;

import java.util.concurrent.Executor;

/** 有序线程池 */
public interface SerialExecutor extends Executor {
  boolean isSequential();
}
