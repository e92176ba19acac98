/*
 * Runs the support chat screen: a reversed RecyclerView of message rows fed by SupportViewModel
 * state, plus a text box, an image picker and a refresh button. Each state emission toggles the
 * loading, error and empty views and submits the new rows. Once the diff is applied, it jumps to
 * the newest row if the list was already at its newest end. Scrolling near the oldest rows asks
 * for the next page, and each resume reloads the first page and invalidates the profile cache.
 * Text and image sends go through queueMessage.
 */
package com.zenledor.android.feature.support;

import container.AppContainer;
import app.deeplink.Destination;
import app.ui2.BaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.feature.details.gallery.GalleryActivity;
import com.zenledor.android.utils.ToastHelper;

import java.util.Collections;

public class SupportActivity extends BaseActivity implements Destination.HasDestination {

	private SupportViewModel viewModel;
	private MessageAdapter adapter;
	private RecyclerView list;
	private EditText input;
	private View emptyView;
	private View loadingView;
	private View errorView;

	/**
	 * Registered as a field so the launcher exists before the activity starts; the picker hands
	 * back null when the user cancels.
	 */
	private final ActivityResultLauncher pickImageLauncher =
			registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> sendImage(uri));

	@Override
	protected boolean shouldPadContent() {
		return true;
	}

	@Override
	protected String getNavigationTitle() {
		return "profile";
	}

	@Override
	public Destination getDestination() {
		return Destination.forScreen(Destination.Screen.SUPPORT);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		setupToolbar(findViewById(R.id.toolbar), getString(R.string.menu_support));

		// Lets the bottom bar pad itself for system bars and the keyboard.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_bar), (v, insets) -> applyInsets(v, insets));

		emptyView = findViewById(R.id.empty);
		loadingView = findViewById(R.id.progress);
		errorView = findViewById(R.id.error);
		input = findViewById(R.id.message_input);
		list = findViewById(R.id.messages);

		// Reverse layout puts position 0, the newest row from buildRows, at the bottom, so the
		// highest positions are the oldest rows at the top.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
		list.setLayoutManager(layoutManager);
		adapter = new MessageAdapter(new MessageAdapter.Listener() {
			@Override
			public void onImageClick(String imageUrl) {
				startActivity(GalleryActivity.newIntent(SupportActivity.this,
						Collections.singletonList(imageUrl), 0));
			}

			@Override
			public void onRetry(long localId) {
				viewModel.retryDraft(localId);
			}
		});
		list.setAdapter(adapter);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// Load older messages when close to the end of the list.
				if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
					// Fires on every scroll callback while one of the last three positions is
					// visible. With 40 items that is any position of 37 or more, so loadNextPage
					// may be called repeatedly.
					viewModel.loadNextPage();
				}
			}
		});

		findViewById(R.id.send).setOnClickListener(v -> onSendClick(v));
		findViewById(R.id.attach).setOnClickListener(v -> onAttachClick(v));
		findViewById(R.id.refresh).setOnClickListener(v -> onRefreshClick(v));

		// Created after the listeners, which only read viewModel when they fire.
		viewModel = new ViewModelProvider(this).get(SupportViewModel.class);
		viewModel.getState().observe(this, state -> render(state));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first.
		viewModel.loadFirstPage();
		AppContainer.getInstance().getProfileCache().invalidate();
	}

	private void onSendClick(View v) {
		sendMessage();
	}

	private void onAttachClick(View v) {
		pickImageLauncher.launch("image/*");
	}

	private void onRefreshClick(View v) {
		viewModel.loadFirstPage();
	}

	private void render(SupportViewModel.SupportUiState state) {
		loadingView.setVisibility(state.initialLoading ? View.VISIBLE : View.GONE);
		errorView.setVisibility(state.pageLoading ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(!state.initialLoading && !state.pageLoading && state.items.isEmpty() ? View.VISIBLE : View.GONE);
		// Sampled before the update: being unable to scroll further down means the newest row is
		// in view.
		boolean wasAtBottom = !list.canScrollVertically(1);
		// The callback runs after the diff has been applied, so position 0 already holds the new
		// newest row.
		adapter.submitList(state.items, () -> scrollToLatest(wasAtBottom));
		if (state.errorMessage != null) {
			new ToastHelper(this).showError(state.errorMessage);
			viewModel.refresh();
		}
	}

	private void scrollToLatest(boolean shouldScroll) {
		if (shouldScroll) {
			// Position 0 is the newest row at the bottom of the reversed list.
			list.scrollToPosition(0);
		}
	}

	private void sendMessage() {
		String text = input.getText().toString().trim();
		if (text.isEmpty()) {
			return;
		}
		// Blank input is ignored silently, while short text is rejected with a hint. "hi" has
		// length 2 and shows the toast.
		if (text.length() < 3) {
			new ToastHelper(this).showError(getString(R.string.support_input_hint));
			return;
		}
		// Input is cleared only when the message was queued; otherwise the text stays for the user
		// to edit.
		if (viewModel.queueMessage(text, null)) {
			input.setText("");
			list.scrollToPosition(0);
		}
	}

	private void sendImage(Uri uri) {
		// A null uri from a cancelled picker does nothing; a refused queue shows the one-pending
		// error.
		if (uri != null && !viewModel.queueMessage(null, uri)) {
			new ToastHelper(this).showError(getString(R.string.support_one_pending));
		}
	}

	private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
		// Bottom padding takes the larger of the navigation bar and the keyboard. Bars 48 and
		// keyboard 900 give 900, keeping the input above the keyboard.
		view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
		// Consumed insets are not passed on to the bar's children, so they add no padding of their
		// own.
		return WindowInsetsCompat.CONSUMED;
	}
}
