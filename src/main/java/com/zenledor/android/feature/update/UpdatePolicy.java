package com.zenledor.android.feature.update;

import com.zenledor.android.network.model.update.UpdateInfo;

/** Update rules. */
public abstract class UpdatePolicy {
    /** What an update check result asks the UI to do. */
    public enum PromptType { NONE, OPTIONAL_PROMPT, OPTIONAL_BADGE, FORCED }

    /**
     * Decides the UI behaviour of an update check result.
     *
     * @param installedCode Installed version code
     * @param info Update info response, may be null
     * @param now Now timestamp
     * @param lastPromptCode Last shown prompt update version code
     * @param lastPromptAt Last prompt timestamp
     */
    public static PromptType classify(int installedCode, UpdateInfo info, long now,
            int lastPromptCode, long lastPromptAt) {
        if (info == null) {
            return PromptType.NONE;
        }
        // Forced wins over optional. For example, minCode 40 with installed 39 is FORCED even when
        // latest is newer too.
        if (info.minCode > installedCode) {
            return PromptType.FORCED;
        }
        if (info.latest != null && info.latest.code > installedCode) {
            // Same update already prompted within 24h -> badge only; a NEWER
            // version (higher code) always gets a fresh prompt.
            boolean recentSame = lastPromptCode == info.latest.code
                    && now - lastPromptAt >= 0
                    && now - lastPromptAt < 86400000L;
            return recentSame ? PromptType.OPTIONAL_BADGE : PromptType.OPTIONAL_PROMPT;
        }
        return PromptType.NONE;
    }

    /** @return {@code true} when a new background check should run now */
    public static boolean isCheckDue(long lastCheckTime, long now) {
        // 21600000 ms is 6 hours. A lastCheckTime of 0 (never checked) or one later than now
        // (clock set back) makes a check due at once.
        return lastCheckTime == 0 || now < lastCheckTime
                || now - lastCheckTime >= 21600000L;
    }
}
