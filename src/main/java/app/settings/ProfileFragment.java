/*
 * Drives the profile screen. A ProfileViewModel summary feeds SubscriptionCard, which binds
 * account info and returns a subscription status that decides whether the subscribe/renew button
 * shows. The menu is rebuilt from ProfileMenu only when the login state changes. updateContent is
 * the single refresh path: it runs on view creation, on each summary change, and on resume or
 * re-show after a view model refresh. A global focus listener remembers the last focused menu
 * section, and test() from Condition returns focus to that row.
 */
package app.settings;

import com.zenledor.android.R;

import app.account2.ProfileViewModel;
import app.account2.SubscriptionCard;
import app.account2.SubscriptionStatus;
import app.deeplink.Destination;
import app.deeplink.Navigator;
import app.focus.FocusDrawables;
import app.session.SessionManager;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffLauncher;
import app.ui.common.Condition;
import app.ui.common.LabelResources;
import app.ui.common.QueryListener;
import app.util.TextFormatter;
import container.AppContainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.List;

/**
 * Full profile surface: summary card, subscribe/renew entry, and the menu.
 */
public class ProfileFragment extends androidx.fragment.app.Fragment
        implements Condition {

    private View rootView;
    private ViewGroup menuContainer;
    private ProfileViewModel viewModel;
    private ProfileSummary summary;
    private SessionManager authSession;
    private SubscriptionCard summaryRenderer;
    /**
     * This holds the login flag, as a string, that the menu was last built for. null forces a
     * rebuild, so it is reset in onViewCreated, where the new menu container starts empty.
     */
    private String lastMenuState;
    /**
     * It is not cleared in onDestroyView, so after the view is rebuilt, test() can still target
     * the section that had focus.
     */
    private ProfileMenu.ProfileSection focusedSection;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                         ViewGroup container,
                                         Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before rootView is nulled, because rootView is the only way to
        // reach the observer it was added to.
        if (rootView != null) {
            rootView.getViewTreeObserver()
                    .removeOnGlobalFocusChangeListener(focusListener);
        }
        super.onDestroyView();
        rootView = null;
        menuContainer = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The rootView check keeps refresh from binding views that do not exist. isResumed leaves
        // the startup refresh to onResume.
        if (!hidden && isResumed() && rootView != null) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            refresh();
        }
    }

    @Override
    public void onViewCreated(View view,
                                     Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        lastMenuState = null;
        menuContainer = view.findViewById(R.id.profile_menu_container);
        authSession = AppContainer.getInstance().getAuthStore();
        summaryRenderer = new SubscriptionCard(view, authSession);
        // Scoped to this fragment, the view model and its last summary survive view recreation.
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        View profileEntry = view.findViewById(R.id.profile_entry);
        FocusDrawables.applyFocusBackground(profileEntry, 999f);
        profileEntry.setOnClickListener(this::onProfileClick);

        View subscribeBtn = view.findViewById(R.id.subscribe_action);
        FocusDrawables.applyFocusForeground(subscribeBtn, 999f);
        subscribeBtn.setOnClickListener(this::onSubscribeClick);

        TextView versionView = view.findViewById(R.id.version_label);
        versionView.setText(getString(R.string.profile_version_format,
                TextFormatter.formatVersion("1.2.0")));

        viewModel.getSummary().observe(getViewLifecycleOwner(),
                this::onSummaryChanged);
        view.getViewTreeObserver()
                .addOnGlobalFocusChangeListener(focusListener);
        // Runs once immediately so login-dependent parts render before any summary arrives. At
        // that point summary is null, unless it was kept from an earlier view.
        updateContent();
    }

    private void onProfileClick(View v) {
        openProfile();
    }

    private void onSubscribeClick(View v) {
        // Logged out maps to LOGIN, which opens the profile destination. Logged in maps to
        // HANDOFF, which starts a RENEW handoff.
        ProfileMenu.AuthState auth =
                ProfileMenu.getAuthState(
                        authSession.isLoggedIn());
        if (auth == ProfileMenu.AuthState.LOGIN) {
            openProfile();
        } else {
            TvHandoffLauncher.launchHandoff(requireActivity(),
                    HandoffPurpose.RENEW, null);
        }
    }

    private void onSummaryChanged(ProfileSummary s) {
        summary = s;
        updateContent();
    }

    private void onSectionClick(ProfileMenu.ProfileSection section, View v) {
        openSection(section);
    }

    private void openSection(ProfileMenu.ProfileSection section) {
        String route;
        // HISTORY, DEVICES, NOTIFICATIONS and SETTINGS map to route strings. LOGOUT falls to
        // default, which shows the confirm dialog and returns before navigateTo.
        switch (section) {
            case HISTORY:
                route = "history";
                break;
            case DEVICES:
                route = "devices";
                break;
            case NOTIFICATIONS:
                route = "notifications";
                break;
            case SETTINGS:
                route = "settings";
                break;
            default:
                ConfirmDialogHelper.showConfirmDialog(requireActivity());
                return;
        }
        navigateTo(route);
    }

    private void openProfile() {
        Navigator.openReturnTarget(requireActivity(),
                Destination.forScreen(Destination.Screen.PROFILE));
    }

    // ---- shared helpers ----

    private void navigateTo(String target) {
        // Navigation happens only when the host activity implements QueryListener; otherwise the
        // click has no effect.
        Object parent = getActivity();
        if (parent instanceof QueryListener) {
            ((QueryListener) parent)
                    .onQueryChanged(target);
        }
    }

    @Override
    public boolean test() {
        // Returns false with no view or no remembered section. Otherwise the row must exist in the
        // current menu, be shown and accept focus. For example, after logging out DEVICES is gone
        // from the menu, findViewWithTag returns null, and the result is false.
        if (rootView == null || focusedSection == null) {
            return false;
        }
        View entry = menuContainer.findViewWithTag(focusedSection);
        return entry != null
                && entry.isShown()
                && entry.requestFocus();
    }

    private void refresh() {
        viewModel.refresh();
        updateContent();
    }

    private void updateContent() {
        if (rootView == null) {
            return;
        }
        // Login state is read fresh from the session on every call rather than cached, so the
        // label, card and menu match the current session.
        boolean loggedIn = authSession.isLoggedIn();
        LabelResources.setAccessibleLabel(rootView,
                LabelResources.getStatusTextRes(loggedIn));
        summaryRenderer.bindAccountInfo(loggedIn);
        SubscriptionStatus subscriptionStatus =
                summaryRenderer.bind(summary,
                        loggedIn, true);

        View subscribeBtn =
                rootView.findViewById(R.id.subscribe_action);
        // Any state other than UNLIMITED counts as limited and shows the button.
        boolean showSubscribe =
                ProfileMenu.isLimited(
                        subscriptionStatus.state);
        subscribeBtn.setVisibility(
                showSubscribe ? View.VISIBLE : View.GONE);

        updateMenu(loggedIn);
    }

    private void updateMenu(boolean loggedIn) {
        // The key depends on login state alone. Summary updates with an unchanged flag keep the
        // existing rows and their focus, while a switch from false to true rebuilds five rows in
        // place of three.
        String key = String.valueOf(loggedIn);
        if (key.equals(lastMenuState)) {
            return;
        }
        lastMenuState = key;
        // The old rows are removed first because createProfileItem adds each new row to the
        // container itself.
        menuContainer.removeAllViews();
        for (final ProfileMenu.ProfileSection section :
                (List<ProfileMenu.ProfileSection>) ProfileMenu.getProfileSections(
                        loggedIn)) {
            View item = MenuItemViews.createProfileItem(menuContainer, section);
            item.setOnClickListener(v -> onSectionClick(section, v));
        }
    }

    // ---- focus ----

    private void onFocusChanged(View prev, View current) {
        if (menuContainer == null || current == null) {
            return;
        }
        // Both checks are needed. When focus moves to the profile entry or the subscribe button,
        // neither of which is a tagged direct child of the menu, the last section stays
        // remembered.
        if (current.getTag() instanceof ProfileMenu.ProfileSection
                && current.getParent() == menuContainer) {
            focusedSection =
                    (ProfileMenu.ProfileSection) current.getTag();
        }
    }

    /**
     * Kept in a field so onDestroyView can remove the same instance that onViewCreated registered.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
            (prev, current) -> onFocusChanged(prev, current);
}
