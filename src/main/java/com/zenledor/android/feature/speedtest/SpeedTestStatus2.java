package com.zenledor.android.feature.speedtest;

import com.zenledor.android.models.speedtest.StatusResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Speed-test status for the viewer: whether the feature is on, whether the viewer is subscribed,
 * the run and link counters, the host's {@link #brokenLinks}, the tier palette and the probe
 * config.
 */
public final class SpeedTestStatus2 {

  /** Used when the response is missing or the feature is disabled. */
  public static final SpeedTestStatus2 DISABLED =
      new SpeedTestStatus2(false, false, 0, 0, 0, Collections.emptyMap(), SpeedTierPalette.DEFAULT, SpeedTestConfig.DEFAULT);

  public final boolean enabled;
  public final boolean subscribed;
  public final int runsLeft;
  public final int runsTotal;
  public final int linksLeft;

  /** Broken links reported by the host. */
  public final Map<String, String> brokenLinks;

  /** The tier palette, or {@link SpeedTierPalette#DEFAULT}. */
  public final SpeedTierPalette tiers;

  /** The probe config; {@link SpeedTestConfig#DEFAULT} when the response has none. */
  public final SpeedTestConfig probe;

  public SpeedTestStatus2(boolean enabled, boolean subscribed, int runsLeft, int runsTotal,
                         int linksLeft, Map<String, String> brokenLinks, SpeedTierPalette tiers, SpeedTestConfig probe) {
    this.enabled = enabled;
    this.subscribed = subscribed;
    this.runsLeft = runsLeft;
    this.runsTotal = runsTotal;
    this.linksLeft = linksLeft;
    // unmodifiableMap wraps the given map without copying and throws on a null map; fromResponse
    // passes its own fresh copy.
    this.brokenLinks = Collections.unmodifiableMap(brokenLinks);
    this.tiers = tiers;
    this.probe = probe;
  }

  /** Builds from the parsed endpoint; null/disabled yields {@link #DISABLED}. */
  public static SpeedTestStatus2 fromResponse(StatusResponse res) {
    // A response with enabled false yields DISABLED whatever its other fields hold, so every
    // counter reads 0.
    if (res == null || !res.enabled) return DISABLED;
    StatusResponse.Probe rp = res.probe;
    // Probe fields are passed positionally as headerTimeout, maxMb, maxSeconds; a missing probe
    // block falls back to DEFAULT.
    var p = rp == null ? SpeedTestConfig.DEFAULT :
        SpeedTestConfig.create(rp.headerTimeout, rp.maxMb, rp.maxSeconds);
    StatusResponse.Tiers rt = res.tiers;
    // A missing tiers block gives the EMPTY palette.
    SpeedTierPalette tiers = rt == null ? SpeedTierPalette.DEFAULT : SpeedTierPalette.of(rt.mbps, rt.colors);
    // enabled is always true here, since disabled responses returned above.
    return new SpeedTestStatus2(true, res.subscribed, res.runsLeft, res.runsTotal, res.linksLeft,
        new HashMap<>(res.brokenOrEmpty()), tiers, p);
  }
}
