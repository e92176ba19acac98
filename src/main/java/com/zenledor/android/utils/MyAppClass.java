/*
 * Application subclass that sets up shared services at process start and supplies WorkManager's
 * configuration. onCreate runs in a fixed order: Hawk storage, then the AppContainer that later
 * steps read from, analytics, update tracking, the gate controller, Glide's network loader, domain
 * prefetch, theme, notification channels and the inbox poll. Errors tagged update_required reach
 * the UpdateChecker through a post to the UI thread.
 */
package com.zenledor.android.utils;

import app.network.LoadError;
import app.network.GateController;
import app.theme.ThemePreferences;
import app.theme.ThemeUtils;
import app.ui2.RtlLocale;
import app.update.UpdateLifecycleObserver;
import app.util.UiThread;

import push.PushInboxScheduler;

import okhttp3.Request;
import okhttp3.Call;

import com.bumptech.glide.load.model.GlideUrl;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.zenledor.android.core.push.NotificationChannels;
import com.zenledor.android.feature.update.ApkDownloader;
import com.zenledor.android.feature.update.ForegroundTracker;
import com.zenledor.android.feature.update.UpdateActivityTracker;
import com.zenledor.android.feature.update.UpdateChecker;

import container.AppContainer;

import java.io.InputStream;

public class MyAppClass extends Application implements androidx.work.Configuration.Provider {

    /**
     * WorkManager's default set-up, used when the manifest's androidx.startup initializer has not
     * run (Robolectric starts no content providers), so WorkManager.getInstance initialises on
     * demand.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // A default builder, with no custom worker factory or executor.
        return new androidx.work.Configuration.Builder().build();
    }

    private void setupUpdates() {
        AppContainer dependencyContainer = AppContainer.getInstance();
        // These three steps run on every launch, before any activity tracker is registered.
        dependencyContainer.getForcedUpdateState().clearIfSatisfied();
        dependencyContainer.getUpdateChecker().trackVersionChange();
        dependencyContainer.getUpdateChecker().checkGiftOnLaunch();

        // ForegroundTracker receives activity lifecycle callbacks for the whole app, together with
        // the forced-update state.
        registerActivityLifecycleCallbacks(new ForegroundTracker(dependencyContainer.getForcedUpdateState()));

        UpdateActivityTracker activityTracker = new UpdateActivityTracker(this);
        registerActivityLifecycleCallbacks(activityTracker);
        // The same tracker instance is a lifecycle listener and the checker's view, and it is also
        // handed to the process-level observer below.
        dependencyContainer.getUpdateChecker().setView(activityTracker);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new UpdateLifecycleObserver(dependencyContainer.getUpdateChecker(), activityTracker));

        dependencyContainer.getErrorDispatcher().register("update_required",
                error -> postRequiredUpdate(dependencyContainer, error));

        // Old APK deletion runs on its own thread so the file work stays off the main thread
        // during onCreate.
        new Thread(this::cleanupOldUpdates, "update-cleanup").start();
    }

    private static void applyRequiredVersion(AppContainer dependencyContainer, LoadError error) {
        UpdateChecker updateChecker = dependencyContainer.getUpdateChecker();
        Long requiredVersionCode = error.requiredVersion;
        // A missing required version becomes 0; otherwise the Long is narrowed to int, e.g. 10300L
        // gives 10300.
        updateChecker.forceUpdateTo(requiredVersionCode == null ? 0 : requiredVersionCode.intValue());
    }

    private static void postRequiredUpdate(AppContainer dependencyContainer, LoadError error) {
        // The requirement is deferred through UiThread.post instead of being applied inside the
        // error handler.
        UiThread.post(() -> applyRequiredVersion(dependencyContainer, error));
    }

    private void cleanupOldUpdates() {
        ApkDownloader.deleteOldApks(ApkDownloader.getDownloadDir(this), 10200);
    }

    private static Call createImageLoader(Request request) {
        // Each Glide fetch becomes a call on the API Retrofit's call factory, so images share that
        // client's setup; the container must already be initialised.
        return AppContainer.getInstance().getApiClientFactory().getApiRetrofit().callFactory().newCall(request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every context derived from this application goes through RtlLocale.wrapWithFarsi.
        super.attachBaseContext(RtlLocale.wrapWithFarsi(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Hawk
        com.orhanobut.hawk.Hawk
                .init(this)
                .build();

        // Ensure dependency container is initialized
        AppContainer.init(this);
        // Runs only after AppContainer.init above, because getInstance is read here and by every
        // later step.
        AppContainer.getInstance().getAnalyticsTracker().start(this);

        setupUpdates();

        GateController.install(this,
                AppContainer.getInstance().getGateStore(),
                AppContainer.getInstance().getGateClient());

        // Replaces Glide's default loader for GlideUrl so that images download through
        // createImageLoader.
        com.bumptech.glide.Glide.get(this)
                .getRegistry()
                .replace(GlideUrl.class, InputStream.class,
                        new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(MyAppClass::createImageLoader));

        AppContainer.getInstance().getDomainManager().prefetchDomains();

        // Apply the stored theme mode.
        ThemeUtils.applyThemeMode(new ThemePreferences(AppContainer.getInstance().getPreferenceStore()).getThemeMode());

        // Channels are created on every start, before the inbox poll is scheduled.
        NotificationChannels.createChannels(this);
        PushInboxScheduler.scheduleInboxPoll(this);
    }
}
