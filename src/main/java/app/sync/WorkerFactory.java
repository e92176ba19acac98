/*
 * Builds a new BrowseQuery on every get call from nine dependencies, each drawn from its own
 * provider at that moment. The static create method builds the factory, and newInstance builds a
 * BrowseQuery from values already in hand. Dependencies are resolved lazily, so no provider is
 * called until get.
 */
package app.sync;

import android.content.Context;


import javax.inject.Provider;

import app.backend.LoadError;

import app.store.EventStore;
import app.store.Uploader;

import app.guard.Synchronizer;

import app.util.Clock;

import java.util.concurrent.Executor;

public final class WorkerFactory implements Provider {
  private final Provider contextProvider;

  private final Provider configProvider;

  private final Provider eventStoreProvider;

  private final Provider eventSourceProvider;

  private final Provider executorProvider;

  private final Provider workSchedulerProvider;

  private final Provider primaryClockProvider;

  private final Provider secondaryClockProvider;

  private final Provider uploaderProvider;

  /**
   * Providers are stored without being called; nine must be passed in the order listed, because
   * each later supplies one constructor argument by position.
   */
  public WorkerFactory(Provider contextProvider, Provider configProvider,
      Provider eventStoreProvider, Provider eventSourceProvider, Provider executorProvider,
      Provider workSchedulerProvider, Provider primaryClockProvider,
      Provider secondaryClockProvider, Provider uploaderProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventSourceProvider = eventSourceProvider;
    this.executorProvider = executorProvider;
    this.workSchedulerProvider = workSchedulerProvider;
    this.primaryClockProvider = primaryClockProvider;
    this.secondaryClockProvider = secondaryClockProvider;
    this.uploaderProvider = uploaderProvider;
  }

  public static WorkerFactory create(Provider contextProvider,
      Provider configProvider, Provider eventStoreProvider, Provider eventSourceProvider,
      Provider executorProvider, Provider workSchedulerProvider,
      Provider primaryClockProvider, Provider secondaryClockProvider,
      Provider uploaderProvider) {
    return new WorkerFactory(contextProvider, configProvider, eventStoreProvider, eventSourceProvider, executorProvider, workSchedulerProvider, primaryClockProvider, secondaryClockProvider, uploaderProvider);
  }

  /**
   * Arguments pass to BrowseQuery in declaration order; primaryClock and secondaryClock share the
   * Clock type and differ only by position, so swapping them at a call site compiles without
   * complaint.
   */
  public static BrowseQuery newInstance(Context context, LoadError config,
      EventStore eventStore, EventSource eventSource, Executor executor, Synchronizer workScheduler,
      Clock primaryClock, Clock secondaryClock, Uploader uploader) {
    return new BrowseQuery(context, config, eventStore, eventSource, executor, workScheduler, primaryClock, secondaryClock, uploader);
  }

  @Override
  public BrowseQuery get() {
    // Every provider is called once per get, in parameter order, and each raw result is cast to
    // its parameter type; a provider yielding another type throws ClassCastException. The primary
    // clock comes from primaryClockProvider and the secondary from secondaryClockProvider.
    return newInstance((Context)contextProvider.get(), (LoadError)configProvider.get(), (EventStore)eventStoreProvider.get(), (EventSource)eventSourceProvider.get(), (Executor)executorProvider.get(), (Synchronizer)workSchedulerProvider.get(), (Clock)primaryClockProvider.get(), (Clock)secondaryClockProvider.get(), (Uploader)uploaderProvider.get());
  }
}
