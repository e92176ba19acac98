package app.hero;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * ViewPager2 PageTransformer producing a 3D carousel look with rotateY,
 * scale, alpha falloff, and slight horizontal offset. The center page
 * sits flat and largest; neighbors tilt and shrink with increasing
 * distance.
 */
final class CarouselPageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(@NonNull View page, float position) {
        View parent = (View) page.getParent();
        int w = page.getWidth();
        // Before layout there is no parent or no width, and the division at 76 would be by zero.
        if (parent == null || w == 0) return;

        float pageCenterInParent = page.getLeft() + w / 2f;
        float parentCenter = parent.getWidth() / 2f;
        // The offset comes from the page's laid-out geometry, not the position argument, so it
        // includes the padding set by HeroDelegate. A page centered one page width right of the
        // parent's center gives 1.
        float posLinear = (pageCenterInParent - parentCenter) / w;

        CarouselTransforms.PageTransform t = CarouselTransforms.compute(posLinear);

        float density = page.getResources().getDisplayMetrics().density;
        // Camera distance is scaled by density so the perspective looks the same across screen
        // densities.
        page.setCameraDistance(1400f * density);
        page.setPivotX(w / 2f);
        page.setPivotY(page.getHeight() * 0.45f);

        page.setRotationY(t.rotation);
        page.setScaleX(t.scale);
        page.setScaleY(t.scale);
        page.setAlpha(t.alpha);
        // Converts page widths to pixels here. Translation Z below goes from dp to pixels.
        page.setTranslationX(t.translationX * w);
        page.setTranslationZ(t.translationZ * density);
    }
}
