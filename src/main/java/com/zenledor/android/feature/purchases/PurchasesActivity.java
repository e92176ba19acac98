/*
 * Shows the user's purchases in a three-column grid and redraws the screen from each
 * PurchasesState that PurchasesViewModel emits. A refresh is requested on every resume, on
 * swipe-to-refresh and on the retry button. render() switches between the progress, error and
 * content containers and hands the loaded data to PurchasesAdapter. While content is present, an
 * error is shown as a toast only when it is a different object from the one seen in the previous
 * render. When the activity was started with a "from" extra, back goes to the main screen instead
 * of closing this one.
 */
package com.zenledor.android.feature.purchases;

import app.deeplink.Navigator;
import app.network.LoadError;
import app.purchases.PurchasesState;
import app.purchases.PurchasesViewModel;
import app.session.SessionManager;
import app.ui2.BaseActivity;
import app.ui2.Initials;

import grid.ColumnLayouts;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenledor.android.R;
import com.zenledor.android.network.model.purchases.Purchases;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public class PurchasesActivity extends BaseActivity {

    private PurchasesViewModel viewModel;
    private PurchasesAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View progressView;
    private View errorView;
    private TextView errorText;
    /**
     * Non-null only when the launching intent carried a "from" extra; onBackPressed checks it.
     */
    private String fromSource;
    /**
     * The error from the previous render, compared by reference so that re-emitting the same error
     * object does not repeat the toast.
     */
    private LoadError lastError;

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_purchases);

        setupToolbar(findViewById(R.id.appbar_default_toolbar), getString(R.string.purchases));
        fromSource = getIntent().getStringExtra("from");

        refreshLayout = findViewById(R.id.container);
        progressView = findViewById(R.id.progressContainer);
        errorView = findViewById(R.id.errorContainer);
        errorText = findViewById(R.id.errorText);

        adapter = new PurchasesAdapter(this::openHelp);
        RecyclerView recyclerView = findViewById(R.id.content);
        // Only purchase item rows share a line three across; status, header and empty rows span
        // the full width through isFullSpan.
        ColumnLayouts.setupGrid(recyclerView, 3, this::isFullSpan);
        recyclerView.setAdapter(adapter);
        viewModel = new ViewModelProvider(this).get(PurchasesViewModel.class);

        refreshLayout.setColorSchemeResources(R.color.purple_500);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorContent);
        // viewModel must already be assigned here, because the method reference reads its receiver
        // when it is created, and a null receiver throws.
        refreshLayout.setOnRefreshListener(viewModel::refresh);
        findViewById(R.id.retry).setOnClickListener(this::onRetryClicked);

        // Bound to this activity's lifecycle, so render runs only while the activity is started.
        viewModel.getState().observe(this, this::render);
    }

    @Override
    public void onBackPressed() {
        if (fromSource == null) {
            super.onBackPressed();
        } else {
            Navigator.openMainScreen(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also covers the first start, since onResume follows onCreate.
        viewModel.refresh();
    }

    private void openHelp() {
        Navigator.openPlans(this);
    }

    private boolean isFullSpan(int position) {
        // Delegates to the adapter's current list, so position must be valid in the list most
        // recently applied.
        return !adapter.isPurchaseItem(position);
    }

    private void onRetryClicked(View view) {
        viewModel.refresh();
    }

    private void render(PurchasesState state) {
        progressView.setVisibility(state.isLoading() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state.hasError() ? View.VISIBLE : View.GONE);
        // The refresh container holds the list, so content is hidden unless isRefreshing() is
        // true; the spinner animates only when the refreshing flag is also set.
        refreshLayout.setVisibility(state.isRefreshing() ? View.VISIBLE : View.GONE);
        refreshLayout.setRefreshing(state.refreshing && state.isRefreshing());

        // When there is no error the old message stays in errorText, but its container is hidden.
        if (state.hasError() && state.error != null) {
            errorText.setText(getErrorMessage(state.error));
        }

        Purchases purchases = state.purchases;
        if (purchases != null) {
            adapter.setContent(purchases, state.sections, getUserName());
            // Example: two emissions carrying the same error object give one toast. lastError is
            // updated below even when purchases is null, so an error first seen without content is
            // not toasted later.
            if (state.error != null && state.error != lastError) {
                new ToastHelper(this).showError(getErrorMessage(state.error));
            }
        }
        lastError = state.error;
    }

    private String getErrorMessage(LoadError error) {
        // Only SERVER_MESSAGE errors use their own text; any other type, or a null or empty
        // message, falls back to the generic purchase_error string.
        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE ? error.getMessage() : null;
        return message == null || message.isEmpty() ? getString(R.string.purchase_error) : message;
    }

    /**
     * Returns initials rather than a name: the trimmed account name, or the trimmed email when the
     * name is blank. "" is returned when both are blank, and the status row then shows its
     * placeholder. Example: name "  " and email "x@y" gives the initials of "x@y".
     */
    private String getUserName() {
        SessionManager authStore = AppContainer.getInstance().getAuthStore();
        String name = trimToEmpty(authStore.getName());
        if (name.isEmpty()) {
            name = trimToEmpty(authStore.getEmail());
        }
        return name.isEmpty() ? "" : Initials.fromName(name).getInitials();
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
