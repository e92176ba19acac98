/*
 * Tracks paged loading: items loaded, pages done, whether more exist and whether a load is
 * running. reset bumps generation, so a result from a load started before the reset can be dropped
 * by checking isCurrentGeneration.
 */
package app.tvgrid;

public final class PagingState {
    private int loadedCount;
    private int pageCount;
    private boolean hasMore = true;
    private boolean loading;
    private int generation;

    public boolean isCurrentGeneration(int generation) {
        return generation == this.generation;
    }

    /**
     * Call this before requesting getNextPage; false means a load is already running or the end
     * was reached.
     */
    public boolean tryStartLoad() {
        if (loading || !hasMore) {
            return false;
        }
        loading = true;
        return true;
    }

    public int getGeneration() {
        return generation;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public int getNextPage() {
        return pageCount + 1;
    }

    public void finishLoad() {
        loading = false;
    }

    public void onPageLoaded(int appended, boolean advancePage) {
        loading = false;
        loadedCount += Math.max(0, appended);
        pageCount++;
        // More pages remain only if this page added items and advancePage is true; for example,
        // after reset one loaded page makes getNextPage return 2.
        hasMore = advancePage && appended > 0;
    }

    public void reset() {
        loadedCount = 0;
        pageCount = 0;
        hasMore = true;
        loading = false;
        generation++;
    }
}
