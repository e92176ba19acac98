/*
 * Displays the signed-in user's favorites in a paged poster grid, with a row of folder chips above
 * it that chooses which folder is listed. The ListRow view model holds the current
 * FavoritesPageRequest and the folder list. Its LiveData drive onFoldersLoaded and onStateChanged,
 * which rebuild the chips and title and refresh the PagedLoader; the PagedLoader in turn calls
 * loadFavorites with the request's folder and page. Row moves report back through onFolderResult,
 * and folder deletions through FolderSelectCallback, which patch the grid or reset the filter.
 * lastVersion mirrors the repository's mutation count, so onResume reloads only after changes made
 * elsewhere.
 */
package com.zenledor.android.feature.favorites;

import retrofit2.Call;
import app.browse.PosterItem;
import app.ui.binding.ListScreenBinding;
import app.deeplink.Navigator;
import app.network.ApiCallback;
import app.ui2.BaseActivity;
import app.ui2.GridSpanUtils;
import app.ui2.PagedLoader;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.network.model.favorites.FolderDto;
import com.zenledor.android.network.model.favorites.FolderListResponse;

import java.util.ArrayList;
import java.util.List;

import container.AppContainer;

import support.DownloadStatus;
import folders.FavoriteItem;
import folders.FavoritesPageRequest;
import folders.FolderLabels;
import folders.FolderMapper;
import folders.FolderPrompts;
import folders.FolderResults;
import folders.ListRow;

/**
 * Favorites browser for folder counts and move/remove actions.
 */
public class FavoritesActivity extends BaseActivity {

    /**
     * Binder owned by this activity.
     */
    private ListScreenBinding binding;
    /**
     * View model owned by this activity.
     */
    private ListRow viewModel;
    /**
     * Adapter reused by this component.
     */
    private FavoritesAdapter adapter;
    /**
     * Paginator owned by this component.
     */
    private PagedLoader paginator;
    /**
     * Last loaded folder list.
     */
    private FolderListResponse folderList;
    /**
     * Favorites shown in the grid.
     */
    private final List<FavoriteItem> items = new ArrayList<>();
    /**
     * Profile version last seen; a change triggers a refresh.
     */
    private int lastVersion;

    /**
     * Created once per activity and handed to the folder menu; it reaches back into this activity
     * through the static setLastVersion and getViewModel helpers.
     */
    private final FolderActionMenu.FolderActionListener folderCallbacks = new FavoritesFolderActionListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ListScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar(binding.toolbar, getString(R.string.nav_favorites));

        // Signed-out users see only a message. viewModel, adapter and paginator stay null, which
        // is why onResume and onDestroy check paginator before using it.
        if (!AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            binding.chipScroll.setVisibility(View.GONE);
            binding.closeButton.setVisibility(View.GONE);
            binding.subtitleText.setText(R.string.favorites_login_required);
            binding.titleText.setVisibility(View.GONE);
            binding.listContainer.setVisibility(View.VISIBLE);
            return;
        }

        viewModel = new ViewModelProvider(this).get(ListRow.class);

        // The adapter reads the same items list that the paginator fills, so any direct change to
        // items here must be followed by a notify call on the adapter.
        adapter = new FavoritesAdapter(items, Glide.with(this), new FavoritesAdapter.Listener() {
            @Override
            public void onOpen(FavoriteItem item) {
                Navigator.openDetails(FavoritesActivity.this, item.poster.type, item.poster.id);
            }

            @Override
            public void onRemove(FavoriteItem item) {
                openFolderActionsFor(item);
            }
        });

        binding.itemsList.setLayoutManager(new GridLayoutManager(this,
                GridSpanUtils.computeColumnCount(getResources(), R.integer.poster_grid_columns)));
        binding.itemsList.setAdapter(adapter);

        // The PagedLoader fills the shared items list and asks loadFavorites for each page, using
        // the given views for refresh, loading, empty and footer states.
        paginator = new PagedLoader(
                new PagedLoader.Views(binding.itemsList, binding.refreshLayout,
                        binding.loadingIndicator, binding.listContainer,
                        binding.subtitleText, binding.footerProgress),
                items, adapter, this::loadFavorites, true);

        // closeButton opens the type and sort filter dialog, and retryButton opens the menu for
        // the selected folder.
        binding.closeButton.setOnClickListener(this::onCreateFolderClicked);
        binding.retryButton.setOnClickListener(this::onEditClicked);

        // The casts assume these LiveData deliver a FolderListResponse and a FavoritesPageRequest
        // respectively.
        viewModel.getFoldersLiveData().observe(this, response -> onFoldersLoaded((FolderListResponse) response));
        viewModel.getRequestLiveData().observe(this, request -> onStateChanged((FavoritesPageRequest) request));

        viewModel.load();

        // The count is recorded here so that the first onResume sees no change and does not
        // refresh on top of the load that was just started.
        lastVersion = AppContainer.getInstance().getFavoritesFolderRepository().getMutationCount();
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (paginator != null) paginator.cancelRequest();
    }

    /**
     * Refreshes when the profile version changed since it was last seen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int ver = AppContainer.getInstance().getFavoritesFolderRepository().getMutationCount();
        // For example, if another screen moved a favorite and raised the count from 4 to 5,
        // returning here refreshes the grid once and stores 5.
        if (paginator != null && ver != lastVersion) {
            lastVersion = ver;
            paginator.refresh();
        }
    }

    /**
     * Builds the call from the current request: it uses the request's API folder id and the
     * request with the page applied, and maps the raw list into FavoriteItems through FolderMapper
     * before the paginator sees it.
     */
    private Call loadFavorites(int page, ApiCallback callback) {
        return AppContainer.getInstance().getFavoritesFolderRepository().getFavoriteList(viewModel.getRequest().getApiFolderId(), viewModel.getRequest().withPage(page),
                ApiCallback.mapped(callback, list -> FolderMapper.map((List) list))
        );
    }

    private void onCreateFolderClicked(View view) {
        FilterDialogs.showFilterDialog(this, viewModel.getRequest(), viewModel::applyFilter);
    }

    private void onEditClicked(View view) {
        // Does nothing when the request has no folder id or that id is not in the loaded folder
        // list.
        FolderDto selectedFolder = selectedFolder();
        if (selectedFolder == null) return;

        FolderActionMenu.showFolderMenu(this, selectedFolder, folderCallbacks);
    }

    private void onFoldersLoaded(FolderListResponse response) {
        folderList = response;
        // When isVisible() holds but the selected folder id is no longer among the loaded folders,
        // the filter falls back to "all"; otherwise the chips and title are redrawn straight away
        // from the new list.
        if (viewModel.getRequest().isVisible() && selectedFolder() == null) {
            viewModel.setFilter("all");
        } else {
            rebuildFolderTabs();
            updateTitle();
        }
    }

    private void onStateChanged(FavoritesPageRequest request) {
        // Every request change shows the folder-edit button only while isVisible() holds, redraws
        // chips and title, and refreshes the paginator.
        binding.retryButton.setVisibility(request.isVisible() ? View.VISIBLE : View.GONE);
        rebuildFolderTabs();
        updateTitle();
        paginator.refresh();
    }

    /**
     * Syncs one move result with the visible folder and count.
     */
    private void onFolderResult(FavoriteItem item, DownloadStatus status) {
        // The item is found by equals; if it is already gone from the list, only the version and
        // the result message are updated.
        int index = items.indexOf(item);
        if (index >= 0) {
            // A successful move into a folder the current request still covers keeps the row and
            // updates its folderId. Any other status removes it; for example, a move from folder 3
            // to folder 5 while only folder 3 is shown drops the row.
            if (status.isSuccess() && viewModel.getRequest().containsFolder(status.folderId)) {
                item.folderId = status.folderId;
            } else {
                items.remove(index);
                adapter.notifyItemRemoved(index);
                // When the last row goes, the paginator is refreshed rather than leaving an empty
                // grid.
                if (items.isEmpty()) paginator.refresh();
            }
        }

        // Taking the new mutation count stops the next onResume from reloading for a change this
        // screen has already applied.
        lastVersion = AppContainer.getInstance().getFavoritesFolderRepository().getMutationCount();
        // The retry action reopens the folder picker for the same item.
        FolderResults.showResult(this, status, () -> retryFolderActions(item));
    }

    private void retryFolderActions(FavoriteItem item) {
        openFolderActions(item);
    }

    /**
     * Folder-tab click handler.
     */
    private void onFilterClicked(FolderRowBuilder.FolderRow tab, View view) {
        viewModel.setFilter(tab.key);
    }

    private void selectFolder(FolderDto folder) {
        viewModel.setFilter(String.valueOf(folder.id));
    }

    private void onAddFolderClicked(View view) {
        FolderPrompts.createFolder(this, folder -> selectFolder(folder));
    }

    private void scrollToView(View view) {
        // Centres the chip in the strip. For example, a 1080px strip and a 200px chip leave 880px
        // spare, so a chip at left 1500 scrolls to 1500 - 440 = 1060; smoothScrollTo clamps values
        // past either end.
        int spareWidth = binding.chipScroll.getWidth() - view.getWidth();
        int scrollX = view.getLeft() - (spareWidth / 2);
        binding.chipScroll.smoothScrollTo(scrollX, 0);
    }

    /**
     * Opens Folder Actions for a favorite row.
     */
    private void openFolderActionsFor(FavoriteItem item) {
        openFolderActions(item);
    }

    private void openFolderActions(FavoriteItem item) {
        PosterItem poster = item.poster;
        FavoriteFolderPicker.show(this, poster.id, poster.title,
                status -> onFolderResult(item, status));
    }

    /**
     * Rebuilds the horizontal folder chips.
     */
    private void rebuildFolderTabs() {
        // All chips are removed first, so repeated calls never duplicate them; while the folder
        // list has not loaded, the row stays empty, add chip included.
        binding.headerContainer.removeAllViews();
        if (folderList == null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        View selectedView = null;
        // FolderRowBuilder works out the labels, counts and the selected row from the folder list
        // and request; the two strings are the new-badge text and the all-scope label.
        for (FolderRowBuilder.FolderRow tab : FolderRowBuilder.buildFolderRows(folderList,
                viewModel.getRequest(), getString(R.string.folder_badge_new),
                getString(R.string.favorites_filter_scope_all))) {
            View chip = inflater.inflate(R.layout.item_folder_tab, binding.headerContainer, false);
            TextView name = chip.findViewById(R.id.text_folder_name);
            TextView count = chip.findViewById(R.id.text_folder_count);
            name.setText(tab.label);
            count.setText(tab.countText);
            chip.setContentDescription(tab.display);
            chip.setSelected(tab.selected);
            chip.setOnClickListener(button -> onFilterClicked(tab, button));
            binding.headerContainer.addView(chip);
            if (tab.selected) selectedView = chip;
        }

        // The add chip reuses the tab layout with a dashed background, bold blue text and no
        // count, and is always placed last.
        View add = inflater.inflate(R.layout.item_folder_tab, binding.headerContainer, false);
        add.setBackgroundResource(R.drawable.bg_tab_dashed);
        TextView name = add.findViewById(R.id.text_folder_name);
        name.setText(R.string.folder_add_label);
        name.setTextColor(ContextCompat.getColor(this, R.color.ios_blue));
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_add, 0, 0, 0);
        add.findViewById(R.id.text_folder_count).setVisibility(View.GONE);
        add.setOnClickListener(this::onAddFolderClicked);
        binding.headerContainer.addView(add);

        if (selectedView != null) {
            View target = selectedView;
            // Scrolling is posted because the newly added chips have no width or position until
            // the next layout pass.
            binding.chipScroll.post(() -> scrollToView(target));
        }
    }

    private void updateTitle() {
        FavoritesPageRequest request = viewModel.getRequest();
        FolderDto selectedFolder = selectedFolder();
        // Scope "all" hides the folder title and uses the general empty message. Any other scope
        // shows the selected folder's name, or the other-folder label when selectedFolder() finds
        // no match.
        boolean all = "all".equals(request.getScope());
        paginator.setQuery(getString(all
                ? R.string.empty_favorites : R.string.empty_favorites_folder));
        binding.titleText.setVisibility(all ? View.GONE : View.VISIBLE);
        binding.titleText.setText(getString(R.string.folders_selected_folder,
                FolderLabels.format(selectedFolder != null
                        ? selectedFolder.name : getString(R.string.folder_other_name))));
    }

    private FolderDto selectedFolder() {
        Integer folderId = viewModel.getRequest().getFolderId();
        // Returns null when the request has no folder id or the folders have not loaded yet.
        if (folderId == null || folderList == null) return null;

        for (FolderDto folder : folderList.folders()) {
            if (folder.id == folderId) return folder;
        }
        return null;
    }

    /**
     * Package-level hooks that let FolderSelectCallback reach these private fields.
     */
    static void setLastVersion(FavoritesActivity activity, int version) {
        activity.lastVersion = version;
    }

    static ListRow getViewModel(FavoritesActivity activity) {
        return activity.viewModel;
    }

}
