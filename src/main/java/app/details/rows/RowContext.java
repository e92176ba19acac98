/*
 * Collects the dependencies shared by every row: the image loader, the host callbacks, a
 * RecycledViewPool and four formatters. All four formatters share one string resolver bound to the
 * application context's getString, so they reference the application context rather than the
 * context passed in. Rows read these fields as host.
 */
package app.details.rows;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.BadgeFactory;
import app.details2.DetailsFormatter;
import app.details2.ResumeTextFormatter;
import app.home.TimeFormatter;

import com.bumptech.glide.RequestManager;

public final class RowContext {
    final RequestManager imageLoader;
    final DetailsCallbacks callbacks;
    final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    final ResumeTextFormatter metadataStore;
    final DetailsFormatter availabilityStore;
    final BadgeFactory castStore;
    final TimeFormatter featureStore;

    public RowContext(Context context, RequestManager imageLoader, DetailsCallbacks callbacks) {
        this.imageLoader = imageLoader;
        this.callbacks = callbacks;
        TimeFormatter.StringResolver stringResolver = context.getApplicationContext()::getString;
        metadataStore = new ResumeTextFormatter(stringResolver);
        availabilityStore = new DetailsFormatter(stringResolver);
        castStore = new BadgeFactory(stringResolver);
        featureStore = new TimeFormatter(stringResolver);
    }
}
