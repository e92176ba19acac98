/*
 * startRequest followed by completeRequest or failRequest forms one load cycle, and only one
 * request can be in flight at a time.
 */
package comments;

/**
 * Page and generation gate for comment loads. Responses to requests started before the last
 * reset are ignored.
 */
public final class Paginator {
  private int epoch;
  private int page;
  private boolean inFlight;
  private boolean hasMore;
  private final int pageSize;

  public Paginator(int pageSize) {
    this.pageSize = pageSize;
  }

  public boolean isFirstPage() {
    return page == 0;
  }

  public boolean isInFlight() {
    return inFlight;
  }

  public PageRequest startRequest() {
    if (inFlight || hasMore) {
      return null;
    }
    inFlight = true;
    // Pages start at 1, so the first request after a reset asks for page 1.
    return new PageRequest(epoch, this.page + 1);
  }

  public boolean failRequest(PageRequest request) {
    if (!isCurrentRequest(request)) {
      return false;
    }
    // A failure leaves page unchanged, so the next startRequest asks for the same page again.
    inFlight = false;
    return true;
  }

  public boolean completeRequest(PageRequest request, int delivered) {
    if (!isCurrentRequest(request)) {
      return false;
    }
    inFlight = false;
    page = request.page;
    // A page shorter than pageSize stops further loading until reset; with pageSize 20, delivering
    // 7 makes startRequest return null from then on.
    hasMore = delivered < pageSize;
    return true;
  }

  public void reset() {
    epoch++;
    page = 0;
    inFlight = false;
    hasMore = false;
  }

  private boolean isCurrentRequest(PageRequest request) {
    return request.epoch == epoch;
  }

  public static final class PageRequest {
    public final int page;
    public final int epoch;

    PageRequest(int epoch, int page) {
      this.epoch = epoch;
      this.page = page;
    }
  }
}
