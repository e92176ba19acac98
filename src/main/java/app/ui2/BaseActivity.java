/*
 * Base activity that fixes a right-to-left layout, the theme and the requested orientation for
 * every subclass, and can wrap the content view in a navigation rail. attachBaseContext swaps in
 * the RTL-configured context first, and onCreate applies the theme before the platform creates the
 * window. The setContentView overloads record the unwrapped content in contentView. onPostCreate
 * then uses it for padding and attaches the TvMiniBar helper, so a subclass must set its content
 * during onCreate for either to take effect. Subclasses steer all of this through the protected
 * hooks, whose defaults turn wrapping, padding and the helper off and leave the back animation on.
 */
package app.ui2;

import com.zenledor.android.R;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.tvremote.TvMiniBar;
import app.tvremote.TvMiniBarDefaults;

import com.zenledor.android.core.ui.nav.NavRailWrapper;

public abstract class BaseActivity extends AppCompatActivity implements TvMiniBar.TvMiniBarHost {

    /**
     * Created only in onPostCreate when shouldCreateHelper returns true; null otherwise, which
     * resetHelper tolerates.
     */
    private TvMiniBar helper;
    /**
     * The subclass's own content view, before any navigation wrapper is put around it.
     */
    private View contentView;

    /**
     * Both conditions are required, and getNavigationTitle returns null by default, so the wrapper
     * appears only when a subclass supplies a title and the resource flag is true.
     */
    private boolean usesNavigationWrapper() {
        return getNavigationTitle() != null && getResources().getBoolean(R.bool.use_navigation_rail);
    }

    /**
     * The resource integer is treated as a dp count and scaled to pixels, for example 24 at
     * density 2.0 gives 48.
     */
    private int getContentInset() {
        int maxInset = getResources().getInteger(R.integer.max_content_inset_percent);
        float density = getResources().getDisplayMetrics().density;
        return Math.round(maxInset * density);
    }

    public static void styleToolbar(AppCompatActivity activity, Toolbar toolbar) {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationContentDescription(R.string.nav_back);
    }

    @Override
    public FrameLayout getContainer() {
        // The parent is only returned while the wrapper is in use, so the mini bar gets the
        // wrapper's FrameLayout and null in the unwrapped layout.
        return usesNavigationWrapper() && contentView != null && contentView.getParent() instanceof FrameLayout
                ? (FrameLayout) contentView.getParent() : null;
    }

    @Override
    public View getAnchorView() {
        return TvMiniBarDefaults.defaultAnchorView(this);
    }

    @Override
    public int getStartInset() {
        return TvMiniBarDefaults.defaultStartInset(this);
    }

    @Override
    public int getBottomSpacing() {
        return TvMiniBarDefaults.defaultBottomSpacing(this);
    }

    @Override
    public boolean isPanelVisible() {
        return TvMiniBarDefaults.defaultPanelVisible(this);
    }

    protected String getNavigationTitle() {
        return null;
    }

    public int getThemeResId() {
        return R.style.AppTheme;
    }

    protected boolean shouldCreateHelper() {
        return false;
    }

    protected boolean shouldPadContent() {
        return false;
    }

    protected boolean shouldAnimateBack() {
        return true;
    }

    protected void setupToolbar(Toolbar toolbar, CharSequence title) {
        styleToolbar(this, toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Applied again after the action bar is set up, so the custom arrow is still the
        // navigation icon once home-as-up is enabled.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    }

    /**
     * Does nothing until onPostCreate has attached the helper.
     */
    protected void resetHelper() {
        if (helper != null) {
            helper.refresh();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the RTL-configured context that
        // RtlLocale builds.
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super.onBackPressed has finished the activity, which
        // is when a pending transition takes effect.
        super.onBackPressed();
        if (shouldAnimateBack()) {
            overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key, so it gets the same
        // animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is built with it.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        OrientationUtils.applyOrientation(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has called setContentView; without a recorded
        // contentView no margins are applied, and the inset is used only when the rail wrapper is
        // present.
        if (shouldPadContent() && contentView != null) {
            ViewMargins.applyScreenMargins(contentView, usesNavigationWrapper() ? getContentInset() : 0);
        }
        if (shouldCreateHelper()) {
            helper = TvMiniBar.attach(this, this);
        }
    }

    @Override
    public void setContentView(View view) {
        // Records the unwrapped view so that padding and getContainer work on it rather than on
        // the wrapper.
        contentView = view;
        super.setContentView(usesNavigationWrapper() ? NavRailWrapper.wrap(this, view, getNavigationTitle()) : view);
    }

    @Override
    public void setContentView(int layoutResId) {
        ViewGroup content = findViewById(android.R.id.content);
        if (usesNavigationWrapper()) {
            // Inflated against the content frame for layout params but not attached, so the
            // single-view overload can wrap it and record it.
            View contentView = getLayoutInflater().inflate(layoutResId, content, false);
            setContentView(contentView);
        } else {
            super.setContentView(layoutResId);
            // Without wrapping, the platform inflates the layout and its first child of the
            // content frame is taken as the content view, or null when the layout is empty.
            contentView = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Routes through the single-view overload so the view is recorded and wrapped here as
        // well.
        view.setLayoutParams(layoutParams);
        setContentView(view);
    }

}
