package com.zenledor.android.feature.speedtest;

// The pre-dialog gate decision, checked in order: subscription, remaining runs, anything
// left to test, and only then the confirmation.
public abstract class SpeedTestGate {

    // The outcome of a gate check, in precedence order.
    public enum GateResult {
        SUBSCRIPTION, // not subscribed
        NO_QUOTA,     // out of runs (0 left)
        ALL_TESTED,   // the request has nothing left to test
        CONFIRM       // proceed to confirmation
    }

    // Decides the gate for a status and a request.
    public static GateResult resolveGate(SpeedTestStatus2 status, SpeedTestRequest request) {
        // Order matters: a non-subscriber gets SUBSCRIPTION even with no runs left or an empty
        // request.
        if (!status.subscribed) return GateResult.SUBSCRIPTION;
        // A negative count is treated the same as zero.
        if (status.runsLeft <= 0) return GateResult.NO_QUOTA;
        if (request.isEmpty()) return GateResult.ALL_TESTED;
        return GateResult.CONFIRM;
    }
}
