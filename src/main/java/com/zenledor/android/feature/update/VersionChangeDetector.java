package com.zenledor.android.feature.update;

/** Version-change classification. */
public abstract class VersionChangeDetector {
    public enum VersionChangeType { FRESH_INSTALL, UPDATED, SAME }

    /**
     * Classifies a launch's version change; a current code that is not higher
     * than the last run's is SAME.
     */
    public static VersionChangeType classifyChange(int lastRunCode, int currentCode) {
        // 0 or negative means no earlier run was recorded.
        if (lastRunCode <= 0) {
            return VersionChangeType.FRESH_INSTALL;
        }
        // Only a higher code is an update. 42 after 43 is SAME, so a downgrade sets no what's-new.
        if (currentCode > lastRunCode) {
            return VersionChangeType.UPDATED;
        }
        return VersionChangeType.SAME;
    }
}
