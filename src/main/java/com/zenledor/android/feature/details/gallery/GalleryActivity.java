/*
 * Shows a full-screen, swipeable viewer for a list of image URLs passed in the intent, with a page
 * counter, optional dots and thumbnail strip, a download button and drag-to-dismiss. The two
 * factory methods pick the mode: plain, or shared-element, which also carries transition names and
 * a small thumbnail size. onCreate wires a ViewPager2 to PageAdapter, whose ImageLoadListener
 * reports when the start page's image arrives so showChrome can start the postponed enter
 * transition and fade in the background and overlay. Each page change flows through updatePage to
 * the counter, dots and thumbnails. dismiss resets zoom, fades out and has the enter
 * SharedElementCallback map the current image back to its transition name.
 */
package com.zenledor.android.feature.details.gallery;

import app.focus.KeyAction;
import app.focus.KeyMapper;
import app.gallery.NavigationPolicy;
import app.gallery.PagerMath;
import app.ui2.BaseActivity;
import app.util.TextFormatter;

import container.AppContainer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenledor.android.R;
import com.zenledor.android.core.ui.DismissLayout;
import com.zenledor.android.core.ui.ZoomImageView;
import com.zenledor.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GalleryActivity extends BaseActivity {

    private DismissLayout dismissLayout;
    private ViewPager2 pager;
    private View overlay;
    private TextView counterText;
    private LinearLayout dotsLayout;
    private View downloadButton;
    private RecyclerView thumbnailList;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Holds the "urls" extra; it is non-empty once onCreate passes its check, and it is indexed by
     * the pager's current item.
     */
    private List urls;
    /**
     * Stays empty unless shared-element mode supplies names that match urls one for one, so a
     * position < size check pairs each page with its name.
     */
    private List transitionNames = Collections.emptyList();
    private boolean sharedElement;
    /**
     * Set once by dismiss and never cleared; it blocks a second dismiss and tells the shared
     * element callback to remap to the page now shown.
     */
    private boolean dismissing;
    private boolean keyNavEnabled;
    /**
     * Becomes true when the background and overlay have faded in, or at once when no transition is
     * postponed, so showChrome does its work only once. The trigger can be an image load, a
     * failure or the one-second timeout.
     */
    private boolean chromeShown;
    /**
     * A mutated copy of the dismiss layout's background, so alpha changes here do not reach other
     * users of the same drawable.
     */
    private Drawable background;
    private ValueAnimator fadeAnimator;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));
    private final Runnable showChromeTask = () -> showChrome();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are mapped. NavigationPolicy picks the target page from the action,
        // the current item, the page count and the layout direction; a negative result means no
        // page change.
        if (keyNavEnabled && pager != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean rtl = pager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            KeyAction action = KeyMapper.mapKeyEvent(event);
            int target = NavigationPolicy.pageForKey(action,
                    pager.getCurrentItem(), urls.size(), rtl);
            if (target >= 0) {
                pager.setCurrentItem(target, true);
                return true;
            }
            // left/right are consumed even when there is no page to move to
            if (action == KeyAction.LEFT || action == KeyAction.RIGHT) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public int getThemeResId() { return R.style.AppTheme_Fullscreen; }

    @Override
    protected boolean shouldAnimateBack() { return false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // A missing or empty list finishes the activity at once, so every later use of urls has at
        // least one entry.
        List incoming = getIntent().getStringArrayListExtra("urls");
        if (incoming == null || incoming.isEmpty()) {
            finish();
            return;
        }
        urls = incoming;
        sharedElement = getIntent().getIntExtra("mode", 0) == 1;
        List names = getIntent().getStringArrayListExtra("transition_names");
        // Names are kept only when the counts match; otherwise transitionNames stays empty and the
        // postponed transition below is skipped.
        if (sharedElement && names != null && names.size() == urls.size()) {
            transitionNames = names;
        }

        dismissLayout = findViewById(R.id.gallery_dismiss);
        pager = findViewById(R.id.gallery_pager);
        overlay = findViewById(R.id.gallery_overlay);
        counterText = findViewById(R.id.gallery_counter);
        dotsLayout = findViewById(R.id.gallery_dots);
        downloadButton = findViewById(R.id.gallery_download);
        thumbnailList = findViewById(R.id.gallery_thumbnails);
        downloadButton.setOnClickListener(v -> onDownloadClick(v));
        AppContainer component = AppContainer.getInstance();
        downloadButton.setVisibility(NavigationPolicy.isDownloadVisible(component.getEntitlements())
                ? View.VISIBLE : View.GONE);
        keyNavEnabled = NavigationPolicy.isKeyNavigationEnabled(component.getDeviceType());
        background = dismissLayout.getBackground().mutate();
        findViewById(R.id.gallery_close).setOnClickListener(v -> onDismissClick(v));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { dismiss(); }
        });

        // After recreation the saved page wins over the intent's index.
        int restored = savedInstanceState != null
                ? savedInstanceState.getInt("page") : getIntent().getIntExtra("index", 0);
        // Clamped to the range 0 to size - 1; with 3 urls, an index of 7 gives 2 and -1 gives 0.
        int start = Math.max(0, Math.min(urls.size() - 1, restored));

        // Hold the shared element transition until the image is loaded, at most one second
        if (sharedElement && savedInstanceState == null && !transitionNames.isEmpty()) {
            supportPostponeEnterTransition();
            background.setAlpha(0);
            overlay.setAlpha(0f);
            // showChromeTask is the fallback if no load listener fires first; showChrome removes
            // it again.
            dismissLayout.postDelayed(showChromeTask, 1000);
        } else {
            // With no postponed transition the chrome counts as already shown, so later showChrome
            // calls do nothing.
            chromeShown = true;
        }

        // The mapping is replaced only while dismissing, so the return transition targets the page
        // now shown rather than the one opened; on enter the default mapping stays.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> views) {
                if (dismissing) {
                    fillSelection(names, views);
                }
            }
        });

        // start is passed as currentIndex so that only that page's loads trigger showChrome.
        PageAdapter adapter = new PageAdapter(Glide.with(this), start,
                getIntent().getIntExtra("thumb_width", 0),
                getIntent().getIntExtra("thumb_height", 0));
        pager.setAdapter(adapter);
        adapter.submitList(urls);
        counterText.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);

        // Thumbnails appear only in plain mode with more than one image; dots appear with
        // thumbnails, or in shared-element mode with exactly two images.
        boolean showThumbnails = !sharedElement && urls.size() > 1;
        setDotsVisible(showThumbnails || (sharedElement && urls.size() == 2));
        if (showThumbnails) {
            setupThumbnails(start);
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updatePage(position);
                resetOtherZoom(position);
            }
        });
        // Called directly so the counter and dots are set even when start is 0 and setCurrentItem
        // below selects nothing new.
        updatePage(start);
        pager.setCurrentItem(start, false);

        dismissLayout.setCallback(new DismissLayout.DismissCallback() {
            @Override
            public void onDrag(float progress, float translationY) {
                // The running fade is cancelled first so its animator cannot overwrite the drag's
                // alpha. Progress 0.5 gives a background alpha of round(127.5) = 128 and an
                // overlay alpha of 0.5.
                cancelFade();
                background.setAlpha(Math.round(255f * (1f - progress)));
                overlay.setAlpha(1f - progress);
            }

            @Override
            public void onDismissed(boolean toBottom) {
                // A drag out toward the bottom closes the viewer; any other release fades both
                // layers back to full over 200 ms.
                if (toBottom) {
                    dismiss();
                } else {
                    animateBackground(1f);
                    overlay.animate().alpha(1f).setDuration(200).start();
                }
            }

            @Override
            public boolean isGestureHandled() {
                // Reports true while the current page's image is zoomed, and false when no holder
                // is bound for the current item.
                PageHolder holder = currentHolder();
                return holder != null && holder.image.isZoomed();
            }
        });
    }

    private void onDownloadClick(View v) {
        downloadIfAllowed();
    }

    private void onDismissClick(View v) {
        dismiss();
    }

    private void onPermissionResult(Boolean isGranted) {
        // Comparing against TRUE treats a null result as a denial.
        if (Boolean.TRUE.equals(isGranted)) {
            download();
        } else {
            new ToastHelper(this).showError(getString(R.string.gallery_storage_denied));
        }
    }

    /**
     * Animates the integer alpha from the background's current alpha to alpha * 255; for example,
     * 1f targets 255 over 200 ms. Cancelling first keeps one animator writing the alpha.
     */
    private void animateBackground(float alpha) {
        cancelFade();
        fadeAnimator = ValueAnimator.ofInt(background.getAlpha(), Math.round(alpha * 255f));
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(a -> onFadeUpdate(a));
        fadeAnimator.start();
    }

    private void onFadeUpdate(ValueAnimator a) {
        background.setAlpha((Integer) a.getAnimatedValue());
    }

    private void cancelFade() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    private void dismiss() {
        if (dismissing) {
            return;
        }
        // The image is unzoomed before the return transition starts. supportFinishAfterTransition
        // runs a return transition when one exists and otherwise just finishes.
        dismissing = true;
        PageHolder holder = currentHolder();
        if (holder != null && holder.image.isZoomed()) {
            holder.image.resetZoom();
        }
        overlay.animate().alpha(0f).setDuration(100).start();
        animateBackground(0f);
        supportFinishAfterTransition();
    }

    /**
     * Clears the framework's mapping. It then maps only the current page's name to its image, and
     * only if a holder is bound and a name exists for that index; otherwise both stay empty.
     */
    private void fillSelection(List names, Map views) {
        names.clear();
        views.clear();
        int index = pager.getCurrentItem();
        PageHolder holder = currentHolder();
        if (holder == null || index >= transitionNames.size()) {
            return;
        }
        String name = (String) transitionNames.get(index);
        names.add(name);
        views.put(name, holder.image);
    }

    private PageHolder currentHolder() {
        // Takes the pager's child at index 0 as its internal RecyclerView. The lookup yields null
        // when the current page is not laid out.
        RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder instanceof PageHolder ? (PageHolder) holder : null;
    }

    private void updatePage(int position) {
        // The counter is 1-based: position 0 of 5 passes the formatted "1" and "5" into
        // gallery_page.
        counterText.setText(getString(R.string.gallery_page,
                TextFormatter.formatNumber(position + 1), TextFormatter.formatNumber(urls.size())));
        updateDots(PagerMath.activeDot(urls.size(), position));
        if (thumbnailAdapter != null) {
            thumbnailAdapter.setSelectedIndex(position);
            thumbnailList.smoothScrollToPosition(position);
        }
    }

    /**
     * Resets zoom on every attached page except the selected one, so swiping back shows an
     * unzoomed image; pages that are not attached are reset when they are bound.
     */
    private void resetOtherZoom(int currentPosition) {
        RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof PageHolder && holder.getBindingAdapterPosition() != currentPosition) {
                ((PageHolder) holder).image.resetZoom();
            }
        }
    }

    private void setOverlayVisible(boolean visible) {
        overlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showChrome() {
        if (chromeShown) {
            return;
        }
        chromeShown = true;
        // The timeout is dropped once the chrome is shown early, so it cannot fire again later.
        dismissLayout.removeCallbacks(showChromeTask);
        supportStartPostponedEnterTransition();
        animateBackground(1f);
        overlay.animate().alpha(1f).setDuration(200).start();
    }

    private void toggleChrome() {
        // Shows the overlay when it is partly transparent or hidden, otherwise hides it. It is
        // made visible first so a fade-in can be seen, and the end action sets the final
        // visibility after the fade.
        boolean show = overlay.getAlpha() < 1f || overlay.getVisibility() != View.VISIBLE;
        overlay.setVisibility(View.VISIBLE);
        overlay.animate()
                .alpha(show ? 1f : 0f)
                .setDuration(200)
                .withEndAction(() -> setOverlayVisible(show))
                .start();
    }

    static final class PageHolder extends RecyclerView.ViewHolder {
        final ZoomImageView image;
        final View progress;

        PageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gallery_image);
            progress = itemView.findViewById(R.id.gallery_progress);
        }
    }

    private final class PageAdapter extends ListAdapter {
        private final RequestManager requestManager;
        /**
         * Fixed at creation to the start page; only loads at this position call showChrome.
         */
        private final int currentIndex;
        private final int thumbWidth;
        private final int thumbHeight;

        PageAdapter(RequestManager requestManager, int currentIndex, int thumbWidth, int thumbHeight) {
            super(getDiffCallback());
            this.requestManager = requestManager;
            this.currentIndex = currentIndex;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PageHolder holder = new PageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_page, parent, false));
            holder.image.setOnSingleTap(() -> toggleChrome());
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PageHolder holder = (PageHolder) viewHolder;
            // Holders are recycled, so zoom and progress state left from an earlier page are
            // cleared before binding.
            holder.image.resetZoom();
            holder.progress.setVisibility(View.GONE);
            // Positions with no name get null, so a recycled view does not keep an old transition
            // name.
            ViewCompat.setTransitionName(holder.image, position < transitionNames.size()
                    ? (String) transitionNames.get(position) : null);
            String url = (String) getItem(position);
            boolean current = position == currentIndex;
            ImageLoadListener listener = new ImageLoadListener(holder, current);
            // The full image is capped at 2048 by 2048 with CENTER_INSIDE downsampling, and
            // dontAnimate turns off Glide's display animation.
            RequestBuilder<Drawable> request = requestManager.load(url)
                    .override(2048, 2048)
                    .downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.CENTER_INSIDE)
                    .dontAnimate().listener(listener);
            // In shared-element mode with a known thumbnail size, a small request at that size
            // loads first. Its listener has no holder, so a thumbnail of the start page can
            // already call showChrome on success but does nothing on failure.
            if (sharedElement && thumbWidth > 0 && thumbHeight > 0) {
                RequestBuilder<Drawable> thumbnail = requestManager.load(url)
                        .override(thumbWidth, thumbHeight).dontAnimate()
                        .listener(new ImageLoadListener(null, current));
                request.thumbnail(thumbnail).into(holder.image);
            } else {
                request.into(holder.image);
            }
        }
    }

    private final class ImageLoadListener implements RequestListener<Drawable> {
        private final PageHolder holder;
        private final boolean isCurrent;

        ImageLoadListener(PageHolder holder, boolean isCurrent) {
            this.holder = holder;
            this.isCurrent = isCurrent;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
            if (holder != null) {
                holder.progress.setVisibility(View.VISIBLE);
            }
            // A failed full image on the start page also shows the chrome, so the transition does
            // not wait for the one-second timeout.
            if (isCurrent && holder != null) {
                showChrome();
            }
            // Returning false lets Glide still apply the result or the error to the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            if (holder != null) {
                holder.progress.setVisibility(View.GONE);
            }
            if (isCurrent) {
                // Either the full image or the thumbnail of the start page triggers showChrome,
                // posted to the dismiss layout's message queue.
                dismissLayout.post(() -> showChrome());
            }
            return false;
        }
    }

    static final class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbImage;
        final View selectedMark;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.gallery_thumb);
            selectedMark = itemView.findViewById(R.id.gallery_thumb_mark);
        }
    }

    private final class ThumbnailAdapter extends ListAdapter {
        private final RequestManager requestManager;
        private int selectedIndex;

        ThumbnailAdapter(RequestManager requestManager, int selectedIndex) {
            super(getDiffCallback());
            this.requestManager = requestManager;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ThumbnailHolder holder = new ThumbnailHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_thumb, parent, false));
            holder.itemView.setClipToOutline(true);
            holder.itemView.setOnClickListener(v -> onThumbClick(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindThumb((ThumbnailHolder) viewHolder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position,
                                     List payloads) {
            // A non-empty payload comes from setSelectedIndex and only refreshes the selection
            // mark, without reloading the image.
            if (payloads.isEmpty()) {
                bindThumb((ThumbnailHolder) viewHolder, position);
            } else {
                ((ThumbnailHolder) viewHolder).selectedMark
                        .setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Notifies both the old and the new index with a payload; moving from 2 to 5 rebinds only
         * items 2 and 5 through the payload path.
         */
        void setSelectedIndex(int index) {
            if (index == selectedIndex) {
                return;
            }
            int previous = selectedIndex;
            selectedIndex = index;
            notifyItemChanged(previous, Boolean.TRUE);
            notifyItemChanged(selectedIndex, Boolean.TRUE);
        }

        private void bindThumb(ThumbnailHolder holder, int position) {
            holder.selectedMark.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            requestManager.load((String) getItem(position))
                    .override(dp(72), dp(44))
                    .centerCrop()
                    .into(holder.thumbImage);
        }

        private void onThumbClick(ThumbnailHolder holder, View v) {
            // The position is NO_POSITION while the adapter is being updated, and the click is
            // ignored then.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                pager.setCurrentItem(position, true);
            }
        }
    }

    private void setupThumbnails(int currentIndex) {
        thumbnailAdapter = new ThumbnailAdapter(Glide.with(this), currentIndex);
        thumbnailList.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailAdapter.submitList(urls);
        thumbnailList.setVisibility(View.VISIBLE);
        thumbnailList.scrollToPosition(currentIndex);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) dotsLayout.getLayoutParams();
        // The dots are lifted 78 dp so they sit above the thumbnail strip.
        params.bottomMargin = dp(78);
        dotsLayout.setLayoutParams(params);
    }

    private void setDotsVisible(boolean visible) {
        dotsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        // Adds PagerMath.dotCount dots, each 6 dp wide with a 6 dp gap before every dot after the
        // first; updateDots styles them afterwards.
        int dots = PagerMath.dotCount(urls.size());
        for (int i = 0; i < dots; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) {
                params.setMarginStart(dp(6));
            }
            dotsLayout.addView(dot, params);
        }
    }

    /**
     * Gives the active dot a width of 22 dp and the others 6 dp, each with a new rounded drawable.
     * An index that matches no dot leaves all of them inactive.
     */
    private void updateDots(int activeDot) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            View dot = dotsLayout.getChildAt(i);
            boolean active = i == activeDot;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(3));
            background.setColor(ContextCompat.getColor(this,
                    active ? R.color.dot_active : R.color.dot_inactive));
            dot.setBackground(background);
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            params.width = active ? dp(22) : dp(6);
            dot.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels and rounds; at a density of 2.75, dp(6) = round(16.5) = 17.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Items are URL strings, and equality decides both identity and content.
     */
    private static final DiffUtil.ItemCallback<String> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<String>() {
        @Override
        public boolean areItemsTheSame(String oldItem, String newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(String oldItem, String newItem) {
            return oldItem.equals(newItem);
        }
    };

    private static DiffUtil.ItemCallback<String> getDiffCallback() {
        return DIFF_CALLBACK;
    }

    private void downloadIfAllowed() {
        // Permission is asked only when GallerySaver reports legacy storage and write access is
        // missing; a grant comes back through onPermissionResult to download.
        if (GallerySaver.isLegacyStorage()
                && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            download();
        }
    }

    private void download() {
        // The button's enabled state serves as an in-flight guard: it stays disabled and dimmed
        // until onDownloadResult turns it back on. The current page's URL is saved.
        if (!downloadButton.isEnabled()) {
            return;
        }
        downloadButton.setEnabled(false);
        downloadButton.setAlpha(0.5f);
        GallerySaver.save(this, (String) urls.get(pager.getCurrentItem()),
                success -> onDownloadResult(success));
    }

    private void onDownloadResult(boolean success) {
        // A result can arrive after the activity is leaving; the view and toast updates are
        // skipped then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        downloadButton.setEnabled(true);
        downloadButton.setAlpha(1f);
        if (success) {
            new ToastHelper(this).showSuccess(getString(R.string.gallery_saved));
        } else {
            new ToastHelper(this).showError(getString(R.string.gallery_save_failed));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            // Read back as "page" in onCreate.
            outState.putInt("page", pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout and stops any fade so neither runs against a destroyed
        // activity.
        if (dismissLayout != null) {
            dismissLayout.removeCallbacks(showChromeTask);
        }
        cancelFade();
        super.onDestroy();
    }

    public static Intent newIntent(Context context, List urls, int index) {
        // Plain mode (0) carries no transition names, so no enter transition is postponed.
        return new Intent(context, GalleryActivity.class)
                .putStringArrayListExtra("urls", new ArrayList(urls))
                .putExtra("index", index)
                .putExtra("mode", 0);
    }

    public static Intent newTransitionIntent(Context context, PosterSources.SourceSelection selection,
                                             int thumbWidth, int thumbHeight) {
        // Mode 1 carries the selection's labels as transition names and its primaryIndex as the
        // start page, plus the size for the thumbnail request.
        return new Intent(context, GalleryActivity.class)
                .putStringArrayListExtra("urls", new ArrayList(selection.urls))
                .putExtra("index", selection.primaryIndex)
                .putExtra("mode", 1)
                .putStringArrayListExtra("transition_names", new ArrayList(selection.labels))
                .putExtra("thumb_width", thumbWidth)
                .putExtra("thumb_height", thumbHeight);
    }
}
