/*
 * Binds the binding_detail layout, whose root is a FrameLayout, to typed fields for its text
 * views, poster image, containers, list, progress indicator and an included footer. Both inflate
 * overloads build the tree and pass its root to bind. bind looks up twenty-four children by id in
 * one fixed order, wraps the footer's view in a CompactDownloadRowBinding, and hands everything to
 * the private constructor. The first lookup that returns null ends the chain, and bind throws a
 * NullPointerException naming that id, so bind only returns a binding whose fields are all set.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

public final class DetailBinding {

    /**
     * Private root, the same View that bind received cast to FrameLayout; callers reach it through
     * getRoot.
     */
    private final FrameLayout rootView;
    public final LinearLayout contentLayout;
    public final LinearLayout castLayout;
    public final LinearLayout crewLayout;
    public final TextView actionView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView durationView;
    public final TextView descriptionView;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final TextView fourthLabel;
    public final TextView fifthLabel;
    public final TextView sixthLabel;
    public final TextView seventhLabel;
    public final TextView eighthLabel;
    public final TextView ninthLabel;
    public final ImageView posterImage;
    public final TextView ratingView;
    /**
     * A nested binding rather than a View. It is built from the view found under included_footer,
     * so callers reach the footer's children through this object's own fields.
     */
    public final CompactDownloadRowBinding includedFooter;
    public final LinearLayout extrasLayout;
    public final RecyclerView recyclerView;
    public final TextView moreView;
    public final ProgressBar progressBar;

    /**
     * Parameter order follows bind's lookup order, not field order. Many parameters are TextViews,
     * so two swapped TextView arguments at the call in bind still compile and silently put the
     * wrong view in a field. Any new view needs a matching parameter, assignment and argument in
     * the same position.
     */
    private DetailBinding(FrameLayout rootView, TextView titleView, TextView subtitleView,
                          TextView firstLabel, TextView secondLabel, TextView thirdLabel,
                          TextView fourthLabel, TextView fifthLabel, TextView sixthLabel,
                          TextView seventhLabel, TextView eighthLabel, TextView ninthLabel,
                          LinearLayout contentLayout, TextView descriptionView, TextView ratingView,
                          ImageView posterImage, TextView durationView, LinearLayout castLayout,
                          LinearLayout crewLayout, RecyclerView recyclerView, ProgressBar progressBar,
                          CompactDownloadRowBinding includedFooter, TextView actionView,
                          LinearLayout extrasLayout, TextView moreView) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.castLayout = castLayout;
        this.crewLayout = crewLayout;
        this.actionView = actionView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.durationView = durationView;
        this.descriptionView = descriptionView;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.eighthLabel = eighthLabel;
        this.ninthLabel = ninthLabel;
        this.posterImage = posterImage;
        this.ratingView = ratingView;
        this.includedFooter = includedFooter;
        this.extrasLayout = extrasLayout;
        this.recyclerView = recyclerView;
        this.moreView = moreView;
        this.progressBar = progressBar;
    }

    /**
     * With a null parent, LayoutInflater has no container to build LayoutParams from, so the
     * root's layout_ attributes are not applied. Use the three-argument overload when the target
     * container is known.
     */
    @NonNull
    public static DetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                        boolean attachToParent) {
        // attachToRoot stays false because with true the inflater returns the parent instead of
        // the inflated root, and bind would be handed the parent. Passing parent still lets the
        // root's LayoutParams be generated from its layout_ attributes.
        View view = inflater.inflate(R.layout.binding_detail, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it
        // without a check.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DetailBinding bind(@NonNull View view) {
        // Reported when the progress bar lookup fails, as that branch sets no id of its own
        int id = R.id.progress_bar_06de;
        // The order of these nested lookups decides which id is reported. Example: if both
        // rating_view_06d8 and more_view are absent, the rating check fails first and sets id to
        // rating_view_06d8. The more_view lookup is never reached, so the message names only the
        // rating view.
        TextView titleView = ViewBindings.findChildViewById(view, R.id.title_view_0658);
        if (titleView != null) {
            TextView subtitleView = ViewBindings.findChildViewById(view, R.id.subtitle_view_0659);
            if (subtitleView != null) {
                // The nine numbered labels are checked first to ninth and are all required. A
                // layout that lacks, say, sixth_label fails there and reports it even if seventh
                // to ninth exist.
                TextView firstLabel = ViewBindings.findChildViewById(view, R.id.first_label);
                if (firstLabel != null) {
                    TextView secondLabel = ViewBindings.findChildViewById(view, R.id.second_label);
                    if (secondLabel != null) {
                        TextView thirdLabel = ViewBindings.findChildViewById(view, R.id.third_label);
                        if (thirdLabel != null) {
                            TextView fourthLabel = ViewBindings.findChildViewById(view, R.id.fourth_label);
                            if (fourthLabel != null) {
                                TextView fifthLabel = ViewBindings.findChildViewById(view, R.id.fifth_label);
                                if (fifthLabel != null) {
                                    TextView sixthLabel = ViewBindings.findChildViewById(view, R.id.sixth_label);
                                    if (sixthLabel != null) {
                                        TextView seventhLabel = ViewBindings.findChildViewById(view, R.id.seventh_label);
                                        if (seventhLabel != null) {
                                            TextView eighthLabel = ViewBindings.findChildViewById(view, R.id.eighth_label);
                                            if (eighthLabel != null) {
                                                TextView ninthLabel = ViewBindings.findChildViewById(view, R.id.ninth_label);
                                                if (ninthLabel != null) {
                                                    // From here the lookups cover the body containers
                                                    // and media views. Each one is required in the same
                                                    // way as the labels, and each else branch below
                                                    // records its own id.
                                                    LinearLayout contentLayout = ViewBindings.findChildViewById(view, R.id.content_layout_06d6);
                                                    if (contentLayout != null) {
                                                        TextView descriptionView = ViewBindings.findChildViewById(view, R.id.description_view);
                                                        if (descriptionView != null) {
                                                            TextView ratingView = ViewBindings.findChildViewById(view, R.id.rating_view_06d8);
                                                            if (ratingView != null) {
                                                                ImageView posterImage = ViewBindings.findChildViewById(view, R.id.poster_image_06d9);
                                                                if (posterImage != null) {
                                                                    TextView durationView = ViewBindings.findChildViewById(view, R.id.duration_view);
                                                                    if (durationView != null) {
                                                                        LinearLayout castLayout = ViewBindings.findChildViewById(view, R.id.cast_layout);
                                                                        if (castLayout != null) {
                                                                            LinearLayout crewLayout = ViewBindings.findChildViewById(view, R.id.crew_layout);
                                                                            if (crewLayout != null) {
                                                                                // findChildViewById returns its generic type through
                                                                                // an unchecked cast. A view of another class under
                                                                                // this id therefore surfaces as a ClassCastException
                                                                                // on this assignment, not as the missing-view
                                                                                // message.
                                                                                RecyclerView recyclerView = ViewBindings.findChildViewById(view, R.id.recycler_view_06dd);
                                                                                if (recyclerView != null) {
                                                                                    ProgressBar progressBar = ViewBindings.findChildViewById(view, R.id.progress_bar_06de);
                                                                                    if (progressBar != null) {
                                                                                        // The included layout is found only by its root id
                                                                                        // as a plain View; its inner children are resolved
                                                                                        // by CompactDownloadRowBinding.bind on the next
                                                                                        // line.
                                                                                        View includedFooter = ViewBindings.findChildViewById(view, R.id.included_footer);
                                                                                        if (includedFooter != null) {
                                                                                            // This call runs before actionView, extrasLayout and
                                                                                            // moreView are looked up. Whatever the nested bind
                                                                                            // does with the footer's own children therefore
                                                                                            // happens before those three checks.
                                                                                            CompactDownloadRowBinding includedBinding = CompactDownloadRowBinding.bind(includedFooter);
                                                                                            TextView actionView = ViewBindings.findChildViewById(view, R.id.action_view);
                                                                                            if (actionView != null) {
                                                                                                LinearLayout extrasLayout = ViewBindings.findChildViewById(view, R.id.extras_layout);
                                                                                                if (extrasLayout != null) {
                                                                                                    TextView moreView = ViewBindings.findChildViewById(view, R.id.more_view);
                                                                                                    if (moreView != null) {
                                                                                                        // The cast requires the layout root to be a
                                                                                                        // FrameLayout. The constructor stores
                                                                                                        // includedBinding, not the raw footer View found
                                                                                                        // above.
                                                                                                        return new DetailBinding((FrameLayout) view, titleView, subtitleView,
                                                                                                                firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel,
                                                                                                                sixthLabel, seventhLabel, eighthLabel, ninthLabel, contentLayout,
                                                                                                                descriptionView, ratingView, posterImage, durationView, castLayout,
                                                                                                                crewLayout, recyclerView, progressBar, includedBinding, actionView,
                                                                                                                extrasLayout, moreView);
                                                                                                    }
                                                                                                    id = R.id.more_view;
                                                                                                } else {
                                                                                                    id = R.id.extras_layout;
                                                                                                }
                                                                                            } else {
                                                                                                id = R.id.action_view;
                                                                                            }
                                                                                        } else {
                                                                                            id = R.id.included_footer;
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    id = R.id.recycler_view_06dd;
                                                                                }
                                                                            } else {
                                                                                id = R.id.crew_layout;
                                                                            }
                                                                        } else {
                                                                            id = R.id.cast_layout;
                                                                        }
                                                                    } else {
                                                                        id = R.id.duration_view;
                                                                    }
                                                                } else {
                                                                    id = R.id.poster_image_06d9;
                                                                }
                                                            } else {
                                                                id = R.id.rating_view_06d8;
                                                            }
                                                        } else {
                                                            id = R.id.description_view;
                                                        }
                                                    } else {
                                                        id = R.id.content_layout_06d6;
                                                    }
                                                } else {
                                                    id = R.id.ninth_label;
                                                }
                                            } else {
                                                id = R.id.eighth_label;
                                            }
                                        } else {
                                            id = R.id.seventh_label;
                                        }
                                    } else {
                                        id = R.id.sixth_label;
                                    }
                                } else {
                                    id = R.id.fifth_label;
                                }
                            } else {
                                id = R.id.fourth_label;
                            }
                        } else {
                            id = R.id.third_label;
                        }
                    } else {
                        id = R.id.second_label;
                    }
                } else {
                    id = R.id.first_label;
                }
            } else {
                id = R.id.subtitle_view_0659;
            }
        } else {
            id = R.id.title_view_0658;
        }
        // The message carries the full resource name, for example one ending in id/cast_layout
        // when the cast container is missing. The exception propagates out of bind and out of
        // either inflate overload.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    /**
     * Returns the FrameLayout given to bind. After the three-argument inflate with attachToParent
     * true, it is already a child of parent.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
