/*
 * Holds typed references to the child views of the binding_card layout, whose root must be a
 * MaterialCardView. inflate builds the view tree from the layout and hands its root to bind. bind
 * looks up ten children by id in a fixed order and passes them to the private constructor. If any
 * lookup returns null, bind stops at that point and throws a NullPointerException with the
 * resource name of the first missing id, so a returned binding has every field set.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

public final class CardBinding {

    /**
     * Kept private and reached only through getRoot; it is the same View object that bind
     * received, cast to MaterialCardView.
     */
    private final MaterialCardView rootView;
    public final TextView actionText;
    public final ImageView actionIcon;
    public final FrameLayout overlayLayout;
    public final LinearLayout contentLayout;
    public final View bottomDivider;
    public final View topDivider;
    public final TextView footerText;
    public final ImageView iconView;
    public final TextView subtitleView;
    public final TextView titleView;

    /**
     * Parameters follow bind's lookup order rather than field order. Several share the TextView,
     * ImageView or View type, so swapping two of them at the call in bind still compiles but wires
     * the wrong views to the fields.
     */
    private CardBinding(MaterialCardView rootView, TextView titleView, ImageView iconView,
                        TextView subtitleView, ImageView actionIcon, TextView actionText,
                        View topDivider, View bottomDivider, LinearLayout contentLayout,
                        FrameLayout overlayLayout, TextView footerText) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.iconView = iconView;
        this.subtitleView = subtitleView;
        this.actionIcon = actionIcon;
        this.actionText = actionText;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.contentLayout = contentLayout;
        this.overlayLayout = overlayLayout;
        this.footerText = footerText;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
        // attachToRoot is passed as false on purpose: with true, LayoutInflater returns the parent
        // rather than the inflated root, and bind would then search the wrong view. Passing parent
        // still lets its LayoutParams be built from the root's layout_ attributes.
        View view = inflater.inflate(R.layout.binding_card, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static CardBinding bind(@NonNull View view) {
        // Reported when the action text lookup fails, as that branch sets no id of its own
        int id = R.id.action_text_032a;
        // Each nested check runs only after the previous child was found, so the id recorded on
        // failure is the first missing one in lookup order. For example, if both iconView and
        // footerText are absent, the branch at icon_view runs and footer_text_0617 is never looked
        // up.
        TextView titleView = ViewBindings.findChildViewById(view, R.id.title_view_00a7);
        if (titleView != null) {
            ImageView iconView = ViewBindings.findChildViewById(view, R.id.icon_view);
            if (iconView != null) {
                TextView subtitleView = ViewBindings.findChildViewById(view, R.id.subtitle_view_01f8);
                if (subtitleView != null) {
                    ImageView actionIcon = ViewBindings.findChildViewById(view, R.id.action_icon_0311);
                    if (actionIcon != null) {
                        TextView actionText = ViewBindings.findChildViewById(view, R.id.action_text_032a);
                        if (actionText != null) {
                            View topDivider = ViewBindings.findChildViewById(view, R.id.top_divider);
                            if (topDivider != null) {
                                View bottomDivider = ViewBindings.findChildViewById(view, R.id.bottom_divider);
                                if (bottomDivider != null) {
                                    LinearLayout contentLayout = ViewBindings.findChildViewById(view, R.id.content_layout_0483);
                                    if (contentLayout != null) {
                                        FrameLayout overlayLayout = ViewBindings.findChildViewById(view, R.id.overlay_layout);
                                        if (overlayLayout != null) {
                                            TextView footerText = ViewBindings.findChildViewById(view, R.id.footer_text_0617);
                                            if (footerText != null) {
                                                // The cast requires the layout's root to be a
                                                // MaterialCardView; any other root type fails here
                                                // with a ClassCastException even when every child
                                                // was found.
                                                return new CardBinding((MaterialCardView) view, titleView, iconView,
                                                        subtitleView, actionIcon, actionText, topDivider, bottomDivider,
                                                        contentLayout, overlayLayout, footerText);
                                            }
                                            id = R.id.footer_text_0617;
                                        } else {
                                            id = R.id.overlay_layout;
                                        }
                                    } else {
                                        id = R.id.content_layout_0483;
                                    }
                                } else {
                                    id = R.id.bottom_divider;
                                }
                            } else {
                                id = R.id.top_divider;
                            }
                        }
                    } else {
                        id = R.id.action_icon_0311;
                    }
                } else {
                    id = R.id.subtitle_view_01f8;
                }
            } else {
                id = R.id.icon_view;
            }
        } else {
            id = R.id.title_view_00a7;
        }
        // getResourceName returns the full package:type/entry form, so a missing overlay produces
        // a message ending in id/overlay_layout.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
