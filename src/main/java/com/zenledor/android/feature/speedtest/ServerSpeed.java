/*
 * Holds one server id with its reported speed in MB/s.
 */
package com.zenledor.android.feature.speedtest;

public final class ServerSpeed {
    public final long id;
    public final double mbps;

    public ServerSpeed(long id, double mbps) {
        this.id = id;
        this.mbps = mbps;
    }
}
