package com.zenledor.android.utils;

import api.ApiError;
import app.network.GateController;
import app.theme.ThemePreferences;
import app.theme.ThemeUtils;
import app.ui2.RtlLocale;
import app.update.UpdateLifecycleObserver;
import util.LoadError;

import push.PushInboxScheduler;

import L7.B_2;
import L7.e_2;

import W1.h_2;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.A_2;

import com.zenledor.android.core.push.NotificationChannels;
import com.zenledor.android.feature.update.ApkDownloader;
import com.zenledor.android.feature.update.ForegroundTracker;
import com.zenledor.android.feature.update.UpdateActivityTracker;
import com.zenledor.android.feature.update.UpdateChecker;

import container.AppContainer;

import java.io.InputStream;

public class MyAppClass extends Application {

    /**
     * The activity tracker is built and registered before it is handed to the update checker and
     * observer, so all three use the same instance.
     */
    private void setupUpdates() {
        AppContainer dependencyContainer = AppContainer.getInstance();
        dependencyContainer.getForegroundState().init();
        dependencyContainer.getUpdateChecker().start();

        registerActivityLifecycleCallbacks(new ForegroundTracker(dependencyContainer.getForegroundState()));

        UpdateActivityTracker activityTracker = new UpdateActivityTracker(this);
        registerActivityLifecycleCallbacks(activityTracker);
        dependencyContainer.getUpdateChecker().setActivityTracker(activityTracker);

        A_2.m().X0().a(new UpdateLifecycleObserver(dependencyContainer.getUpdateChecker(), activityTracker));

        dependencyContainer.getErrorDispatcher().register("update_required",
                error -> postRequiredUpdate(dependencyContainer, error));

        // Old APK cleanup runs on its own thread so file deletion does not hold up onCreate.
        new Thread(this::cleanupOldUpdates, "update-cleanup").start();
    }

    private static void applyRequiredVersion(AppContainer dependencyContainer, ApiError error) {
        UpdateChecker updateChecker = dependencyContainer.getUpdateChecker();
        Long requiredVersionCode = error.requiredVersion;
        // A missing required version is passed as 0.
        updateChecker.requireVersion(requiredVersionCode == null ? 0 : requiredVersionCode.intValue());
    }

    private static void postRequiredUpdate(AppContainer dependencyContainer, ApiError error) {
        // The requirement is deferred through LoadError.post instead of being applied inside the
        // error handler.
        LoadError.post(() -> applyRequiredVersion(dependencyContainer, error));
    }

    private void cleanupOldUpdates() {
        ApkDownloader.deleteOldApks(ApkDownloader.getDownloadDir(this), 10200);
    }

    private static e_2 createImageLoader(B_2 request) {
        // This looks up the container at request time, so the image loader must only be used after
        // AppContainer.init.
        return AppContainer.getInstance().getApiRetrofit().k().b(request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every context derived from this application goes through RtlLocale.wrap.
        super.attachBaseContext(RtlLocale.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Hawk
        com.orhanobut.hawk.g_2
                .f(this)
                .a();

        // Ensure dependency container is initialized
        AppContainer.init(this);
        // Everything from here on reads AppContainer.getInstance(), so init must stay above this
        // line.
        AppContainer.getInstance().getAppTracker().attach(this);

        setupUpdates();

        GateController.install(this,
                AppContainer.getInstance().getGateStore(),
                AppContainer.getInstance().getGateClient());

        com.bumptech.glide.b_2.c(this)
                .j()
                .r(h_2.class, InputStream.class,
                        new com.bumptech.glide.integration.okhttp3.a_2.a_3(MyAppClass::createImageLoader));

        // This runs after GateController and the image loader are registered.
        AppContainer.getInstance().getStartupLoader().load();

        // Apply the stored theme mode.
        ThemeUtils.applyThemeMode(new ThemePreferences(AppContainer.getInstance().getPreferences()).getThemeMode());

        // Channels are registered before push scheduling, so any later notification has a channel.
        NotificationChannels.register(this);
        PushInboxScheduler.schedule(this);
    }
}
