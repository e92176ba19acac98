/*
 * Binds the binding_settings layout, a LinearLayout root, to typed fields for its toolbar, text
 * views, switch and radio controls, a run of ListRowView rows, and an included download section.
 * Both inflate overloads build the tree and pass it to bind. bind checks each required child by id
 * in one fixed order, wraps the included section in a DownloadSettingsBinding, and passes all of
 * them to the private constructor. The first missing child stops the chain, and bind throws a
 * NullPointerException with that id's resource name, so a binding is only returned with every
 * field set.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zenledor.android.core.ui.ListRowView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

public final class SettingsBinding {

    /**
     * Private root, the same View bind received cast to LinearLayout; callers reach it through
     * getRoot.
     */
    private final LinearLayout rootView;
    public final LinearLayout contentLayout;
    public final Toolbar toolbar;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView footerText;
    /**
     * A nested binding built from the view found under included_row. The section's inner controls
     * are reached through this object, not through fields of SettingsBinding.
     */
    public final DownloadSettingsBinding downloadSection;
    public final TextView summaryView;
    public final SwitchMaterial switchView;
    /**
     * The group and its buttons are looked up independently by id under the root. bind requires
     * all four ids to exist but does not check that the buttons sit inside the group.
     */
    public final RadioGroup radioGroup;
    public final RadioButton radioOne;
    public final RadioButton radioTwo;
    public final RadioButton radioThree;
    public final ListRowView firstRow;
    public final ListRowView secondRow;
    public final ListRowView thirdRow;
    public final ListRowView fourthRow;
    public final ListRowView fifthRow;
    public final ListRowView sixthRow;
    public final ListRowView seventhRow;
    public final ListRowView eighthRow;
    public final ListRowView ninthRow;
    public final ListRowView tenthRow;
    public final ListRowView eleventhRow;
    public final ListRowView twelfthRow;

    /**
     * Parameter order mirrors bind's lookup order, not field order. There are many ListRowView and
     * TextView parameters, so two swapped arguments of the same type at the call in bind compile
     * without error and bind the wrong rows. A new child needs a parameter, assignment and
     * argument kept in the same position.
     */
    private SettingsBinding(LinearLayout rootView, TextView titleView, TextView subtitleView,
                            ListRowView firstRow, ListRowView secondRow, ListRowView thirdRow,
                            ListRowView fourthRow, DownloadSettingsBinding downloadSection, TextView summaryView,
                            SwitchMaterial switchView, ListRowView fifthRow, LinearLayout contentLayout,
                            ListRowView sixthRow, ListRowView seventhRow, ListRowView eighthRow,
                            ListRowView ninthRow, RadioButton radioOne, RadioGroup radioGroup,
                            RadioButton radioTwo, RadioButton radioThree, Toolbar toolbar,
                            ListRowView tenthRow, TextView footerText, ListRowView eleventhRow,
                            ListRowView twelfthRow) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.thirdRow = thirdRow;
        this.fourthRow = fourthRow;
        this.downloadSection = downloadSection;
        this.summaryView = summaryView;
        this.switchView = switchView;
        this.fifthRow = fifthRow;
        this.contentLayout = contentLayout;
        this.sixthRow = sixthRow;
        this.seventhRow = seventhRow;
        this.eighthRow = eighthRow;
        this.ninthRow = ninthRow;
        this.radioOne = radioOne;
        this.radioGroup = radioGroup;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.toolbar = toolbar;
        this.tenthRow = tenthRow;
        this.footerText = footerText;
        this.eleventhRow = eleventhRow;
        this.twelfthRow = twelfthRow;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                          boolean attachToParent) {
        // attachToRoot stays false because with true LayoutInflater returns the parent rather than
        // the inflated root, and bind would search the wrong tree. Passing parent still lets
        // LayoutParams be built for the root.
        View view = inflater.inflate(R.layout.binding_settings, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View view) {
        // Reported when the toolbar lookup fails, as that branch sets no id of its own
        int id = R.id.toolbar_0620;
        // The nesting order decides which id is reported. Example: if both radio_group and
        // tenth_row are absent, the radio group check fails first and sets id to radio_group. The
        // tenth row is never looked up, so only radio_group appears in the message.
        TextView titleView = ViewBindings.findChildViewById(view, R.id.title_view_0109);
        if (titleView != null) {
            TextView subtitleView = ViewBindings.findChildViewById(view, R.id.subtitle_view);
            if (subtitleView != null) {
                // The numbered rows are not checked in one block. The first four come before the
                // included section, the fifth comes after the switch, and six to nine come after
                // the content container. Each row is required, and each has its own else branch.
                ListRowView firstRow = ViewBindings.findChildViewById(view, R.id.first_row_0133);
                if (firstRow != null) {
                    ListRowView secondRow = ViewBindings.findChildViewById(view, R.id.second_row_0135);
                    if (secondRow != null) {
                        ListRowView thirdRow = ViewBindings.findChildViewById(view, R.id.third_row_016e);
                        if (thirdRow != null) {
                            ListRowView fourthRow = ViewBindings.findChildViewById(view, R.id.fourth_row);
                            if (fourthRow != null) {
                                // The included section is found by its root id as a plain View.
                                // Its children are then resolved by DownloadSettingsBinding.bind
                                // before summaryView is checked.
                                View downloadSectionView = ViewBindings.findChildViewById(view, R.id.included_row);
                                if (downloadSectionView != null) {
                                    DownloadSettingsBinding downloadSection = DownloadSettingsBinding.bind(downloadSectionView);
                                    TextView summaryView = ViewBindings.findChildViewById(view, R.id.summary_view);
                                    if (summaryView != null) {
                                        // findChildViewById returns its generic type through an
                                        // unchecked cast. A view of another class under
                                        // switch_view therefore surfaces as a ClassCastException
                                        // on this assignment, not as the missing-view message.
                                        SwitchMaterial switchView = ViewBindings.findChildViewById(view, R.id.switch_view);
                                        if (switchView != null) {
                                            ListRowView fifthRow = ViewBindings.findChildViewById(view, R.id.fifth_row);
                                            if (fifthRow != null) {
                                                LinearLayout contentLayout = ViewBindings.findChildViewById(view, R.id.content_layout_049a);
                                                if (contentLayout != null) {
                                                    ListRowView sixthRow = ViewBindings.findChildViewById(view, R.id.sixth_row);
                                                    if (sixthRow != null) {
                                                        ListRowView seventhRow = ViewBindings.findChildViewById(view, R.id.seventh_row);
                                                        if (seventhRow != null) {
                                                            ListRowView eighthRow = ViewBindings.findChildViewById(view, R.id.eighth_row);
                                                            if (eighthRow != null) {
                                                                ListRowView ninthRow = ViewBindings.findChildViewById(view, R.id.ninth_row);
                                                                if (ninthRow != null) {
                                                                    // radioOne is looked up before radioGroup, so a
                                                                    // layout missing both reports radio_one.
                                                                    RadioButton radioOne = ViewBindings.findChildViewById(view, R.id.radio_one);
                                                                    if (radioOne != null) {
                                                                        RadioGroup radioGroup = ViewBindings.findChildViewById(view, R.id.radio_group);
                                                                        if (radioGroup != null) {
                                                                            RadioButton radioTwo = ViewBindings.findChildViewById(view, R.id.radio_two);
                                                                            if (radioTwo != null) {
                                                                                RadioButton radioThree = ViewBindings.findChildViewById(view, R.id.radio_three);
                                                                                if (radioThree != null) {
                                                                                    // Toolbar here is the androidx.appcompat class. The
                                                                                    // same unchecked-cast rule applies if the layout
                                                                                    // declares a different toolbar class under this id.
                                                                                    Toolbar toolbar = ViewBindings.findChildViewById(view, R.id.toolbar_0620);
                                                                                    if (toolbar != null) {
                                                                                        ListRowView tenthRow = ViewBindings.findChildViewById(view, R.id.tenth_row);
                                                                                        if (tenthRow != null) {
                                                                                            TextView footerText = ViewBindings.findChildViewById(view, R.id.footer_text_0737);
                                                                                            if (footerText != null) {
                                                                                                ListRowView eleventhRow = ViewBindings.findChildViewById(view, R.id.eleventh_row);
                                                                                                if (eleventhRow != null) {
                                                                                                    ListRowView twelfthRow = ViewBindings.findChildViewById(view, R.id.twelfth_row);
                                                                                                    if (twelfthRow != null) {
                                                                                                        // The cast requires the layout root to be a
                                                                                                        // LinearLayout. The constructor receives
                                                                                                        // downloadSection as the nested binding, not the raw
                                                                                                        // included View.
                                                                                                        return new SettingsBinding((LinearLayout) view, titleView,
                                                                                                                subtitleView, firstRow, secondRow, thirdRow, fourthRow,
                                                                                                                downloadSection, summaryView, switchView, fifthRow,
                                                                                                                contentLayout, sixthRow, seventhRow, eighthRow,
                                                                                                                ninthRow, radioOne, radioGroup, radioTwo, radioThree,
                                                                                                                toolbar, tenthRow, footerText, eleventhRow, twelfthRow);
                                                                                                    }
                                                                                                    id = R.id.twelfth_row;
                                                                                                } else {
                                                                                                    id = R.id.eleventh_row;
                                                                                                }
                                                                                            } else {
                                                                                                id = R.id.footer_text_0737;
                                                                                            }
                                                                                        } else {
                                                                                            id = R.id.tenth_row;
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    id = R.id.radio_three;
                                                                                }
                                                                            } else {
                                                                                id = R.id.radio_two;
                                                                            }
                                                                        } else {
                                                                            id = R.id.radio_group;
                                                                        }
                                                                    } else {
                                                                        id = R.id.radio_one;
                                                                    }
                                                                } else {
                                                                    id = R.id.ninth_row;
                                                                }
                                                            } else {
                                                                id = R.id.eighth_row;
                                                            }
                                                        } else {
                                                            id = R.id.seventh_row;
                                                        }
                                                    } else {
                                                        id = R.id.sixth_row;
                                                    }
                                                } else {
                                                    id = R.id.content_layout_049a;
                                                }
                                            } else {
                                                id = R.id.fifth_row;
                                            }
                                        } else {
                                            id = R.id.switch_view;
                                        }
                                    } else {
                                        id = R.id.summary_view;
                                    }
                                } else {
                                    id = R.id.included_row;
                                }
                            } else {
                                id = R.id.fourth_row;
                            }
                        } else {
                            id = R.id.third_row_016e;
                        }
                    } else {
                        id = R.id.second_row_0135;
                    }
                } else {
                    id = R.id.first_row_0133;
                }
            } else {
                id = R.id.subtitle_view;
            }
        } else {
            id = R.id.title_view_0109;
        }
        // The message carries the full resource name, for example one ending in id/summary_view
        // when the summary text is missing. The exception propagates out of bind and out of both
        // inflate overloads.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    /**
     * Returns the LinearLayout given to bind. After the three-argument inflate with attachToParent
     * true, it is already a child of parent.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
