/*
 * Launch screen that reads any incoming deep link or id extras, starts a session load in
 * SplashViewModel and renders each ScreenState the view model publishes. LOADING states update the
 * progress bar. Gate, forced-update, region and session states hand off to other activities or
 * dialogs. A NAVIGATE state routes to details, login or the main screen. pendingContent is parsed
 * once in onCreate and reused by every reload, because whether content is pending is passed to
 * each loadSession call. The update prompt runs for a result, and the view model resumes once it
 * returns.
 */
package com.zenledor.android;

import entitlements.DeviceType;
import entitlements.Entitlements;

import app.connectivity.ConnectionChecker;

import app.deeplink.ActionRouter;
import app.deeplink.Navigator;
import app.deeplink.ParsedLink;
import app.deeplink.ShareLink;

import app.network.GateController;

import push.PendingPushCache;

import app.splash.NavigationRules;
import app.splash.PosterWallLoader;
import app.splash.RetryPolicy;
import app.splash.ScreenState;
import app.splash.SplashViewModel;

import app.ui2.ImageDialog;
import app.ui2.MessageDialog;
import app.ui2.OrientationUtils;
import app.ui2.RtlLocale;
import app.ui2.TextDrawables;

import app.focus.FocusDrawables;

import app.util.TextFormatter;

import app.settings2.PreferenceStore;

import app.ui.binding.SplashBinding;

import container.AppContainer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.feature.downloads.DownloadsActivity;
import com.zenledor.android.feature.gate.GateActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import com.zenledor.android.feature.search.SearchActivity;
import com.zenledor.android.feature.update.ForcedUpdateActivity;
import com.zenledor.android.feature.update.UpdatePromptActivity;
import com.zenledor.android.utils.ToastHelper;

@SuppressLint("CustomSplashScreen")
public class SplashScreenActivity extends AppCompatActivity implements GateController.SkipsGate {

    // Set once the splash screen has routed the user onward.
    private static volatile boolean navigated = false;
    public static boolean isNavigated() { return navigated; }

    private SplashBinding binding;
    private SplashViewModel viewModel;
    private ShareLink pendingContent;

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires. The callback ignores the returned result.
     */
    private final ActivityResultLauncher<Intent> updatePromptLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onUpdateResult(result));

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any resources are read, makes every string and
        // layout lookup in this activity use the wrapped locale.
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen must be installed before super.onCreate, or the system splash
        // theme is not handed over correctly.
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        OrientationUtils.applyOrientation(this);
        // Stops setup if the orientation step left the activity finishing, so no views are
        // inflated and no session load starts for an activity being torn down.
        if (isFinishing()) return;

        RtlLocale.forceRtl(this);
        runFirstTimeSetup();

        binding = SplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Parsed before the view model and click handlers are set up, because the initial load and
        // every retry pass pendingContent != null into loadSession.
        pendingContent = parseContent(getIntent());

        setupViews();
        viewModel = new ViewModelProvider(this).get(SplashViewModel.class);
        viewModel.getScreenState().observe(this, s -> renderState((ScreenState) s));

        // A retained view model already holds a state after a configuration change. The observer
        // above re-renders that state instead of starting a second load.
        if (viewModel.getScreenState().getValue() == null) {
            viewModel.loadSession(pendingContent != null);
        }
    }

    private void setupViews() {
        PosterWallLoader.load(this, binding.posterWall);

        binding.labelThree.setText(
                getString(R.string.on_boarding_txt_label_3, TextFormatter.format("1.2.0")));

        TextDrawables.setStartDrawable(binding.labelOne, R.drawable.ic_reload, 18f, R.color.white2);
        TextDrawables.setStartDrawable(binding.statusText, R.drawable.ic_arrow_next, 18f, R.color.black2);
        TextDrawables.setStartDrawable(binding.titleText, R.drawable.ic_download_check, 18f, R.color.black2);

        binding.footerFrame.setOnClickListener(this::onRetryClick);
        binding.bannerFrame.setOnClickListener(this::onDownloadsClick);
        // The downloads banner is only visible when the DOWNLOADS entitlement is enabled;
        // otherwise it is GONE and takes no space.
        binding.bannerFrame.setVisibility(
                AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS)
                        ? View.VISIBLE : View.GONE);
        binding.contentFrame.setOnClickListener(this::onConnectionCheckClick);

        adjustPosterWidth();

        // On TV the three clickable frames get a focus background so D-pad focus is visible.
        if (AppContainer.getInstance().getDeviceType() == DeviceType.TV) {
            for (View v : new View[]{binding.footerFrame, binding.bannerFrame, binding.contentFrame})
                FocusDrawables.applyFocusBackground(v, 999f);
        }
    }

    /**
     * Width comes from a dimension resource, but TV overrides it with 520dp converted to pixels.
     * For example, density 2.0 gives 1040 px. A non-positive result leaves the layout width
     * untouched.
     */
    private void adjustPosterWidth() {
        int px = getResources().getDimensionPixelSize(R.dimen.splash_poster_width);
        if (AppContainer.getInstance().getDeviceType() == DeviceType.TV)
            px = Math.round(520 * getResources().getDisplayMetrics().density);
        if (px > 0) binding.leftColumn.getLayoutParams().width = px;
    }

    private void onRetryClick(View v) { viewModel.loadSession(pendingContent != null); }

    private void onDownloadsClick(View v) {
        startActivity(DownloadsActivity.createIntent(this));
    }

    private void retryLoad() {
        viewModel.loadSession(pendingContent != null);
    }

    private void onConnectionCheckClick(View v) {
        // retryLoad is handed to the connection check as its callback, so the session reload
        // happens only when the checker invokes it.
        ConnectionChecker.check(this, this::retryLoad);
    }

    private void onUpdateResult(ActivityResult result) {
        // Resumes whatever deferRefresh postponed before the prompt was launched.
        viewModel.resumeIfPending();
    }

    /**
     * Used as the "back" action of the session-revoked dialog. It opens the device-specific login
     * activity in a new task and finishes this screen.
     */
    private void openHome() {
        Intent intent = new Intent(this,
                Navigator.loginActivityFor(AppContainer.getInstance().getDeviceType()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left_to_right, R.anim.slide_from_right_to_left);
    }

    /**
     * Sets the static navigated flag first, so it is true for every destination. A
     * payment_return_key extra overrides any destination except LOGIN and sends the user to
     * PlansActivity with that key.
     */
    private void handleNavigation(NavigationRules.Destination destination) {
        navigated = true;

        String returnKey = getIntent().getStringExtra("payment_return_key");
        if (returnKey != null && destination != NavigationRules.Destination.LOGIN) {
            startActivity(new Intent(this, PlansActivity.class)
                    .putExtra("payment_return_key", returnKey));
            finish();
            return;
        }

        switch (destination) {
            // DETAILS reads pendingContent's value and type, so it relies on content having been
            // parsed in onCreate. The analytics flag is true only when the launch intent carried a
            // data URI.
            case DETAILS: {
                Intent d = new Intent(this, Navigator.detailsActivityFor(AppContainer.getInstance().getDeviceType()));
                d.putExtra("id", pendingContent.value);
                d.putExtra("vType", pendingContent.type);
                d.putExtra("from", "splash");
                AnalyticsEvents.trackPushOpen(getIntent().getData() != null);
                startActivity(d, Navigator.animationBundle(this));
                break;
            }
            case LOGIN: {
                // Taking the pending push discards it, so a queued push is not routed once the
                // user logs in.
                PendingPushCache.getInstance().take();
                Intent intent = new Intent(this,
                        Navigator.loginActivityFor(AppContainer.getInstance().getDeviceType()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_left_to_right, R.anim.slide_from_right_to_left);
                break;
            }
            // Opens the main screen, routes any pending push, then opens search when the "search"
            // extra is non-empty after whitespace normalization. It returns before the finish()
            // below, so this branch does not finish the activity here.
            default:
                Navigator.openMainScreen(this);
                trackPendingReferral();
                String q = ParsedLink.normalizeWhitespace(getIntent().getStringExtra("search"));
                if (!q.isEmpty()) SearchActivity.startWithQuery(this, q);
                return;
        }
        finish();
    }

    /**
     * take() removes the cached entry, so a pending push is tracked and routed at most once. A
     * null entry means nothing is queued.
     */
    private void trackPendingReferral() {
        PendingPushCache.PendingPush entry = PendingPushCache.getInstance().take();
        if (entry == null) return;
        AnalyticsEvents.trackPushOpen(ActionRouter.isTvPairAction(entry.key));
        ActionRouter.route(getApplicationContext(), entry.key, entry.value, entry.payload, null);
    }

    /**
     * A data URI takes precedence: only its path is used and extras are ignored. Without a URI,
     * the "id" and "vType" extras build the link. With neither, null is returned, which
     * loadSession receives as false.
     */
    private static ShareLink parseContent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) return ShareLink.fromShareUrl(data.getPath());
        BaseBundle extras = intent.getExtras();
        if (extras == null) return null;
        return ShareLink.ofTypedId(extras.getString("id"), extras.getString("vType"));
    }

    private void renderState(ScreenState state) {
        // The left column is shown only for ERROR; every other state shows the right column
        // instead.
        boolean showLeft = state.type == ScreenState.StateType.ERROR;
        binding.leftColumn.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        binding.rightColumn.setVisibility(showLeft ? View.GONE : View.VISIBLE);

        switch (state.type) {
            case LOADING:
                binding.progressIndicator.setProgressCompat(state.progress, true);
                // The label switches at 20. Progress 15 shows the "checking" text, while 20 or
                // more shows the regular label.
                binding.labelTwo.setText(state.progress >= 20
                        ? R.string.on_boarding_txt_label_2
                        : R.string.on_boarding_txt_label_2_checking);
                break;
            case GATE: {
                // Any gate reason other than BLOCKED opens the UNOFFICIAL variant.
                GateActivity.GateVariant variant = state.gate == NavigationRules.GateReason.BLOCKED
                        ? GateActivity.GateVariant.BLOCKED
                        : GateActivity.GateVariant.UNOFFICIAL;
                startActivity(GateActivity.createIntent(this, variant));
                finish();
                break;
            }
            case FORCED_UPDATE:
                binding.progressIndicator.setProgress(100);
                startActivity(ForcedUpdateActivity.createIntent(this));
                finish();
                break;
            case UPDATE_PROMPT:
                // Without a version the state is ignored. Otherwise refresh is deferred before
                // launching, so onUpdateResult can resume it.
                if (state.updateVersion != null) {
                    viewModel.deferRefresh();
                    updatePromptLauncher.launch(UpdatePromptActivity.createIntent(this, state.updateVersion));
                }
                break;
            case REGION_BLOCKED:
                binding.progressIndicator.setProgress(100);
                showRegionBlocked();
                break;
            case SESSION_REVOKED:
                showSessionRevoked();
                break;
            case ERROR:
                if (RetryPolicy.decide(state.type, AppContainer.getInstance().getDeviceType())
                        == RetryPolicy.RetryDecision.RETRY) {
                    // Posted so focus is requested after the current layout pass, once the
                    // visibility change above has taken effect.
                    binding.footerFrame.post(binding.footerFrame::requestFocus);
                }
                break;
            case NAVIGATE:
                binding.progressIndicator.setProgress(100);
                // A detail of 0 means no message resource, so no toast is shown.
                if (state.detail != 0) {
                    new ToastHelper(this).showInfo(getString(state.detail));
                }
                if (state.destination != null) handleNavigation(state.destination);
                break;
        }
    }

    // One-time resets, each guarded by its own flag in this screen's preferences.
    private void runFirstTimeSetup() {
        // Each flag defaults to true, so a fresh install runs all three resets. Each flag is
        // written false before its reset runs, so each reset happens once per preferences file.
        SharedPreferences prefs = getSharedPreferences("SplashScreenActivity", MODE_PRIVATE);
        PreferenceStore store = AppContainer.getInstance().getPreferenceStore();

        if (prefs.getBoolean("firstTimee", true)) {
            prefs.edit().putBoolean("firstTimee", false).apply();
            store.putBoolean("LOGGED", false);
        }
        if (prefs.getBoolean("firstTimeinthisversion", true)) {
            prefs.edit().putBoolean("firstTimeinthisversion", false).apply();
            // Clears all Hawk-stored data, not just keys owned by this screen.
            com.orhanobut.hawk.Hawk.deleteAll();
        }
        if (prefs.getBoolean("firstTimeinthisversion2", true)) {
            prefs.edit().putBoolean("firstTimeinthisversion2", false).apply();
            store.putBoolean("SECRET_PROFILE", false);
            store.putBoolean("IS_SHOWED", false);
        }
    }

    /**
     * Pressing OK calls finishAffinity, closing this activity and every activity below it in the
     * same task.
     */
    private void showRegionBlocked() {
        ImageDialog.showImageDialog(this, R.drawable.backarrow,
                R.string.region_block_notice_title,
                R.string.region_block_notice_text,
                R.string.ok,
                this::finishAffinity);
    }

    /**
     * Offers two paths: openHome restarts at the login screen, or viewModel.navigateToDestination
     * lets the view model continue routing.
     */
    private void showSessionRevoked() {
        MessageDialog.showDialogWithButtons(this, R.drawable.bookmark,
                getText(R.string.rest_block_notice_title),
                getText(R.string.rest_block_notice_text),
                R.string.rest_block_notice_back, R.string.ok,
                this::openHome,
                viewModel::navigateToDestination);
    }
}
