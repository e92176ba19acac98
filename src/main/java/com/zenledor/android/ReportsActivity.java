/*
 * Shows the user's reports in a swipe-to-refresh list driven by ReportsViewModel's LiveData. Each
 * emitted ReportsState picks which of the loading, error, empty and list views is visible, and
 * each new item list is mapped by ReportMapper before it goes to the adapter. Pull-to-refresh and
 * the retry button both call loadReports, while loadIfNeeded starts loading at creation. lastItems
 * and lastError remember what was already rendered, so a repeated state neither rebuilds the list
 * nor repeats a toast.
 */
package com.zenledor.android;

import app.network.LoadError;
import app.ui2.BaseActivity;
import app.util.PersianDate;

import reports.ReportAdapter;
import reports.ReportMapper;
import reports.ReportsState;
import reports.ReportsViewModel;

import state.EmptyStateHelper;

import com.zenledor.android.utils.ToastHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.TimeZone;

public class ReportsActivity extends BaseActivity {

    private ReportsViewModel viewModel;
    private ReportAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView errorText;

    /**
     * Compared by reference in renderState: a state carrying the same list object is not mapped
     * again.
     */
    private List lastItems;
    /**
     * The last error shown as a toast; the same error object is not toasted twice.
     */
    private LoadError lastError;

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.reports));

        swipeRefreshLayout = findViewById(R.id.refreshLayout);
        loadingView = findViewById(R.id.loadingView);
        emptyView = findViewById(R.id.emptyView);
        errorView = findViewById(R.id.errorView);
        errorText = findViewById(R.id.errorText);

        EmptyStateHelper.bind(emptyView, R.drawable.ic_empty_reports,
                R.string.reports_empty, R.string.reports_empty_hint);

        adapter = new ReportAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // ViewModelProvider scopes the view model to this activity, so it outlives configuration
        // changes such as rotation.
        viewModel = new ViewModelProvider(this).get(ReportsViewModel.class);

        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_surface);
        swipeRefreshLayout.setOnRefreshListener(viewModel::loadReports);
        findViewById(R.id.retryButton).setOnClickListener(this::onRetryClick);

        // LiveData delivers its current state to this observer once the activity is started, so
        // renderState also runs for a state set before this observer was added.
        viewModel.getResults().observe(this, this::renderState);
        viewModel.loadIfNeeded();
    }
    private void onRetryClick(View view) {
        viewModel.loadReports();
    }

    private void renderState(ReportsState state) {
        loadingView.setVisibility(state.isRefreshing() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state.hasError() ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state.isEmpty() ? View.VISIBLE : View.GONE);

        swipeRefreshLayout.setVisibility(state.hasItems() ? View.VISIBLE : View.GONE);
        // The pull-to-refresh spinner is shown only while the list is visible; without items,
        // loadingView covers the loading state instead.
        swipeRefreshLayout.setRefreshing(state.refreshing && state.hasItems());

        if (state.hasError() && state.error != null) {
            errorText.setText(getErrorMessage(state.error));
        }

        // With items on screen, an error is reported as a toast because the list stays in place;
        // the reference check limits each error object to one toast.
        if (state.error != null && state.hasItems() && state.error != lastError) {
            lastError = state.error;
            new ToastHelper(this).showError(getErrorMessage(state.error));
        }

        List items = state.items;
        if (items != null && items != lastItems) {
            lastItems = items;
            // The current year is taken from PersianDate in the device's default time zone and
            // passed to ReportMapper together with the default and unknown labels.
            PersianDate today = PersianDate.fromMillis(System.currentTimeMillis(),
                    TimeZone.getDefault());
            adapter.submitList(ReportMapper.buildItems(state.items, today.getYear(),
                    new ReportMapper.ReportDefaults(getString(R.string.report_default),
                            getString(R.string.report_unknown))));
        }
    }

    private String getErrorMessage(LoadError error) {
        // Only non-empty SERVER_MESSAGE text is shown as is; other errors fall back to
        // error_reports.
        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                ? error.getMessage() : null;
        if (message == null || message.isEmpty()) {
            return getString(R.string.error_reports);
        }
        return message;
    }
}
