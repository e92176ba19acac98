/*
 * Builds a new EventSyncRunner on every get call, pulling each of its four dependencies from its
 * own provider at that moment. The static create and newInstance methods build the factory and the
 * runner directly, and newInstance gives code outside the package a route to the runner's
 * package-private constructor.
 */
package app.sync;

import javax.inject.Provider;


import app.store.EventStore;

import app.guard.Synchronizer;

import java.util.concurrent.Executor;

public final class EventSyncRunnerFactory implements Provider {
  private final Provider executorProvider;

  private final Provider eventStoreProvider;

  private final Provider eventSourceProvider;

  private final Provider synchronizerProvider;

  /**
   * The providers are only stored here; none is called until get.
   */
  public EventSyncRunnerFactory(Provider executorProvider, Provider eventStoreProvider,
      Provider eventSourceProvider, Provider synchronizerProvider) {
    this.executorProvider = executorProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventSourceProvider = eventSourceProvider;
    this.synchronizerProvider = synchronizerProvider;
  }

  public static EventSyncRunnerFactory create(Provider executorProvider,
      Provider eventStoreProvider, Provider eventSourceProvider,
      Provider synchronizerProvider) {
    return new EventSyncRunnerFactory(executorProvider, eventStoreProvider, eventSourceProvider, synchronizerProvider);
  }

  public static EventSyncRunner newInstance(Executor executor, EventStore eventStore,
      EventSource eventSource, Synchronizer synchronizer) {
    // Arguments go to the runner's constructor in the same order: executor, store, source,
    // synchronizer.
    return new EventSyncRunner(executor, eventStore, eventSource, synchronizer);
  }

  @Override
  public EventSyncRunner get() {
    // Each provider result is cast to the expected type; a provider that yields another type
    // throws ClassCastException here.
    return newInstance((Executor)executorProvider.get(), (EventStore)eventStoreProvider.get(), (EventSource)eventSourceProvider.get(), (Synchronizer)synchronizerProvider.get());
  }
}
