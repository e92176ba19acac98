/*
 * Immutable snapshot of the device checks: one hash string and thirteen booleans.
 * RootDetector.createConfig fills it through ConfigBuilder, and IntegrityEvaluator.evaluate reads
 * the package-private fields directly from the same package. The builder is mutable and
 * unsynchronized. build copies the builder's current values, so later setter calls do not change a
 * config that was already built. Any setter that is never called leaves Java's default, false or
 * null.
 */
package app.integrity;

/**
 * Istantanea dei segnali di integrità del dispositivo, raccolti da RootDetector
 * e valutati da IntegrityEvaluator.
 */
public final class IntegrityConfig {
    /**
     * Raw digest of the signing certificate, or null when it could not be read. evaluate
     * normalizes it before comparing, so case, spaces and colons here make no difference.
     */
    final String signatureHash;
    final boolean debuggable;
    final boolean fridaPort;
    final boolean mapsHooks;
    final boolean xposed;
    final boolean suFiles;
    final boolean rootApps;
    final boolean testKeys;
    final boolean debuggableProp;
    final boolean qemuProp;
    final boolean goldfish;
    final boolean sdkEmulator;
    /**
     * Only mapped to FLAG_DEBUG_ALLOWED. evaluate decides suspicion from its own debugAllowed
     * argument, not from this field.
     */
    final boolean debugAllowed;
    /**
     * True when any probe threw. evaluate uses it to excuse a missing hash and also sets
     * FLAG_PROBE_ERROR from it.
     */
    final boolean probeFailed;

    /**
     * Private, so instances come only from ConfigBuilder.build.
     */
    private IntegrityConfig(ConfigBuilder builder) {
        signatureHash = builder.signatureHash;
        debuggable = builder.debuggable;
        fridaPort = builder.fridaPort;
        mapsHooks = builder.mapsHooks;
        xposed = builder.xposed;
        suFiles = builder.suFiles;
        rootApps = builder.rootApps;
        testKeys = builder.testKeys;
        debuggableProp = builder.debuggableProp;
        qemuProp = builder.qemuProp;
        goldfish = builder.goldfish;
        sdkEmulator = builder.sdkEmulator;
        debugAllowed = builder.debugAllowed;
        probeFailed = builder.probeFailed;
    }

    /**
     * Each setter returns the builder so calls chain, as in createConfig. Calling a setter again
     * overwrites the earlier value for that field.
     */
    public static final class ConfigBuilder {
        private String signatureHash;
        private boolean debuggable;
        private boolean fridaPort;
        private boolean mapsHooks;
        private boolean xposed;
        private boolean suFiles;
        private boolean rootApps;
        private boolean testKeys;
        private boolean debuggableProp;
        private boolean qemuProp;
        private boolean goldfish;
        private boolean sdkEmulator;
        private boolean debugAllowed;
        private boolean probeFailed;

        public ConfigBuilder() {
        }

        public ConfigBuilder setSignatureHash(String signatureHash) {
            this.signatureHash = signatureHash;
            return this;
        }

        public ConfigBuilder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public ConfigBuilder setFridaPort(boolean fridaPort) {
            this.fridaPort = fridaPort;
            return this;
        }

        public ConfigBuilder setMapsHooks(boolean mapsHooks) {
            this.mapsHooks = mapsHooks;
            return this;
        }

        public ConfigBuilder setXposed(boolean xposed) {
            this.xposed = xposed;
            return this;
        }

        public ConfigBuilder setSuFiles(boolean suFiles) {
            this.suFiles = suFiles;
            return this;
        }

        public ConfigBuilder setRootApps(boolean rootApps) {
            this.rootApps = rootApps;
            return this;
        }

        public ConfigBuilder setTestKeys(boolean testKeys) {
            this.testKeys = testKeys;
            return this;
        }

        public ConfigBuilder setDebuggableProp(boolean debuggableProp) {
            this.debuggableProp = debuggableProp;
            return this;
        }

        public ConfigBuilder setQemuProp(boolean qemuProp) {
            this.qemuProp = qemuProp;
            return this;
        }

        public ConfigBuilder setGoldfish(boolean goldfish) {
            this.goldfish = goldfish;
            return this;
        }

        public ConfigBuilder setSdkEmulator(boolean sdkEmulator) {
            this.sdkEmulator = sdkEmulator;
            return this;
        }

        public ConfigBuilder setDebugAllowed(boolean debugAllowed) {
            this.debugAllowed = debugAllowed;
            return this;
        }

        public ConfigBuilder setProbeFailed(boolean probeFailed) {
            this.probeFailed = probeFailed;
            return this;
        }

        /**
         * Each call makes a new independent config, so one builder can produce several snapshots.
         */
        public IntegrityConfig build() {
            return new IntegrityConfig(this);
        }
    }
}
