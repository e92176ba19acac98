package com.zenledor.android.feature.speedtest;

import app.links.LinkItem;
import app.links.StreamItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Joins the saved measurement results with the in-flight test state for a set of stream items.
 */
public abstract class SpeedResults {

  /**
   * Resolves the displayed badge for one link, in precedence order: the in-flight server
   * (testing/renewing), the overridden link code, the stored per-link code, then the stored
   * server result.
   */
  static SpeedTestStatus resolveStatus(LinkItem link, SpeedTestSnapshot ctx) {
    // A zero activeServerId means no test is in flight, so a link whose serverId is 0 never shows
    // testing or renewing.
    if (ctx.activeServerId != 0 && ctx.activeServerId == link.serverId) {
      return ctx.renewing
          ? SpeedTestStatus.ofType(SpeedTestStatus.StatusType.RENEWING)
          : SpeedTestStatus.ofType(SpeedTestStatus.StatusType.TESTING);
    }
    // Overrides are keyed by link title, so links sharing a title share the override, and it wins
    // over any stored per-link code.
    String code = ctx.overrides.get(link.title);
    if (code != null) return SpeedTestStatus.broken(code);
    String ownCode = ctx.store.getLinkCode(link.title);
    if (ownCode != null) {
      // A stored empty code still marks the link broken, but with a null message rather than an
      // empty one.
      return SpeedTestStatus.broken(ownCode.isEmpty() ? null : ownCode);
    }
    // Reached only when neither an override nor a per-link code exists; no stored server result
    // means no badge.
    var server = ctx.store.getServerResult(link.serverId);
    if (server == null) return null;
    return switch (server.type) {
      case MEASURED -> SpeedTestStatus.measured(server.bps, ctx.tiers);
      case DOWN -> SpeedTestStatus.ofType(SpeedTestStatus.StatusType.DOWN);
      // Any stored status other than MEASURED or DOWN shows as broken with the server's message.
      default -> SpeedTestStatus.broken(server.reason);
    };
  }

  /**
   * How many servers in this list have a saved result vs the total unique servers.
   */
  public static ResultSummary summarize(
      List<StreamItem> items, SpeedResultStore store) {
    var servers = new HashSet<Long>();
    var withResult = new HashSet<Long>();
    for (StreamItem item : items) {
      long id = item.link.serverId;
      // add returns false for a server already seen, so each distinct server is looked up in the
      // store once.
      if (servers.add(id) && store.getServerResult(id) != null) {
        withResult.add(id);
      }
    }
    // matched never exceeds total; an empty list gives 0 of 0.
    return new ResultSummary(withResult.size(), servers.size());
  }

  /**
   * Resolves each item's status (when enabled) and optionally sorts the items by rank.
   */
  public static List<StreamItem> resolveAndSort(
      List<StreamItem> input, SpeedTestSnapshot ctx) {
    var resolved = new ArrayList<StreamItem>(input.size());
    for (StreamItem item : input) {
      // When disabled, every item gets a null status, replacing any status it carried before.
      var status = ctx.enabled ? resolveStatus(item.link, ctx) : null;
      resolved.add(item.withResult(status));
    }
    // The input list is not mutated; resolving and sorting work on a copy.
    if (ctx.sortByRank && ctx.enabled && resolved.size() > 1) {
      // A flagged leading item is kept out of the sort and stays first.
      StreamItem leading = resolved.get(0).hasSubs ? resolved.remove(0) : null;
      // Sorting only runs when resolving is enabled and there are at least two items.
      Collections.sort(resolved, SpeedResults::compareByRank);
      // Putting the flagged item back at index 0 keeps it first whatever its rank.
      if (leading != null) resolved.add(0, leading);
    }
    return resolved;
  }

  /** Full-list rank comparator; stable, so equal ranks keep their relative order. */
  private static int compareByRank(StreamItem a, StreamItem b) {
    return Integer.compare(rankOf(a), rankOf(b));
  }

  /** Sort rank; items without a status get rank 4. */
  private static int rankOf(StreamItem item) {
    var s = item.result;
    return s == null ? 4 : s.rank();
  }

  /** Servers with a saved result out of all distinct servers. */
  public static final class ResultSummary {
    public final int matched;
    public final int total;

    ResultSummary(int matched, int total) {
      this.matched = matched;
      this.total = total;
    }
  }
}
