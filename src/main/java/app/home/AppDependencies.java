/*
 * One bundle passed to every home section delegate, so all rows reuse the same listener, loader,
 * scroll cache and view pool.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

/**
 * What the home section delegates share: the click listener, the image loader, the saved scroll
 * positions of the rows and one view pool for all horizontal rows.
 */
public class AppDependencies {

    public final HomeListener listener;
    public final RequestManager imageLoader;
    /**
     * Package-private, so only home-package code reads or saves row scroll positions.
     */
    final ScrollStateCache scrollStates = new ScrollStateCache();
    /**
     * Sharing one pool lets a horizontal row reuse item views recycled by another row.
     */
    public final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public AppDependencies(HomeListener listener, RequestManager imageLoader) {
        this.listener = listener;
        this.imageLoader = imageLoader;
    }
}
