/*
 * Loads the push inbox from the container's repository and shows it as date-grouped rows, with
 * loading, empty and retry views standing in while there is nothing to list. onResume and showing
 * the fragment again trigger loadInbox, and the loading flag keeps one request in flight. On
 * success the JSON items become messages for showItems, which switches the state views and rebinds
 * only when entry ids change. Focus held by a state view is carried to the new content.
 */
package app.settings;

import com.zenledor.android.R;
import com.google.gson.JsonObject;
import inbox.DateGrouper;
import app.focus.FocusScaler;
import push.PushMessage;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.common.Condition;

import container.AppContainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.network.model.push.InboxResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class InboxFragment extends androidx.fragment.app.Fragment implements Condition
{
    private RecyclerView recyclerView;
    private InboxAdapter adapter;
    private View loadingView;
    private View emptyView;
    private TextView emptyText;
    private View retryView;
    /**
     * Ids of the entries last given to the adapter; null makes the next showItems rebind.
     */
    private List lastIds;
    private boolean loading;
    /**
     * Set after the first successful load; later refreshes keep the list visible and errors leave
     * it in place.
     */
    private boolean loaded;

    private void loadInbox()
    {
        if (loading) return;
        loading = true;

        loadingView.setVisibility(loaded ? View.GONE : View.VISIBLE);
        if (!loaded) emptyView.setVisibility(View.GONE);

        AppContainer.getInstance().getPushRepository().fetchInbox(null, new ApiCallback<InboxResponse>()
        {
            @Override
            public void onSuccess(InboxResponse result)
            {
                loading = false;
                // The view was destroyed while the request ran, so the result is dropped.
                if (recyclerView == null) return;

                List<PushMessage> messages = new ArrayList<>();
                for (JsonObject item : result.items())
                {
                    PushMessage msg = PushMessage.fromJson(item);
                    // Items that PushMessage.fromJson returns null for are skipped.
                    if (msg != null) messages.add(msg);
                }

                showItems(messages);
            }

            @Override
            public void onError(LoadError error)
            {
                loading = false;
                if (recyclerView == null) return;

                // Focus is read before loadingView is hidden so it can be handed to the retry
                // view.
                boolean wasLoadingFocused = loadingView.isFocused();

                if (!loaded)
                {
                    emptyText.setText(R.string.inbox_login_needed);
                    retryView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    if (wasLoadingFocused) retryView.requestFocus();
                }
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private void showItems(List<PushMessage> messages)
    {
        // Focus is captured before the state views change visibility, so it can be passed to the
        // empty view or the list.
        boolean wasFocusedOnLoading = loadingView.isFocused();
        boolean wasFocused = wasFocusedOnLoading || emptyView.isFocused();

        loaded = true;
        boolean isEmpty = messages.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        if (isEmpty && wasFocused) emptyView.requestFocus();
        if (isEmpty) emptyText.setText(R.string.inbox_empty);

        // Grouping uses the current time and the device's default time zone.
        List<DateGrouper.InboxEntry> entries = DateGrouper.group(messages, System.currentTimeMillis(), TimeZone.getDefault());
        List<Object> ids = new ArrayList<>(entries.size());
        for (DateGrouper.InboxEntry entry : entries)
        {
            ids.add(entry.getId());
        }

        // Only rebind when the set of entries actually changed
        if (!ids.equals(lastIds))
        {
            lastIds = ids;
            adapter.setItems(entries);
        }

        if (!isEmpty && wasFocused)
        {
            // Posted so the new rows are attached as children before a focusable one is searched
            // for.
            recyclerView.post(this::requestFocusOnFirst);
        }
    }

    private void requestFocusOnFirst()
    {
        View firstFocusable = recyclerView == null ? null : findFocusableChild();
        if (firstFocusable != null) firstFocusable.requestFocus();
    }

    /**
     * Returns the first attached child that is focusable, or null; only children currently laid
     * out are checked, not every adapter position.
     */
    private View findFocusableChild()
    {
        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            if (recyclerView.getChildAt(i).isFocusable())
            {
                return recyclerView.getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.inbox_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading_view_06ee);
        emptyView = view.findViewById(R.id.empty_view_06f0);
        emptyText = view.findViewById(R.id.empty_text_06f1);
        retryView = view.findViewById(R.id.retry_view);
        recyclerView = view.findViewById(R.id.recycler_view_06ed);
        adapter = new InboxAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        FocusScaler.applyFocusScale(retryView);
        retryView.setOnClickListener(this::onRetryClick);

        // A fresh view starts unloaded with no ids, so the first result always rebinds the new
        // adapter.
        loaded = false;
        lastIds = null;
        loadingView.setFocusable(true);
        emptyView.setFocusable(true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Callbacks test recyclerView for null to ignore late results; loading is cleared so the
        // next view can fetch even if a request was still pending.
        recyclerView.setAdapter(null);
        adapter = null;
        recyclerView = null;
        loading = false;
    }

    @Override
    public void onHiddenChanged(boolean visible)
    {
        super.onHiddenChanged(visible);
        // The argument is true when the fragment becomes hidden, so this reloads only when it is
        // shown again while resumed.
        if (!visible && isResumed() && recyclerView != null)
        {
            loadInbox();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!isHidden()) loadInbox();
    }

    private void onRetryClick(View v)
    {
        loadInbox();
    }

    /**
     * Takes focus from the first focusable row, else the retry, empty or loading view, whichever
     * is visible first; false before the view exists.
     */
    @Override
    public boolean test()
    {
        if (recyclerView == null) return false;
        View firstFocusable = findFocusableChild();
        if (firstFocusable != null) return firstFocusable.requestFocus();
        if (retryView.getVisibility() == View.VISIBLE) return retryView.requestFocus();
        if (emptyView.getVisibility() == View.VISIBLE) return emptyView.requestFocus();
        if (loadingView.getVisibility() == View.VISIBLE) return loadingView.requestFocus();
        return false;
    }
}
