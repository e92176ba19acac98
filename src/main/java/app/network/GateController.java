package app.network;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.splash.NavigationRules;

/**
 * Keeps a closed gate closed for the whole process. When the gate screen opens (the splash sends
 * it there on an integrity failure or a server verdict such as blocked or unofficial_app), its
 * reason is stored; from then on every activity that is created, other than those marked
 * {@link SkipsGate}, is replaced by the gate screen, so no deep link or notification gets past it.
 */
public final class GateController implements Application.ActivityLifecycleCallbacks {

    /** Marks an activity that decides on the gate itself (the splash). */
    public interface SkipsGate {
    }

    /** Holds the gate reason of this process; null while the gate is open. */
    public interface GateStore {
        NavigationRules.GateReason currentReason();

        void close(NavigationRules.GateReason reason);
    }

    /** Knows the gate screen. */
    public interface GateClient {
        Intent gateIntent(Context context, NavigationRules.GateReason reason);

        /** The reason the activity shows, if it is the gate screen; otherwise null. */
        NavigationRules.GateReason reasonShownBy(Activity activity);
    }

    private final GateStore store;
    private final GateClient client;

    private GateController(GateStore store, GateClient client) {
        this.store = store;
        this.client = client;
    }

    public static void install(Application application, GateStore store, GateClient client) {
        application.registerActivityLifecycleCallbacks(new GateController(store, client));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        NavigationRules.GateReason shown = client.reasonShownBy(activity);
        if (shown != null) {
            store.close(shown);
            return;
        }
        if (activity instanceof SkipsGate) return;
        NavigationRules.GateReason reason = store.currentReason();
        if (reason == null) return;
        activity.startActivity(client.gateIntent(activity, reason));
        activity.finish();
    }

    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
