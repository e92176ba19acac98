package com.zenledor.android.feature.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenledor.android.R;

import analytics.events.AnalyticsTracker;

import app.ui.common.BackCallbacks;
import app.ui.common.Condition;
import app.ui.common.ConfirmDialogs;
import app.ui.common.NavItems;
import app.ui.common.QueryListener;

import container.AppContainer;

import app.focus.FocusHelper;

import app.tv.handoff.TvHandoffLauncher;

import tabs.TabState;

import app.tvgrid.TvGridArguments;

import app.ui2.BaseActivity;


/**
 * TV shell for primary sections. Fragment creation/tab keys are owned by {@link TabRouter}, alias
 * and restore rules by {@link TabState}, and BACK/menu decisions by {@link BackNavigation}.
 */
public class TvMainActivity extends BaseActivity implements QueryListener {

    private TvMenuView menuView;
    private ViewGroup contentContainer;
    private View menuOverlay;
    private OnBackPressedCallback backCallback;
    private String subTabOrigin;
    /**
     * "home" is the starting tab and the target of GO_HOME.
     */
    private final TabState tabState = new TabState(TabRouter.getTabKeys(), "home");

    /** Expands the menu once the guide dialog is done. */
    private void expandMenuOnce() {
        setMenuExpanded(true);
    }

    /** Passes the launch intent to the handoff launcher. */
    private void handleLaunchIntent() {
        TvHandoffLauncher.handleHandoffIntent(this, getIntent());
    }

    /** Passes a new intent to the handoff launcher. */
    private void handleNewIntent(Intent intent) {
        TvHandoffLauncher.handleHandoffIntent(this, intent);
    }

    /** Hides the menu scrim after the collapse animation finishes. */
    private void hideMenuOverlay() {
        menuOverlay.setVisibility(View.GONE);
    }

    /** Switches to the tab picked in the menu. */
    private void onMenuItemSelected(String nodeId) {
        selectTab(nodeId, null);
        scheduleMenuUpdate();
    }

    /** Handles BACK: collapse the menu, finish, go home, leave a sub-tab, or confirm exit. */
    private void handleBack() {
        if (isFinishing()) return;
        // Computed from the current tab before anything changes it.
        boolean homeTab = "home".equals(tabState.getCurrent());
        boolean searchAlias = TabRouter.isAlias(tabState.getCurrent());
        BackNavigation.BackAction action = BackNavigation
                .resolve(menuView.isExpanded(), isTaskRoot(), homeTab, searchAlias);
        // With the menu expanded, BACK is swallowed when the fragment handles it or focus is
        // inside the content. Otherwise it is resolved again as if the menu were collapsed.
        if (action == BackNavigation.BackAction.COLLAPSE_MENU) {
            if (consumeBackIfHandled()) return;
            action = BackNavigation.resolve(false, isTaskRoot(), homeTab, searchAlias);
        }
        switch (action) {
            case FINISH:
                finish();
                overridePendingTransition(R.anim.slide_close, R.anim.slide_open_reversed);
                return;
            case GO_HOME:
                // State is reset before home is shown, so a later BACK resolves from home.
                tabState.reset();
                menuView.setSelected("home");
                showTabFragment("home", null);
                scheduleMenuUpdate();
                return;
            case LEAVE_SUB_TAB:
                String parent = TabRouter.getFallbackTab(tabState.getCurrent(), subTabOrigin);
                // When no parent tab is known, BACK falls back to home.
                selectTab(parent == null ? "home" : parent, null);
                scheduleMenuUpdate();
                return;
            default:
                ConfirmDialogs.showConfirm(this, this::finish);
        }
    }

    /** Switches to a tab, recreating its fragment only when needed, and updates the menu selection. */
    private void selectTab(String nodeId, Bundle args) {
        // Re-selecting the current tab rebuilds it only when no fragment with its tag exists. The
        // menu selection is updated either way.
        if (!nodeId.equals(tabState.getCurrent()) || getSupportFragmentManager().findFragmentByTag(nodeId) == null) {
            // The origin is worked out from the old current tab, so this must run before select
            // changes it.
            subTabOrigin = TabRouter.resolveTab(tabState.getCurrent(), nodeId, subTabOrigin);
            tabState.select(nodeId);
            showTabFragment(nodeId, args);
        }
        // Alias tabs highlight the menu entry they map to.
        menuView.setSelected(TabRouter.resolveAlias(nodeId));
    }

    /** Returns the known tab named in the intent, or null. */
    private static String tabFromIntent(Intent intent) {
        String tab = intent == null ? null : intent.getStringExtra("tv_tab");
        return TabRouter.isKnownTab(tab) ? tab : null;
    }

    /** Shows the tab's fragment by tag, hides the other tabs and reports the tab to analytics. */
    private void showTabFragment(String nodeId, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction().setReorderingAllowed(true);
        Fragment target = fm.findFragmentByTag(nodeId);
        // Fragments are looked up by a tag equal to nodeId, so a tab's fragment is created only
        // once and reused afterwards.
        if (target == null) {
            target = TabRouter.createFragment(nodeId, args);
            tx.add(R.id.fragment_container, target, nodeId);
        }
        for (String tag : TabRouter.getTabKeys()) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null && fragment != target) tx.hide(fragment);
        }
        tx.show(target).commitNow();
        AnalyticsTracker.trackScreen(nodeId);
    }

    /** Fades the menu scrim in or out. */
    private void animateMenuOverlay(boolean show) {
        // A running fade is stopped first, so a fade-in and a pending fade-out do not compete.
        menuOverlay.animate().cancel();
        if (show) {
            menuOverlay.setVisibility(View.VISIBLE);
            menuOverlay.animate().alpha(1f).setDuration(160).start();
        } else {
            menuOverlay.animate().alpha(0f).setDuration(160).withEndAction(this::hideMenuOverlay).start();
        }
    }

    /** Lets the current fragment consume BACK; otherwise reports whether focus is inside the content. */
    private boolean consumeBackIfHandled() {
        Fragment current = getSupportFragmentManager().findFragmentByTag(tabState.getCurrent());
        if (current instanceof Condition && ((Condition) current).test()) return true;
        // Also true when focus merely sits inside the content, which blocks both the menu refocus
        // and a menu-collapse BACK.
        return FocusHelper.hasFocusWithin(contentContainer);
    }

    /** Posts a menu focus check for after the current layout pass. */
    private void scheduleMenuUpdate() {
        contentContainer.post(this::collapseMenuIfIdle);
    }

    /** Focuses the menu right away or schedules a menu focus check. */
    private void setMenuExpanded(boolean expanded) {
        if (BackNavigation.identity(expanded)) {
            contentContainer.post(() -> menuView.requestSelectedFocus());
        } else {
            scheduleMenuUpdate();
        }
    }

    /** Focuses the menu unless the content holds focus or handles it. */
    private void collapseMenuIfIdle() {
        if (!consumeBackIfHandled()) {
            menuView.requestSelectedFocus();
        }
    }

    /** Switches to the requested tab when it is known. */
    @Override
    public void onQueryChanged(String tab) {
        if (TabRouter.isKnownTab(tab)) {
            selectTab(tab, null);
            scheduleMenuUpdate();
        }
    }

    /** Returns focus to the side menu. */
    @Override
    public void onQueryCleared() {
        menuView.requestSelectedFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_main);
        menuView = findViewById(R.id.menu_view);
        contentContainer = findViewById(R.id.fragment_container);
        menuOverlay = findViewById(R.id.menu_overlay);
        // Kept so that onDestroy can unregister it.
        backCallback = BackCallbacks.addBackCallback(getOnBackPressedDispatcher(), this::handleBack);

        String launchedTab = tabFromIntent(getIntent());
        // On recreation the saved tab wins over any tab in the intent.
        if (savedInstanceState != null) {
            tabState.restore(savedInstanceState.getString("tv_current_tab"));
            subTabOrigin = savedInstanceState.getString("tv_sub_tab_origin");
        } else if (launchedTab != null) {
            subTabOrigin = TabRouter.resolveTab(tabState.getCurrent(), launchedTab, null);
            tabState.select(launchedTab);
        }

        menuView.setItems(NavItems.ITEMS);
        menuView.setSelected(TabRouter.resolveAlias(tabState.getCurrent()));
        menuView.setOnSelect(this::onMenuItemSelected);
        menuView.setOnExpandChange(this::animateMenuOverlay);

        // Intent filter arguments apply only on a fresh launch that names a tab.
        showTabFragment(tabState.getCurrent(), savedInstanceState == null && launchedTab != null
                ? TvGridArguments.filterArguments(getIntent().getExtras()) : null);
        if (savedInstanceState == null) {
            // On first run the menu expands only after the guide dialog closes.
            if (TvGuideDialog.consumeFirstRun(AppContainer.getInstance().getPreferenceStore())) {
                TvGuideDialog.show(this, this::expandMenuOnce);
            } else {
                setMenuExpanded(false);
            }
            // Posted so the handoff is handled after the first layout.
            contentContainer.post(this::handleLaunchIntent);
        } else {
            scheduleMenuUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        if (backCallback != null) backCallback.remove();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return this newest intent.
        setIntent(intent);
        String tab = tabFromIntent(intent);
        if (tab != null) {
            Bundle args = TvGridArguments.filterArguments(intent.getExtras());
            if (args != null) {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(tab);
                if (existing != null) getSupportFragmentManager().beginTransaction().remove(existing).commitNow();
            }
            selectTab(tab, args);
            scheduleMenuUpdate();
        }
        // Posted so the handoff runs after the tab switch above.
        contentContainer.post(() -> handleNewIntent(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys are read back in onCreate when savedInstanceState is present.
        outState.putString("tv_current_tab", tabState.getCurrent());
        outState.putString("tv_sub_tab_origin", subTabOrigin);
    }
}
