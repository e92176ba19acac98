package com.zenledor.android.core.network.domains;

import retrofit2.Response;

import app.settings2.PreferenceStore;
import app.util.Clock;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.apis.DomainApi;
import com.zenledor.android.network.model.security.DomainReportBody;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * Queues domain failure reports and sends them to the server, at most once per 10 minutes.
 */
public class DomainReporter {

   public interface ApiProvider {
      DomainApi getApi();
   }

   private static final String KEY_QUEUE = "domain_reports_queue";
   private static final String KEY_LAST = "domain_reports_last_sent";
   /**
    * 10 × 60 × 1000 = 600,000 ms.
    */
   private static final long THROTTLE_MS = 10L * 60 * 1000;

   private final PreferenceStore store;
   private final Gson gson = new Gson();
   private final ApiProvider apiProvider;
   private final Clock clock;

   public DomainReporter(PreferenceStore store, ApiProvider apiProvider, Clock clock) {
      this.store = store;
      this.apiProvider = apiProvider;
      this.clock = clock;
   }

   @SuppressWarnings("unchecked")
   private List<DomainReportBody.Item> loadQueue() {
      try {
         String json = store.getString(KEY_QUEUE);
         List<DomainReportBody.Item> list = gson.fromJson(json, new TypeToken<List<DomainReportBody.Item>>() {}.getType());
         return list == null ? new ArrayList<DomainReportBody.Item>() : new ArrayList<>(list);
      } catch (RuntimeException e) {
         return new ArrayList<>();
      }
   }

   private void saveQueue(List<DomainReportBody.Item> items) {
      store.putString(KEY_QUEUE, gson.toJson(items));
   }

    public void enqueue(String host, String kind, Integer httpCode, String network) {
        synchronized (this) {
            List<DomainReportBody.Item> queue = loadQueue();
            DomainReportBody.Item item = new DomainReportBody.Item();
            item.host = host;
            item.kind = kind;
            item.httpCode = httpCode;
            item.network = network;
            // Stored in seconds, e.g. 5,250 ms becomes 5.
            item.occurredAt = clock.now() / 1000;
            queue.add(item);
            // Caps the queue at 50 by dropping the oldest entries first.
            while (queue.size() > 50) {
                queue.remove(0);
            }
            saveQueue(queue);
        }
    }

    /**
     * Sends queued reports if the 10-minute throttle has elapsed, and drops what was sent on
     * success.
     *
     * @return {@code true} when the reports were sent and accepted; {@code false} when the queue
     *         was empty, the throttle window is still open, no API is available, or the send
     *         failed.
     */
    public boolean flush(long currentTimeMillis) {
        List<DomainReportBody.Item> toSend;

        synchronized (this) {
            List<DomainReportBody.Item> queue = loadQueue();
            long lastSent = store.getLong(KEY_LAST);
            // Nothing to send, or sent less than 10 minutes ago.
            if (queue.isEmpty() || (lastSent > 0 && currentTimeMillis - lastSent < THROTTLE_MS)) {
                return false;
            }
            // Stamped before the network call. A missing API or a failed send therefore still
            // starts a new 10-minute window.
            store.putLong(KEY_LAST, currentTimeMillis);

            // toSend is this call's own loaded list, so later enqueues don't change it.
            toSend = queue;
        }

        DomainApi api = apiProvider.getApi();
        if (api == null) {
            return false;
        }

        DomainReportBody body = new DomainReportBody();
        body.reports.addAll(toSend);
        try {
            Response response = api.report(body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // A response that flags an error counts as a failure and leaves the queue untouched.
            if (((ReasonedResponse) response.body()).isError()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Reports may have been enqueued during the send; remove only what was sent.
        synchronized (this) {
            List<DomainReportBody.Item> queue = loadQueue();
            for (DomainReportBody.Item sent : toSend) {
                // List.remove matches with equals against freshly parsed items. Whether a sent
                // item is found depends on how DomainReportBody.Item defines equality.
                queue.remove(sent);
            }
            saveQueue(queue);
        }
        return true;
    }
}
