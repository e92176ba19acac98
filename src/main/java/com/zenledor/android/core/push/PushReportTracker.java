/*
 * Stores the ids of shown and opened push notifications under two preference keys, each as a
 * comma-joined list capped at 200 entries with the oldest dropped first. recordShown and
 * recordOpened append under this object's lock and then notify the listener, but only when a
 * non-empty id was stored. sendReports snapshots both lists under the lock and calls the sender
 * outside it. On success it removes only that snapshot from what is stored at that moment, so ids
 * appended while the send was running survive for the next round.
 */
package com.zenledor.android.core.push;

import app.settings2.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

// Keeps the ids of shown and opened push notifications as comma-separated lists in the
// preference store until a sender reports them successfully.
public final class PushReportTracker {
  public interface ChangeListener {
    void onReportsChanged();
  }

  public interface ReportSender {
    boolean send(List<String> shownReports, List<String> openedReports);
  }

  /**
   * Cap per key, enforced in appendReport: with 200 ids stored, adding one more removes the oldest
   * and leaves 200.
   */
  private static final int MAX_REPORTS = 200;

  private final PreferenceStore store;
  private final ChangeListener listener;

  public PushReportTracker(PreferenceStore store, ChangeListener listener) {
    this.store = store;
    this.listener = listener;
  }

  private static final ChangeListener EMPTY_LISTENER = new ChangeListener() {
    @Override public void onReportsChanged() {
      // No-op.
    }
  };

  public void recordOpened(String report) {
    // The listener runs after recordIfPresent has returned, so it runs outside the lock.
    if (recordIfPresent("push_report_opened", report)) listener.onReportsChanged();
  }

  public void recordShown(String report) {
    if (recordIfPresent("push_report_shown", report)) listener.onReportsChanged();
  }

  public synchronized boolean hasReports() {
    return !readList("push_report_shown").isEmpty()
        || !readList("push_report_opened").isEmpty();
  }

  /**
   * Returns true when there is nothing to send or the sender reports success; on false both stored
   * lists are left untouched for a later retry.
   */
  public boolean sendReports(ReportSender sender) {
    List<String> shown;
    List<String> opened;
    synchronized (this) {
      shown = readList("push_report_shown");
      opened = readList("push_report_opened");
    }
    if (shown.isEmpty() && opened.isEmpty()) return true;

    // The sender gets copies, so anything it does to them cannot change the snapshots that
    // removeSent compares against.
    boolean sent = sender.send(new ArrayList<>(shown), new ArrayList<>(opened));
    if (!sent) return false;

    synchronized (this) {
      removeSent("push_report_shown", shown);
      removeSent("push_report_opened", opened);
    }
    return true;
  }

  private synchronized boolean recordIfPresent(String key, String report) {
    if (report == null || report.isEmpty()) return false;
    appendReport(key, report);
    return true;
  }

  private void appendReport(String key, String report) {
    List<String> list = readList(key);
    list.add(report);
    while (list.size() > MAX_REPORTS) list.remove(0);
    saveList(key, list);
  }

  private List<String> readList(String key) {
    String raw = store.getString(key);
    List<String> list = new ArrayList<>();
    if (raw == null || raw.isEmpty()) return list;
    String[] parts = raw.split(",");
    // Skips empty pieces, so "a,,b" reads as [a, b].
    for (String part : parts) if (!part.isEmpty()) list.add(part);
    return list;
  }

  private void saveList(String key, List<String> list) {
    // An empty list removes the key instead of storing "", and readList returns an empty list
    // either way.
    if (list.isEmpty()) {
      store.remove(key);
      return;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) builder.append(',');
      builder.append(list.get(i));
    }
    store.putString(key, builder.toString());
  }

  // Drops the sent reports, keeping any that were added while sending.
  private void removeSent(String key, List<String> sent) {
    List<String> current = readList(key);
    int size = sent.size();
    // Fast path when the stored list still starts with the snapshot: sent [a, b] and current [a,
    // b, c] leaves [c]. If the cap trimmed the front meanwhile, removeAll drops every occurrence
    // of each sent id instead.
    if (size <= current.size() && current.subList(0, size).equals(sent)) {
      current = new ArrayList<>(current.subList(size, current.size()));
    } else {
      current.removeAll(sent);
    }
    saveList(key, current);
  }
}
