/*
 * Dispatches stored events in two hops: execute hands scheduleSync to the executor, and
 * scheduleSync passes syncEvents to the synchronizer. syncEvents then sends each event from the
 * store to the event source, each with the value 1.
 */
package app.sync;

import app.events.Event;

import app.store.EventStore;

import app.guard.Synchronizer;

import java.util.concurrent.Executor;

public class EventSyncRunner {
  private final Executor executor;

  private final EventStore eventStore;

  private final EventSource eventSource;

  private final Synchronizer synchronizer;

  EventSyncRunner(Executor executor, EventStore eventStore, EventSource eventSource,
      Synchronizer synchronizer) {
    this.executor = executor;
    this.eventStore = eventStore;
    this.eventSource = eventSource;
    this.synchronizer = synchronizer;
  }

  private Object syncEvents() {
    // The store is read when the synchronizer runs the task, not when execute is called.
    for(Event event : eventStore.getEvents()) {
      eventSource.dispatch(event, 1);
    }
    return null;
  }

  private void scheduleSync() {
    synchronizer.schedule(EventSyncRunner.this::syncEvents);
  }

  public void execute() {
    executor.execute(EventSyncRunner.this::scheduleSync);
  }
}
