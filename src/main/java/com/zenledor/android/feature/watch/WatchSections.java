package com.zenledor.android.feature.watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.links.LinkItem;
import app.links.StreamSelector;

/**
 * Splits the links of a title into two sections: links of the current server
 * (primary) and links of the other servers (secondary).
 *
 * <p>Links without a file or with dubbed audio are dropped. Other links are dropped
 * when their kind does not match the mode, their server is excluded or the title
 * filter excludes them. The current link is always kept.
 */
public final class WatchSections {

  /**
   * Excludes titles before splitting into sections.
   */
  public interface TitleFilter {
    /**
     * Returns true when a link with this title should be left out.
     */
    boolean excludes(String title);
  }

  public static final TitleFilter noFilter = s -> false;

  /**
   * Builds the primary (current server) and secondary (other servers) sections.
   */
  public static WatchSections build(long currentLinkId, long currentServer,
                                    String mode, List<LinkItem> items,
                                    StreamSelector.RankLookup ranks, TitleFilter filter) {
    LinkItem.LinkKind wanted = parseMode(mode);
    List<LinkItem> primary = new ArrayList<>();
    List<LinkItem> secondary = new ArrayList<>();
    for (LinkItem item : items) {
      // Computed before any filter so the current link skips the kind, server and title checks
      // below. The dub and file check on the next line still applies to it.
      boolean isCurrent = item.id == currentLinkId;
      if (!item.isNotDubAudio() || !item.hasFileUrl()) continue;
      // An empty or unknown mode keeps all kinds.
      if (wanted != null && item.kind != wanted && !isCurrent) continue;
      // The excluded-server and title-filter checks run only for links other than the current one.
      if (!isCurrent && (ranks.isExcluded(item.serverId) || filter.excludes(item.title))) {
        continue;
      }
      (item.serverId == currentServer ? primary : secondary).add(item);
    }
    // Primary is ordered by resolution alone. Secondary is ordered by server rank first, then by
    // resolution.
    Collections.sort(primary, NEWEST_FIRST);
    Collections.sort(secondary, byRank(ranks));
    return new WatchSections(primary, secondary, currentLinkId);
  }

  /**
   * Ranked servers come first, higher rank first; ties are ordered by resolution.
   */
  private static Comparator<LinkItem> byRank(StreamSelector.RankLookup ranks) {
    return (a, b) -> {
      Long ra = ranks.rankOf(a.serverId);
      Long rb = ranks.rankOf(b.serverId);
      // Arguments are reversed, so rank 5 sorts before rank 2. Equal ranks, and two unranked
      // servers, fall through to resolution.
      if (ra != null && rb != null && !ra.equals(rb)) return Long.compare(rb, ra);
      if (ra != null && rb == null) return -1;
      if (ra == null && rb != null) return 1;
      return NEWEST_FIRST.compare(a, b);
    };
  }

  private static LinkItem.LinkKind parseMode(String mode) {
    // Null, empty or unknown names map to null, which keeps every kind. valueOf is case-sensitive
    // and exact.
    if (mode == null || mode.isEmpty()) return null;
    try {
      return LinkItem.LinkKind.valueOf(mode);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Orders links by resolution, highest first.
   */
  private static final Comparator<LinkItem> NEWEST_FIRST =
      (a, b) -> Integer.compare(StreamSelector.parseNumber(b.resolution),
          StreamSelector.parseNumber(a.resolution));

  /**
   * Label of a link: {@code resolution · quality · size}, skipping empty parts and a
   * size of "-".
   */
  public static String formatLabel(LinkItem item) {
    StringBuilder sb = new StringBuilder();
    String[] parts = {item.resolution, item.quality,
        "-".equals(item.size) ? "" : item.size};
    for (String part : parts) {
      if (part == null || part.trim().isEmpty()) continue;
      // The separator goes only between kept parts. Resolution "720p", a null quality and size
      // "1.2 GB" give "720p · 1.2 GB".
      if (sb.length() > 0) sb.append(" \u00b7 ");
      sb.append(part.trim());
    }
    return sb.toString();
  }

  public static final WatchSections EMPTY = new WatchSections(
      Collections.emptyList(), Collections.emptyList(), 0);

  public final List<LinkItem> primaryItems; // current server
  public final List<LinkItem> secondaryItems; // other servers
  public final long profileId;

  private WatchSections(List<LinkItem> primary, List<LinkItem> secondary, long id) {
    // Read-only views of lists that build creates and does not keep.
    primaryItems = Collections.unmodifiableList(primary);
    secondaryItems = Collections.unmodifiableList(secondary);
    profileId = id;
  }

  public int count() {
    return primaryItems.size() + secondaryItems.size();
  }

  public boolean hasSecondary() {
    return !secondaryItems.isEmpty();
  }
}
