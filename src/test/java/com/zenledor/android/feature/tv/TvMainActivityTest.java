package com.zenledor.android.feature.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import app.deeplink.Navigator;
import app.settings.DevicesFragment;
import app.settings.InboxFragment;
import app.settings.ProfileFragment;
import app.settings.TvSettingsFragment;
import app.tvgrid.TvGridFragment;
import app.ui.common.MenuItem;
import app.ui.common.NavItems;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.feature.tv.search.TvSearchFragment;
import container.AppContainer;
import entitlements.DeviceType;
import home.HomeFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** The TV shell on a television (UI mode as the system reports it): menu, first-run guide and every tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvMainActivityTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A TV starts its own process: the container is built for this device, not kept from an earlier test's phone. */
    static void freshContainer(Application app) throws Exception {
        java.lang.reflect.Field instance = AppContainer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppContainer.init(app);
    }

    @Before public void setUp() throws Exception {
        // The system's UI mode service reports a television, as on an Android TV.
        shadowOf((android.app.UiModeManager) app.getSystemService(android.content.Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        freshContainer(app);
        server = SignedInBackend.startServer();
        SignedInBackend.signIn();
    }

    @After public void tearDown() { server.stop(); }

    @Test
    public void splashTargetOnATvShowsTheGuideThenEachTabFromTheMenu() throws Exception {
        assertEquals(DeviceType.TV, AppContainer.getInstance().getDeviceType());
        Class<?> main = Navigator.mainActivityFor(AppContainer.getInstance().getDeviceType());
        assertEquals(TvMainActivity.class, main);
        Intent fromSplash = new Intent(app, main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, fromSplash).setup().get();
        SignedInBackend.await(() -> false, 300);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertNotNull("first run shows the guide", guide);
        guide.dismiss();

        Object[][] tabs = {
                {"search", TvSearchFragment.class}, {"home", HomeFragment.class}, {"movies", TvGridFragment.class},
                {"series", TvGridFragment.class}, {"genres", TvGridFragment.class}, {"favorites", TvGridFragment.class},
                {"settings", TvSettingsFragment.class}, {"profile", ProfileFragment.class}};
        List<String> wrong = new ArrayList<>();
        View menu = tv.findViewById(com.zenledor.android.R.id.menu_view);
        for (Object[] tab : tabs) {
            row(menu, (String) tab[0]).performClick();
            SignedInBackend.await(() -> false, 400);
            Fragment shown = tv.getSupportFragmentManager().findFragmentByTag((String) tab[0]);
            if (!((Class<?>) tab[1]).isInstance(shown) || !shown.isVisible() || shown.getView() == null) wrong.add((String) tab[0]);
        }
        // History, devices and notifications open from the profile tab.
        Object[][] subTabs = {{"history", TvGridFragment.class}, {"devices", DevicesFragment.class}, {"notifications", InboxFragment.class}};
        for (Object[] tab : subTabs) {
            tv.onQueryChanged((String) tab[0]);
            SignedInBackend.await(() -> false, 400);
            Fragment shown = tv.getSupportFragmentManager().findFragmentByTag((String) tab[0]);
            if (!((Class<?>) tab[1]).isInstance(shown) || !shown.isVisible()) wrong.add((String) tab[0]);
        }
        assertTrue("tabs not shown: " + wrong, wrong.isEmpty());
        // The notifications tab lists the stand-in's inbox.
        androidx.recyclerview.widget.RecyclerView inbox = (androidx.recyclerview.widget.RecyclerView)
                findFirst(tv.getSupportFragmentManager().findFragmentByTag("notifications").requireView(),
                        androidx.recyclerview.widget.RecyclerView.class);
        assertTrue(SignedInBackend.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getItemCount() >= 2, 10_000));
        // BACK from a sub-tab returns to the profile tab it was opened from.
        tv.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tv.getSupportFragmentManager().findFragmentByTag("profile").isVisible());
    }

    @Test
    public void dpadMovesFocusDownTheMenuWhichGrowsTheFocusedRowAndExpands() throws Exception {
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, new Intent(app, TvMainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        TvMenuView menu = tv.findViewById(com.zenledor.android.R.id.menu_view);
        View home = row(menu, "home"), movies = row(menu, "movies");
        home.requestFocus();
        SignedInBackend.await(() -> false, 300);
        // D-pad down as the view root handles it: a focus search from the focused view, then focus there.
        home.focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue("focus moved down to movies", movies.isFocused());
        assertTrue(menu.isExpanded());
        assertEquals(1.08f, movies.getScaleX(), 0.01f);
        assertEquals(1f, home.getScaleX(), 0.01f);
        // Up from the first row stays in the menu.
        View search = row(menu, "search");
        search.requestFocus();
        assertEquals(search, search.focusSearch(View.FOCUS_UP));
    }

    @Test
    public void settingsLogoutEndsTheSessionClearsWhatItKeptAndRestartsAtTheSplash() throws Exception {
        app.session.SessionManager session = AppContainer.getInstance().getAuthStore();
        String token = session.get();
        server.setPaid("demo", 30);
        boolean[] paid = {false};
        AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(new app.network.ApiCallback() {
            @Override public void onSuccess(Object status) { paid[0] = true; }
        });
        assertTrue(SignedInBackend.await(() -> paid[0] && session.isSubscribed(), 15_000));
        app.watch.WatchSyncStore watch = AppContainer.getInstance().getWatchSyncStore();
        watch.saveProgress(new watch.StreamKey("movie", "101", 0),
                new app.watch.WatchSyncStore.ProgressRecord("Journey North", null, null, null, 0, 0, 0, 0), 600_000, 5_400_000);
        assertTrue(SignedInBackend.await(() -> !rowsOf(watch).isEmpty(), 5_000));

        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class,
                new Intent(app, TvMainActivity.class).putExtra("tv_tab", "settings")).setup().get();
        android.view.ViewGroup rows = tv.getSupportFragmentManager().findFragmentByTag("settings").requireView()
                .findViewById(com.zenledor.android.R.id.settings_container);
        rows.getChildAt(rows.getChildCount() - 1).performClick(); // the log-out row comes last
        ShadowDialog.getLatestDialog().findViewById(com.zenledor.android.R.id.confirm).performClick();

        assertTrue(!session.isLoggedIn() && session.get() == null && !session.isSubscribed());
        assertTrue("continue watching kept", SignedInBackend.await(() -> rowsOf(watch).isEmpty(), 5_000));
        Intent next = shadowOf(tv).getNextStartedActivity();
        assertEquals(com.zenledor.android.SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tv.isFinishing());
        // The server call went out with the old token: that session no longer answers.
        assertTrue("server session not ended", SignedInBackend.await(() -> revoked(token), 10_000));
    }

    /** The watch rows, read off the main thread as Room asks. */
    private static List<?> rowsOf(app.watch.WatchSyncStore watch) {
        return java.util.concurrent.CompletableFuture.supplyAsync(watch::getItems).join();
    }

    private boolean revoked(String token) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "api/v1/config").openConnection();
            c.setRequestProperty("X-Session-Token", token);
            try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes()).contains("session_revoked"); }
        } catch (java.io.IOException e) { return false; }
    }

    private static View findFirst(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findFirst(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View row(View menu, String key) {
        for (Object o : NavItems.ITEMS) {
            MenuItem item = (MenuItem) o;
            if (!item.key.equals(key)) continue;
            ArrayList<View> rows = new ArrayList<>();
            menu.findViewsWithText(rows, app.getString(item.labelRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return rows.get(0);
        }
        throw new AssertionError(key);
    }

    @Test
    public void searchTabTakesTheSpokenPhraseAndShowsItsResults() throws Exception {
        // The TV's speech recognizer, as the system offers one.
        android.content.ComponentName recognizer = new android.content.ComponentName(
                "com.google.android.katniss", "com.google.android.katniss.VoiceActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer,
                new android.content.IntentFilter(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        Intent intent = new Intent(app, TvMainActivity.class).putExtra("tv_tab", "search");
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        TvSearchFragment search = (TvSearchFragment) tv.getSupportFragmentManager().findFragmentByTag("search");
        View voice = search.requireView().findViewById(com.zenledor.android.R.id.tvSearchVoiceButton);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        Intent asked = shadowOf(tv).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("شهر مه"));
        shadowOf(tv).receiveResult(asked, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        android.widget.EditText field = search.requireView().findViewById(com.zenledor.android.R.id.tvSearchField);
        assertEquals("شهر مه", field.getText().toString());

        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue("results grid", SignedInBackend.await(() -> {
            Fragment grid = search.getChildFragmentManager().findFragmentByTag("tv_search_results");
            if (grid == null || grid.getView() == null) return false;
            androidx.recyclerview.widget.RecyclerView list = grid.requireView().findViewById(com.zenledor.android.R.id.tvGridRecycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 15_000));
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() throws Exception {
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, new Intent(app, TvMainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        tv.getOnBackPressedDispatcher().onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.TextView question = ask.findViewById(com.zenledor.android.R.id.confirm_message);
        assertEquals(tv.getString(com.zenledor.android.R.string.dialog_are_you_sure, tv.getString(com.zenledor.android.R.string.log_out)),
                question.getText().toString());
        assertTrue(SignedInBackend.onScreen(question));
        com.zenledor.android.Taps.tap(ask.findViewById(com.zenledor.android.R.id.confirm_ok_label), tv.getString(com.zenledor.android.R.string.log_out));
        assertTrue(tv.isFinishing());
    }
}
