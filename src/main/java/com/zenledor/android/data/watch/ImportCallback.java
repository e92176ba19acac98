/*
 * Handles the server's reply to a local watch-history import. On an ok status it stores the
 * per-user "watch_imported_" flag in the repository's prefs, and in every case it then forces a
 * refresh.
 */
package com.zenledor.android.data.watch;

import app.network.ApiCallback;

import com.zenledor.android.network.model.watch.WatchStatusResponse;

class ImportCallback extends ApiCallback {
    ImportCallback(WatchRepository repository, String userId) {
        this.repository = repository;
        this.userId = userId;
    }

    final WatchRepository repository;
    final String userId;

    @Override
    public void onSuccess(Object body) {
        onStatus((WatchStatusResponse) body);
    }

    public void onStatus(com.zenledor.android.network.model.watch.WatchStatusResponse body) {
        if (body.ok()) repository.prefs.putBoolean("watch_imported_" + userId, true);
        repository.refresh(true);
    }
}
