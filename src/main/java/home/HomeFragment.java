/*
 * Home screen fed by BrowseViewModel: each HomeState goes through renderState. Off TV, a
 * SectionAdapter receives the raw sections; on TV, RowMapper turns them into rows for RowsAdapter,
 * and the first load binds a hero card and moves focus into the list once. Focusing a card
 * schedules a hero update after a 200 ms debounce. Clicks from either adapter are routed to
 * Navigator, ActionRouter, the action dialog or the activity's QueryListener. View-bound state is
 * cleared in onDestroyView, so a recreated view binds its hero and takes focus again.
 */
package home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.PosterItem;
import app.browse.BrowseQuery;
import app.catalog.CatalogAdapter;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.deeplink.ActionRouter;
import app.deeplink.Navigator;
import app.details.FavoriteController;
import app.focus.FocusHelper;
import app.focus.FocusScaler;
import app.home.BrowseViewModel;
import app.home.HeroDependencies;
import app.home.HomeListener;
import app.home.RowAdapters;
import app.home.SectionAdapter;
import app.home.HomeSection;
import app.home.HomeState;
import app.home.MediaActionSheet;
import app.home.SectionAction;
import app.home.Slide;
import app.ui.common.LabelResources;
import app.ui.common.QueryListener;
import app.ui2.ConsumableValue;
import app.watch.EpisodeProgress;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.GenreCard;
import entitlements.DeviceType;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Collections;
import java.util.List;

public class HomeFragment extends Fragment implements CatalogAdapter.CatalogListener, HomeListener {

    private ImageView heroImage;
    private TextView titleView;
    private TextView ratingView;
    private TextView synopsisView;
    private TextView genreView;
    private View progressView;
    private View contentView;
    private RecyclerView recyclerView;
    /**
     * Rows adapter, attached only when no SectionAdapter was created, that is on TV devices.
     */
    private RowsAdapter adapter;
    /** Phones show the home sections with the hero carousel; TV keeps the focus rows. */
    private SectionAdapter sections;
    private RequestManager requestManager;
    private BrowseViewModel viewModel;
    private RowMapper rowMapper;
    private FavoriteController favoriteController;

    /**
     * Card currently shown in the hero panel. It is null until the first bind and reset with the
     * view.
     */
    private CatalogItem heroItem;
    /**
     * URL last handed to Glide for the hero image. bindHero compares against it to skip reloading
     * the same image.
     */
    private String heroImageUrl;
    /**
     * Set once focus has been posted into the list, so later row updates don't pull focus back.
     */
    private boolean focusScheduled;

    /**
     * Latest focused card waiting for the debounced hero update. Each focus replaces it, so only
     * the last one within the delay gets bound.
     */
    private CatalogItem pendingHero;
    /**
     * Kept as a single instance so removeCallbacks can cancel an earlier post of the same
     * runnable.
     */
    private final Runnable focusRunnable = () -> refreshHero();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDestroyView() {
        // A pending hero update is dropped so it can't run after the view is gone. The reset
        // fields let the next view bind its hero and take focus again.
        if (recyclerView != null) {
            recyclerView.removeCallbacks(focusRunnable);
        }
        heroItem = null;
        heroImageUrl = null;
        focusScheduled = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the watch repository to refresh whenever the screen returns to the foreground.
        AppContainer.getInstance().getWatchRepository().refresh(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        heroImage = view.findViewById(R.id.iv_background);
        titleView = view.findViewById(R.id.movie_home_title);
        ratingView = view.findViewById(R.id.movie_home_rating);
        synopsisView = view.findViewById(R.id.movie_home_sinopse);
        genreView = view.findViewById(R.id.txt_movie_home_genres);
        progressView = view.findViewById(R.id.pb_home_progress);
        contentView = view.findViewById(R.id.content_scrollview);
        recyclerView = view.findViewById(R.id.rv_list_category);
        View retryButton = view.findViewById(R.id.btn_retry_reconnect_home);

        FocusScaler.applyFocusScale(retryButton);

        requestManager = Glide.with(this);
        // Row text is resolved through the fragment's resources, so RowMapper itself holds no
        // Context.
        rowMapper = new RowMapper(new RowMapper.StringSource() {
            @Override
            public String get(int resId) {
                return getString(resId);
            }

            @Override
            public String format(int resId, Object arg) {
                return getString(resId, arg);
            }
        });
        adapter = new RowsAdapter(requestManager, this);
        recyclerView.setLayoutManager(new CenteringLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        if (AppContainer.getInstance().getDeviceType() != DeviceType.TV) {
            sections = new SectionAdapter(RowAdapters.buildAdapters(new HeroDependencies(this, requestManager)));
            // The focused-card hero is the TV's; the phone's hero is the carousel row.
            view.findViewById(R.id.home_tv_hero).setVisibility(View.GONE);
        }
        // Only one adapter is attached: the section adapter where it exists, otherwise the rows
        // adapter.
        recyclerView.setAdapter(sections != null ? sections : adapter);

        viewModel = new ViewModelProvider(this).get(BrowseViewModel.class);
        favoriteController = new FavoriteController(requireActivity(), AppContainer.getInstance().getFavoritesFolderRepository());

        retryButton.setOnClickListener(this::onRetryClick);

        // Both observers follow the view lifecycle, so they stop at onDestroyView and are
        // registered again for a new view.
        viewModel.getState().observe(getViewLifecycleOwner(), this::renderState);
        viewModel.getMessages().observe(getViewLifecycleOwner(), this::showMessage);
    }

    @Override
    public void onItemFocus(CatalogItem item, int position) {
        View focused = recyclerView.getFocusedChild();
        // The accessibility label uses the adapter position of the focused row, not the position
        // argument of the card.
        if (getView() != null && focused != null) {
            LabelResources.setAccessibleLabel(getView(),
                    LabelResources.getItemHintRes(recyclerView.getChildAdapterPosition(focused), item));
        }

        // See-more and pill cards update the label but never replace the hero.
        if (item.kind == CatalogItem.ItemKind.MORE || item.kind == CatalogItem.ItemKind.PILL) {
            return;
        }

        // Debounce: each focus cancels the previous post and schedules a new one. Moving quickly
        // across cards therefore binds only the card still focused 200 ms after the last move.
        pendingHero = item;
        recyclerView.removeCallbacks(focusRunnable);
        recyclerView.postDelayed(focusRunnable, 200);
    }

    @Override
    public void onItemClick(CatalogItem item, int position) {
        Object tag = item.tag;

        // Dispatch is by the tag's runtime type, and the first matching branch wins. A null tag or
        // a tag of any other type does nothing.
        if (tag instanceof PosterItem) {
            PosterItem poster = (PosterItem) tag;
            Navigator.openDetails(requireContext(), poster.type, poster.id);
        } else if (tag instanceof EpisodeProgress) {
            showActions((EpisodeProgress) tag);
        } else if (tag instanceof Slide) {
            Slide slide = (Slide) tag;
            // Playable slides open details directly; others go through ActionRouter with their URL
            // and title.
            if (slide.isPlayable()) {
                Navigator.openDetails(requireContext(), slide.actionType, slide.actionId);
            } else {
                ActionRouter.route(requireContext(), slide.actionType, slide.actionId, slide.actionUrl, slide.title);
            }
        } else if (tag instanceof HomeSection.ShortcutItem) {
            HomeSection.ShortcutItem shortcut = (HomeSection.ShortcutItem) tag;
            Navigator.openCatalog(requireContext(), shortcut.title, shortcut.key, BrowseQuery.defaultFilter());
        } else if (tag instanceof CatalogItemFactory.GenreRef) {
            CatalogItemFactory.GenreRef ref = (CatalogItemFactory.GenreRef) tag;
            Navigator.openTitleCatalog(requireContext(), ref.card.getId(), ref.card.getName(), ref.source);
        } else if (tag instanceof HomeSection) {
            openRow((HomeSection) tag);
        }
    }

    // HomeListener: the phone's home sections.

    @Override
    public void onHeroClick(EpisodeProgress item) {
        Navigator.openDetailsResume(requireContext(), item.type, item.id, true);
    }

    @Override
    public void onTop10Click(PosterItem item) {
        Navigator.openDetails(requireContext(), item.type, item.id);
    }

    @Override
    public void onTypeSelected(String type) {
        viewModel.setSortOrder(type);
    }

    @Override
    public void onPlay(EpisodeProgress item) {
        showActions(item);
    }

    @Override
    public void onSectionItemClick(HomeSection section) {
        openRow(section);
    }

    @Override
    public void onSectionHeaderClick(Slide slide) {
        if (slide.isPlayable()) {
            Navigator.openDetails(requireContext(), slide.actionType, slide.actionId);
        } else {
            onSectionMore(slide);
        }
    }

    @Override
    public void onSectionToggle(Slide slide, ToggleCallback callback) {
        // The heart flips the favourite: the known (or checked) state decides between add and remove.
        viewModel.checkFavorite(slide.actionId, current -> favoriteController.toggle(slide.actionId, current, added -> {
            viewModel.cacheFavorite(slide.actionId, added);
            callback.onResult(added);
        }));
    }

    @Override
    public void onSectionRetry(Slide slide) {
        onSectionMore(slide);
    }

    @Override
    public void onSectionFilter(Slide slide, ToggleCallback callback) {
        // Only reports the current favourite state; nothing is changed.
        viewModel.checkFavorite(slide.actionId, callback);
    }

    @Override
    public void onSectionMore(Slide slide) {
        ActionRouter.route(requireContext(), slide.actionType, slide.actionId, slide.actionUrl, slide.title);
    }

    @Override
    public void onGenreClick(GenreCard genre, String type) {
        Navigator.openTitleCatalog(requireContext(), genre.getId(), genre.getName(), type);
    }

    @Override
    public void onGenreSelected(String genre) {
        viewModel.search(genre);
    }

    @Override
    public void onShortcutClick(HomeSection.ShortcutItem shortcut) {
        Navigator.openCatalog(requireContext(), shortcut.title, shortcut.key, BrowseQuery.defaultFilter());
    }

    private void renderState(HomeState state) {
        // showProgress drives the progress view and showError drives the retry content.
        progressView.setVisibility(state.showProgress ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state.showError ? View.VISIBLE : View.GONE);
        // Rows are built whenever there is no error, even when the section adapter is in use. The
        // list is focusable only when at least one row results.
        List rows = state.showError
                ? Collections.emptyList()
                : rowMapper.buildSections(state.items);
        recyclerView.setFocusable(!rows.isEmpty());

        if (sections != null) {
            // The section adapter gets the raw sections (empty on error). The rows adapter gets
            // the mapped rows, with onRowsLoaded passed as its callback.
            sections.submit(state.showError ? Collections.emptyList() : state.items, null);
        } else {
            adapter.submit(rows, () -> onRowsLoaded(rows));
        }

        if (state.showError) {
            // On error, focus moves into the retry content in a posted step rather than
            // immediately.
            contentView.post(() -> animateContent());
        }
    }

    private void refreshHero() {
        // Runs from the delayed post and does nothing once the view is gone.
        if (pendingHero != null && getView() != null) {
            bindHero(pendingHero);
        }
    }

    private void onRetryClick(View v) {
        viewModel.refresh();
    }

    private void showMessage(ConsumableValue message) {
        Integer textId = (Integer) message.take();
        // A null id from take() shows no toast.
        if (textId != null) {
            new ToastHelper(requireContext()).showError(getString(textId));
        }
    }

    private void focusRecycler() {
        // Moves focus only when the list doesn't already hold it.
        if (recyclerView != null && !recyclerView.hasFocus()) {
            FocusHelper.focusFirstChild(recyclerView);
        }
    }

    private void onRowsLoaded(List rows) {
        if (!isAdded() || getView() == null) {
            return;
        }
        // Nothing is bound until the first row has at least one card.
        if (rows.isEmpty() || ((ImpressionSet) rows.get(0)).items.isEmpty()) {
            return;
        }

        // The first card of the first row seeds the hero only while no card has been bound, so
        // later reloads keep the card chosen by focus.
        if (heroItem == null) {
            bindHero((CatalogItem) ((ImpressionSet) rows.get(0)).items.get(0));
        }
        // Move focus into the list only once.
        if (!focusScheduled && isVisible()) {
            focusScheduled = true;
            recyclerView.post(this::focusRecycler);
        }
    }

    private void animateContent() {
        FocusHelper.focusFirstChild((ViewGroup) contentView);
    }

    private void showActions(EpisodeProgress progress) {
        // Play opens details, add-to-watchlist opens details in resume mode, and remove deletes
        // the entry from the watch repository.
        ActionDialogs.createDialog(this, progress, new MediaActionSheet.MediaActionListener() {
            @Override
            public void onPlay() {
                Navigator.openDetails(requireContext(), progress.type, progress.id);
            }

            @Override
            public void onAddToWatchlist() {
                Navigator.openDetailsResume(requireContext(), progress.type, progress.id, true);
            }

            @Override
            public void onRemove() {
                AppContainer.getInstance().getWatchRepository().removeItem(progress.type, progress.id);
            }
        });
    }

    private void openRow(HomeSection section) {
        SectionAction action = SectionAction.of(section);
        // Only CONTINUE, GENRES and CATALOG targets lead anywhere; any other target is ignored.
        switch (action.target) {
            case CONTINUE:
                openSection("history");
                break;
            case GENRES:
                openSection("genres");
                break;
            case CATALOG:
                action.open(requireContext());
                break;
            default:
                break;
        }
    }

    /**
     * History and genre targets are handed to the hosting activity as a query string instead of
     * opening a screen here.
     */
    private void openSection(String query) {
        // Nothing happens when the activity is not a QueryListener.
        if (getActivity() instanceof QueryListener) {
            ((QueryListener) getActivity()).onQueryChanged(query);
        }
    }

    private void bindHero(CatalogItem item) {
        heroItem = item;
        titleView.setText(item.title);
        // An empty rating clears and hides the rating view; otherwise the view shows "IMDb "
        // followed by the rating.
        ratingView.setText(item.imdbRating.isEmpty() ? "" : "IMDb " + item.imdbRating);
        ratingView.setVisibility(item.imdbRating.isEmpty() ? View.GONE : View.VISIBLE);
        synopsisView.setText(item.extra);
        genreView.setText(item.description);
        genreView.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);

        String url = item.getDisplayImageUrl();
        // Text is rebound on every call, but the image request is skipped when the URL equals the
        // last one loaded. This avoids a reload and cross-fade of the same image.
        if (url.equals(heroImageUrl)) {
            return;
        }
        heroImageUrl = url;
        // Load a 16:9 image at most 1280 px wide.
        int displayWidth = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
        // Example: a 1920 px display gives 1280 x 720, and a 1080 px display gives 1080 x 607
        // (9720 / 16, truncated). The max with 1 keeps the size positive.
        int width = Math.min(1280, displayWidth);
        int height = width * 9 / 16;
        // An empty URL is passed to Glide as null rather than as an empty string.
        requestManager
                .load(url.isEmpty() ? null : url)
                .override(width, height)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade(250))
                .into(heroImage);
    }
}
