/*
 * Stores the resume setting under VIDEO_RESUME. Chooses, from the time watched and that setting,
 * whether playback starts over, resumes, or asks.
 */
package com.zenledor.android.feature.player;

import app.settings2.PreferenceStore;

public class ResumePreference {
    private final PreferenceStore store;

    public enum ResumeChoice { START_OVER, RESUME, ASK }

    public static ResumeChoice chooseResumeAction(Long watchAmount, int resumeSetting) {
        // Under a minute watched, or setting 2, always starts over; setting 1 resumes, anything else asks.
        return (watchAmount == null || watchAmount < 60_000 || resumeSetting == 2) ? ResumeChoice.START_OVER
                : resumeSetting == 1 ? ResumeChoice.RESUME : ResumeChoice.ASK;
    }

    public ResumePreference(PreferenceStore store) {
        this.store = store;
    }

    public int getResumeSetting() {
        int v = store.getInt("VIDEO_RESUME");
        // Any other stored value reads as 0, which gives ASK after a minute of watching.
        return v == 1 || v == 2 ? v : 0;
    }

    public void setResumeSetting(int setting) {
        store.putInt("VIDEO_RESUME", setting);
    }
}
