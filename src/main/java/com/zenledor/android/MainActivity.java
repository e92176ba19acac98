/*
 * Hosts four tab fragments behind a navigation bar, which is placed at the bottom on phones and
 * handled by RailInsets on tablets, and keeps the tab history in a TabState. Bar taps, back
 * presses, navigateTo and intents all end in showTab, which creates a tab's fragment once with its
 * key as tag, hides the others and logs the screen. onCreate restores or picks the starting tab
 * and shows it. It then starts background work for logged-in users, the push token manager once
 * per process and push reporting when enabled, and on a fresh start it posts an update check.
 */
package com.zenledor.android;

import analytics.events.AnalyticsTracker;

import app.ui2.BaseActivity;
import app.ui2.Reloadable;
import app.ui2.TextDrawables;

import navigation.RailInsets;
import navigation.NavDestination;
import navigation.NavDestinations;
import tabs.TabState;

import poster.PosterNavigator;

import app.update.UpdateDialog;

import home.HomeFragment;
import genres.GenresFragment;
import app.browse.BrowseFragment;
import app.account2.ContactDialog;
import app.account2.ProfileFragment;

import container.AppContainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.zenledor.android.core.push.PushReportFlushWorker;
import com.zenledor.android.core.ui.nav.NavBar;
import com.zenledor.android.data.watch.WatchSyncWorker;
import com.zenledor.android.feature.downloads.DownloadSnackbars;
import com.zenledor.android.feature.update.UpdateChecker;
import com.zenledor.android.network.model.update.UpdateInfo;
import com.zenledor.android.network.model.update.UpdateVersion;

import ui.dialog.BottomSheetDialogBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.binding.ContainerBinding;

/**
 * Navigation container — owns the bottom navigation bar and
 * swaps between the four tab pages.
 */
public class MainActivity extends BaseActivity implements PosterNavigator {


    /**
     * NavDestinations.ALL is held as a raw List; showTab casts it to List<NavDestination> to read
     * each key.
     */
    private static final List tabs = NavDestinations.ALL;
    /**
     * Static, so it is shared by every instance in the process; compareAndSet in onCreate lets
     * only the first creation start the push token manager.
     */
    private static final AtomicBoolean syncStarted = new AtomicBoolean();
    /**
     * History over the four tab keys starting at home; current() is the tab shown and the value
     * saved under main_tab.
     */
    private final TabState tabState = new TabState(
            Arrays.asList("home", "genres", "archive", "profile"), "home");
    private ContainerBinding binding;
    private NavBar navView;

    // Returns the cached current version when its code is 10200.
    private static UpdateVersion findUpdateVersion() {
        UpdateInfo info = AppContainer.getInstance().getUpdateStore().getLatest();
        if (info != null && info.current != null && info.current.code == 10200) {
            return info.current;
        }
        return null;
    }

    @Override
    public int getStartInset() {
        // Phones get no start inset; on tablets the header frame's start margin is returned as the
        // inset.
        if (!getResources().getBoolean(R.bool.tablet)) {
            return 0;
        }
        return ((ViewGroup.MarginLayoutParams) binding.headerFrame.getLayoutParams()).getMarginStart();
    }

    @Override
    public View getAnchorView() {
        return binding.headerFrame;
    }

    @Override
    public void navigateTo(String tab) {
        // Choosing the tab that is already current does nothing here, unlike a repeat bar tap,
        // which reloads it in onTabSelected.
        if (tab.equals(tabState.current())) {
            return;
        }
        tabState.select(tab);
        navView.select(tab, true);
        showTab(tab);
    }

    @Override
    protected boolean shouldCreateHelper() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isFinishing()) {
            return;
        }
        // An open overlay (a long press's action sheet) takes back through its dispatcher callback first.
        if (getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            super.onBackPressed();
            return;
        }
        // Walks back through the tab history, and only when it is empty does back open the exit
        // sheet instead of closing.
        String previous = tabState.popBack();
        if (previous != null) {
            navView.select(previous, true);
            showTab(previous);
            return;
        }
        showExitDialog();
    }

    private void setupBottomInsets() {
        // Tablets use side insets instead.
        if (getResources().getBoolean(R.bool.tablet)) {
            setupSideInsets();
            return;
        }
        // The nav bar's bottom margin is this spacing plus the system bar height; for example, if
        // dp24 resolves to 63px and the bar is 48px, the margin is 111px.
        int spacing = getResources().getDimensionPixelSize(R.dimen.dp24);
        ViewCompat.setOnApplyWindowInsetsListener(binding.bodyFrame, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            binding.headerFrame.setPadding(0, bars.top, 0, 0);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) navView.asView().getLayoutParams();
            lp.bottomMargin = spacing + bars.bottom;
            navView.asView().setLayoutParams(lp);
            // Returning CONSUMED stops the insets from reaching child views, so this listener
            // alone applies them.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void setupSideInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.bodyFrame, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            binding.headerFrame.setPadding(0, bars.top, 0, bars.bottom);
            // RailInsets is told whether the layout is RTL so it can place the margins on the
            // correct side.
            RailInsets.apply(navView.asView(), binding.headerFrame, bars, v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void showExitDialog() {
        BottomSheetDialogBuilder builder = BottomSheetDialogBuilder.create(this, getString(R.string.dialog_exit_title));
        builder.inflateCustom(R.layout.dialog_exit_content);
        View bottom = builder.inflateBottom(R.layout.dialog_exit_actions);
        TextDrawables.setStartDrawable((TextView) bottom.findViewById(R.id.exit_message),
                R.drawable.arrow_right, 16.0F, R.color.color_snow);
        bottom.findViewById(R.id.action_exit).setOnClickListener(v -> onExitConfirmed(builder, v));
        bottom.findViewById(R.id.action_stay).setOnClickListener(v -> onExitCancelled(builder, v));
        builder.show();
    }

    private void onExitConfirmed(BottomSheetDialogBuilder builder, View v) {
        builder.dismiss();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private static void onExitCancelled(BottomSheetDialogBuilder builder, View v) {
        builder.dismiss();
    }

    /**
     * same is true when the current tab is tapped again; a fragment that implements Reloadable
     * then reloads, otherwise nothing happens.
     */
    private void onTabSelected(String tab, boolean same) {
        if (same) {
            Fragment current = getSupportFragmentManager().findFragmentByTag(tab);
            if (current instanceof Reloadable) {
                ((Reloadable) current).reload();
            }
        } else {
            tabState.select(tab);
            showTab(tab);
        }
    }

    private void showDownloadNotification(int count) {
        // Only show it while the activity is alive and started.
        if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        DownloadSnackbars.showDownloadCount(this, count);
    }

    private void showTab(String tab) {
        FragmentManager fragments = getSupportFragmentManager();
        // Reordering lets the add, the hides and the show be applied together as one change.
        FragmentTransaction tx = fragments.beginTransaction().setReorderingAllowed(true);
        Fragment target = fragments.findFragmentByTag(tab);
        if (target == null) {
            target = createTabFragment(tab);
            // The tab key doubles as the fragment tag, so the same tab reuses its instance.
            tx.add(R.id.container, target, tab);
        }
        // Hide every other tab fragment.
        for (NavDestination item : (List<NavDestination>) tabs) {
            Fragment other = fragments.findFragmentByTag(item.key);
            if (other != null && other != target) {
                tx.hide(other);
            }
        }
        // commitNow runs the transaction at once, so a later showTab finds the new fragment by its
        // tag.
        tx.show(target).commitNow();
        AppContainer.getInstance().getAnalyticsTracker().trackScreen(tab);
    }

    /**
     * Any key other than these three falls back to HomeFragment.
     */
    private static Fragment createTabFragment(String tab) {
        switch (tab) {
            case "genres":
                return new GenresFragment();
            case "archive":
                return new BrowseFragment();
            case "profile":
                return new ProfileFragment();
            default:
                return new HomeFragment();
        }
    }

    /**
     * Accepts only the four known keys; any other value, a missing extra or a null intent gives
     * null.
     */
    private static String tabFromIntent(Intent intent) {
        String key = intent == null ? null : intent.getStringExtra("open_tab");
        return "home".equals(key)
                || "genres".equals(key)
                || "archive".equals(key)
                || "profile".equals(key) ? key : null;
    }

    private void handleOpenRequest(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("open_request", false)) {
            return;
        }
        // One-shot: remove the flag before opening.
        intent.removeExtra("open_request");
        ContactDialog.show(this);
    }

    /**
     * Runs after the update check: a cached version from findUpdateVersion is prompted; otherwise
     * clearWhatsNew is called only when an update is required.
     */
    private void onUpdateCheckResult(UpdateChecker updater, boolean required) {
        UpdateVersion pending = findUpdateVersion();
        if (pending != null) {
            promptUpdate(pending);
            return;
        }
        if (required) {
            updater.clearWhatsNew();
        }
    }

    private void promptUpdate(UpdateVersion version) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        UpdateChecker updater = AppContainer.getInstance().getUpdateChecker();
        updater.clearWhatsNew();
        // The receiver of the method reference is evaluated right away, so the dialog is shown
        // before claimGiftIfAny gets its bindUpdate as the callback.
        updater.claimGiftIfAny(version, UpdateDialog.show(this, version)::bindUpdate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ContainerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        navView = (NavBar) binding.footerView;
        setupBottomInsets();
        // Saved state takes precedence over the intent's open_tab, which is only used on a fresh
        // start.
        if (savedInstanceState != null) {
            tabState.restore(savedInstanceState.getString("main_tab"));
        } else if (tabFromIntent(getIntent()) != null) {
            String intentTab = tabFromIntent(getIntent());
            tabState.select(intentTab);
        }
        navView.setItems(tabs);
        navView.setOnSelect(this::onTabSelected);
        navView.select(tabState.current(), false);
        showTab(tabState.current());
        // Skipped on recreation, so the open_request flag from the first launch is not handled
        // again after a configuration change.
        if (savedInstanceState == null) {
            handleOpenRequest(getIntent());
        }
        if (AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(null);
            AppContainer.getInstance().getWatchRepository().startImport();
            WatchSyncWorker.schedule(this);
            if (savedInstanceState == null) {
                AppContainer.getInstance().getDownloadManager().checkForUpdates(false, this::showDownloadNotification);
            }
        }
        // Once per process.
        if (syncStarted.compareAndSet(false, true)) {
            AppContainer.getInstance().getPushTokenManager().start();
        }
        if (AppContainer.getInstance().getPushSettings().isMasterEnabled()) {
            PushReportFlushWorker.enqueue(this);
        }
        if (savedInstanceState == null && AppContainer.getInstance().getUpdateChecker().shouldShowWhatsNew()) {
            // Posting to the decor view runs the check after onCreate has returned rather than
            // during it.
            getWindow().getDecorView().post(this::checkForUpdate);
        }
    }

    /**
     * Prompts for the cached update if there is one, otherwise runs an update check.
     */
    private void checkForUpdate() {
        UpdateChecker updater = AppContainer.getInstance().getUpdateChecker();
        UpdateVersion failure = findUpdateVersion();
        if (failure != null) {
            promptUpdate(failure);
            return;
        }
        updater.checkRequiresUpdate(required -> onUpdateCheckResult(updater, required));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a valid open_tab triggers navigation and the open_request check; an open_request
        // alone on a new intent is ignored.
        String openTab = tabFromIntent(intent);
        if (openTab != null) {
            navigateTo(openTab);
            handleOpenRequest(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("main_tab", tabState.current());
    }

    @Override
    public int getBottomSpacing() {
        // Tablets use a side rail, so nothing needs bottom clearance.
        if (getResources().getBoolean(R.bool.tablet)) {
            return 0;
        }
        // Space taken by the bottom navigation on phones.
        return getResources().getDimensionPixelSize(R.dimen.rail_snackbar_clearance)
                + getResources().getDimensionPixelSize(R.dimen.dp24)
                + getResources().getDimensionPixelSize(R.dimen.dp16);
    }
}
