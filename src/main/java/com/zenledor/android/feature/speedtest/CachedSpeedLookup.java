package com.zenledor.android.feature.speedtest;

import app.links.StreamSelector;

/**
 * Speed lookup with a preferred-selection fallback: the delegate's answer
 * wins, then the selection source, then unknown ({@code null}).
 */
public final class CachedSpeedLookup implements StreamSelector.RankLookup {
    private final StreamSelector.RankLookup delegate;
    private final ServerSelectionSource source;

    public CachedSpeedLookup(StreamSelector.RankLookup delegate, ServerSelectionSource source) {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public Long rankOf(long serverId) {
        // A local result always wins over the selection's speed.
        Long local = delegate.rankOf(serverId);
        if (local != null) {
            return local;
        }

        // the selection's speed, converted from MB/s to bytes per second
        ServerSpeed server = source.get().getServer(serverId);
        // For example, 2.5 gives 2621440 bytes/s. The fraction is truncated.
        return server != null ? (long) (server.mbps * 1024 * 1024) : null;
    }

    @Override
    public boolean isExcluded(long serverId) {
        // Only the delegate can exclude; the selection never does.
        return delegate.isExcluded(serverId);
    }

    public interface ServerSelectionSource {
        ServerSelection get();
    }
}
