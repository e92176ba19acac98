/*
 * Binds the home list's hero row: a ViewPager2 carousel of slides, a dots strip showing
 * auto-advance progress, a backdrop image and a details area filled by HeroItemBinder. bindRow
 * adjusts the row height and submits the slides. Once the diff is applied, updateCount binds the
 * centered slide, passes the count to the dots and the AutoScrollController, preloads the next
 * images and starts the progress loop. The controller advances pages. Touches pause it, page
 * selection restarts its cycle, and attach, detach and visibility callbacks feed its other
 * conditions. autoScrollTask repaints dot progress every 50 ms while the timer runs, and the
 * autoScrolling flag keeps that loop single.
 */
package app.hero;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.zenledor.android.R;
import com.zenledor.android.feature.home.hero.HeroDotsView;

import java.util.List;

import app.home.HeroDependencies;
import app.home.HomeRow;
import app.home.HomeSection;
import app.home.RowBindings;
import app.home.Slide;

public final class HeroDelegate implements HomeRow {
    private final HeroDependencies deps;

    public HeroDelegate(@NonNull HeroDependencies deps) { this.deps = deps; }

    @Override
    public HomeSection.SectionType getSectionType() { return HomeSection.SectionType.HERO; }

    @Override
    public void recycle(@NonNull RecyclerView.ViewHolder viewHolder) {
        RowBindings.bindRow(this, viewHolder);
    }

    @Override
    public void bind(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull HomeSection section) {
        bindRow((HeroViewHolder) viewHolder, section);
    }

    public void bindRow(@NonNull HeroViewHolder holder, @NonNull HomeSection section) {
        List<Slide> slides = section.slides;
        holder.updateHeight(slides);
        // The commit callback runs after the new list is in the adapter, so updateCount reads the
        // new slides and their count, not the old ones.
        holder.adapter.submitList(slides, () -> updateCount(holder, slides));
    }

    private static void updateCount(@NonNull HeroViewHolder holder, @NonNull List<Slide> slides) {
        holder.bindCurrent();
        holder.dotsView.setCount(slides.size());
        holder.autoScroller.setItemCount(slides.size());
        holder.prefetchNext();
        holder.startAutoScroll();
    }

    @Override
    public HeroViewHolder createHolder(@NonNull ViewGroup parent) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.home_hero, parent, false);
        return new HeroViewHolder(view, new HeroPagerAdapter(deps), deps);
    }

    public static final class HeroViewHolder extends RecyclerView.ViewHolder {
        final HeroPagerAdapter adapter;
        private final HeroDependencies dependencies;
        final ViewPager2 pager;
        final HeroDotsView dotsView;
        private final ImageView backdropImage;
        private final HeroItemBinder heroBinder;
        final AutoScrollController autoScroller;

        private boolean autoScrolling;

        private final HeroDependencies.HeroActions actionsListener;
        private final Runnable refreshTask;

        /**
         * Example: at 50 ms per frame, one 4500 ms cycle gives about 90 progress repaints. If the
         * timer is stopped, the task paints once and leaves autoScrolling false, so the next
         * startAutoScroll can start the loop again.
         */
        private final Runnable autoScrollTask = new Runnable() {
            @Override public void run() {
                autoScrolling = false;
                dotsView.setActiveProgress(pager.getCurrentItem(), autoScroller.progress());
                if (autoScroller.isRunning()) {
                    autoScrolling = true;
                    dotsView.postOnAnimationDelayed(this, 50L);
                }
            }
        };

        HeroViewHolder(@NonNull View view, @NonNull HeroPagerAdapter adapter,
                       @NonNull HeroDependencies dependencies) {
            super(view);
            this.adapter = adapter;
            this.dependencies = dependencies;

            pager = view.findViewById(R.id.hero_pager);
            dotsView = view.findViewById(R.id.hero_dots);
            backdropImage = view.findViewById(R.id.hero_backdrop);
            heroBinder = new HeroItemBinder(view, dependencies.listener);

            pager.setAdapter(adapter);
            setupPager(view);

            adapter.setItemClickListener(this::onDotClick);

            autoScroller = new AutoScrollController(
                AutoScrollController.createDefaultClock(),
                this::advanceToNext
            );

            // Each listener is kept in a field so the same object is passed to attach and to
            // detach, letting the dependencies match it for removal.
            actionsListener = this::onVisibilityChanged;
            refreshTask = heroBinder::refreshFavorite;

            ((RecyclerView) pager.getChildAt(0)).addOnItemTouchListener(
                new RecyclerView.SimpleOnItemTouchListener() {
                    @Override public boolean onInterceptTouchEvent(
                            @NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // DOWN pauses the timer and UP or CANCEL resumes it. Returning false
                        // leaves the swipe to the pager, and startAutoScroll repaints the dots at
                        // once.
                        int action = e.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN) {
                            autoScroller.setPaused(true);
                        } else if (action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_CANCEL) {
                            autoScroller.setPaused(false);
                        }
                        startAutoScroll();
                        return false;
                    }
               }
            );

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override public void onPageSelected(int position) {
                    bindCurrent();
                    // Any selected page, whether swiped, clicked or auto-advanced, gets a full
                    // 4500 ms cycle.
                    autoScroller.reset();
                    prefetchNext();
                    startAutoScroll();
                }
            });

            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@NonNull View v) {
                    dependencies.attachActions(actionsListener);
                    dependencies.attachRefresh(refreshTask);
                    autoScroller.setAttached(true);
                    startAutoScroll();
                }

                @Override
                public void onViewDetachedFromWindow(@NonNull View v) {
                    dependencies.detachActions(actionsListener);
                    dependencies.detachRefresh(refreshTask);
                    autoScroller.setAttached(false);
                    // The polling callback is removed and the flag is cleared, so
                    // onViewAttachedToWindow can start a new loop.
                    dotsView.removeCallbacks(autoScrollTask);
                    autoScrolling = false;
                }
            });
        }

        private void advanceToNext() {
            int count = adapter.getItemCount();
            if (count < 2) return;
            // Example: with 5 items and current item 4, next is 0 and smoothScroll is false, so
            // the wrap jumps back instead of animating across every page.
            int next = (pager.getCurrentItem() + 1) % count;
            pager.setCurrentItem(next, next != 0);
        }

        private void onVisibilityChanged(boolean visible) {
            autoScroller.setVisible(visible);
            startAutoScroll();
        }

        private void adjustPadding(int backdropWidth, RecyclerView rv, View v,
                int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Example: a 1080 px pager with a 600 px backdrop gives 240 px on each side, centering
            // one page and leaving neighbours visible because clipping to padding is off. Padding
            // is set only when it differs, and the transform request is posted so pages are
            // restyled with the new geometry.
            int padding = Math.max(0, ((right - left) - backdropWidth) / 2);
            if (rv.getPaddingLeft() != padding) {
                rv.setPadding(padding, 0, padding, 0);
                pager.post(pager::requestTransform);
            }
        }

        /**
         * Reached through the adapter's thumbnail click. A side page is scrolled to the centre,
         * while the centered page opens its slide or, if not playable, asks for a retry.
         */
        private void onDotClick(int position) {
            int current = pager.getCurrentItem();
            if (position != current) {
                pager.setCurrentItem(position, true);
                return;
            }
            Slide slide = adapter.getCurrentList().get(position);
            if (slide.isPlayable()) {
                dependencies.listener.onSectionHeaderClick(slide);
            } else {
                dependencies.listener.onSectionRetry(slide);
            }
        }

        private void setupPager(@NonNull View view) {
            RecyclerView rv = (RecyclerView) pager.getChildAt(0);
            rv.setClipToPadding(false);
            rv.setClipChildren(false);
            // Two pages kept on each side cover the offsets the transformer still draws, since
            // CarouselTransforms fades alpha to zero only from offset 2.5.
            pager.setOffscreenPageLimit(2);
            pager.setPageTransformer(new CarouselPageTransformer());

            int backdropWidth = view.getResources()
                .getDimensionPixelSize(R.dimen.carousel_backdrop_width);
            pager.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    adjustPadding(backdropWidth, rv, v, left, top, right, bottom,
                            oldLeft, oldTop, oldRight, oldBottom)
            );
        }

        void updateHeight(@NonNull List<Slide> slides) {
            // The whole list is checked, so the row height stays the same while paging. The amount
            // removed is what HeroItemBinder returns when no slide has text.
            boolean hasDesc = HeroItemBinder.anyHasText(slides);
            int shrink = heroBinder.applyDescriptionVisibility(hasDesc);
            int base = itemView.getResources().getDimensionPixelSize(R.dimen.hero_height);
            int targetHeight = base - shrink;
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if (lp != null && lp.height != targetHeight) {
                lp.height = targetHeight;
                itemView.setLayoutParams(lp);
            }
        }

        /**
         * Builds the next slide's backdrop and thumbnail requests the same way onBindViewHolder
         * and bindCurrent do (URL, size and centerCrop), so those later loads can reuse the
         * preloaded results. Wraps to item 0 after the last one.
         */
        void prefetchNext() {
            int count = adapter.getItemCount();
            if (count <= 1) return;

            int currentItem = pager.getCurrentItem();
            int nextIndex = (currentItem + 1) % count;

            Slide nextSlide = adapter.getCurrentList().get(nextIndex);

            Resources resources = itemView.getResources();
            int w = resources.getDimensionPixelSize(R.dimen.carousel_backdrop_width);
            int h = resources.getDimensionPixelSize(R.dimen.carousel_backdrop_height);

            adapter.loadBackdrop(nextSlide, w, h).preload();
            adapter.loadThumbnail(nextSlide).preload();
        }

        void bindCurrent() {
            List<Slide> items = adapter.getCurrentList();
            int position = pager.getCurrentItem();
            // The range check keeps an empty or shrunken list, or a pager position not yet
            // updated, from throwing.
            if (position >= 0 && position < items.size()) {
                Slide slide = items.get(position);
                heroBinder.bind(slide);

                // The backdrop uses the thumbnail request, the same one prefetchNext preloads,
                // cross-faded into the shared image view.
                adapter.loadThumbnail(slide).transition(DrawableTransitionOptions.withCrossFade()).into(backdropImage);
            }
        }

        void startAutoScroll() {
            // The flag stops repeated callers (touch, page change, attach, visibility) from
            // starting a second 50 ms loop.
            if (!autoScrolling) autoScrollTask.run();
        }
    }
}
