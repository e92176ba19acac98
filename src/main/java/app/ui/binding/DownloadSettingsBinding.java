/*
 * Gives typed, final references to the seventeen required views of a settings screen made of
 * texts, icons, rows and switches. bind checks the views one by one inside a labelled block. On
 * success it builds the binding; on the first null it leaves the block and throws with that view's
 * resource name. The binding holds only references and changes nothing in the views.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledor.android.core.ui.ListRowView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

/**
 * Typed references to a settings layout. There is no inflate method, so callers inflate the layout
 * themselves and pass its root to bind. That root must be a LinearLayout.
 */
public final class DownloadSettingsBinding {
  /**
   * Kept private and reached only through getRoot, while the child views are public final fields.
   */
  private final LinearLayout rootView;

  /**
   * Each public field is filled from the id of the matching name in bind, for example titleText
   * from R.id.title_text_01db.
   */
  public final TextView titleText;

  public final ImageView iconOne;

  public final ImageView iconTwo;

  public final ListRowView rowOne;

  public final TextView subtitleText;

  public final ImageView iconThree;

  public final ImageView iconFour;

  public final ListRowView rowTwo;

  public final TextView sectionText;

  public final ListRowView rowThree;

  public final ListRowView rowFour;

  /**
   * The generic lookup is cast at assignment, so a view that has this id but is not a
   * SwitchMaterial fails with a ClassCastException instead of a missing-view error.
   */
  public final SwitchMaterial switchOne;

  public final ListRowView rowFive;

  public final SwitchMaterial switchTwo;

  public final SwitchMaterial switchThree;

  public final ListRowView rowSix;

  public final ListRowView rowSeven;

  /**
   * Private, so instances come only from bind, after every child argument has been found non-null.
   */
  private DownloadSettingsBinding(LinearLayout rootView, TextView titleText, ImageView iconOne,
      ImageView iconTwo, ListRowView rowOne, TextView subtitleText, ImageView iconThree,
      ImageView iconFour, ListRowView rowTwo, TextView sectionText, ListRowView rowThree,
      ListRowView rowFour, SwitchMaterial switchOne, ListRowView rowFive,
      SwitchMaterial switchTwo, SwitchMaterial switchThree, ListRowView rowSix,
      ListRowView rowSeven) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.iconOne = iconOne;
    this.iconTwo = iconTwo;
    this.rowOne = rowOne;
    this.subtitleText = subtitleText;
    this.iconThree = iconThree;
    this.iconFour = iconFour;
    this.rowTwo = rowTwo;
    this.sectionText = sectionText;
    this.rowThree = rowThree;
    this.rowFour = rowFour;
    this.switchOne = switchOne;
    this.rowFive = rowFive;
    this.switchTwo = switchTwo;
    this.switchThree = switchThree;
    this.rowSix = rowSix;
    this.rowSeven = rowSeven;
  }

  /**
   * Returns the same object that was passed to bind, typed as a LinearLayout.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Seventeen views are looked up and every one is required. Any absence ends with a
   * NullPointerException naming the first missing id.
   */
  public static DownloadSettingsBinding bind(View rootView) {
    // Declared outside the block so the code after it can still read the id that was being looked
    // up when the block was left.
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      // This order decides which id is reported when more than one view is absent. Reordering
      // changes only that message.
      id = R.id.title_text_01db;
      // Every step stores the id, then looks it up, then breaks on null; keeping that order is
      // what lets id name the missing view.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      // A null result breaks out at once, so no later view is looked up after an earlier one is
      // missing.
      if (titleText == null) {
        break missingId;
      }

      id = R.id.icon_one;
      ImageView iconOne = ViewBindings.findChildViewById(rootView, id);
      if (iconOne == null) {
        break missingId;
      }

      id = R.id.icon_two;
      ImageView iconTwo = ViewBindings.findChildViewById(rootView, id);
      if (iconTwo == null) {
        break missingId;
      }

      id = R.id.row_one;
      ListRowView rowOne = ViewBindings.findChildViewById(rootView, id);
      if (rowOne == null) {
        break missingId;
      }

      id = R.id.subtitle_text_01df;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.icon_three;
      ImageView iconThree = ViewBindings.findChildViewById(rootView, id);
      if (iconThree == null) {
        break missingId;
      }

      id = R.id.icon_four;
      ImageView iconFour = ViewBindings.findChildViewById(rootView, id);
      if (iconFour == null) {
        break missingId;
      }

      id = R.id.row_two;
      ListRowView rowTwo = ViewBindings.findChildViewById(rootView, id);
      if (rowTwo == null) {
        break missingId;
      }

      id = R.id.section_text;
      TextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.row_three;
      ListRowView rowThree = ViewBindings.findChildViewById(rootView, id);
      if (rowThree == null) {
        break missingId;
      }

      id = R.id.row_four;
      ListRowView rowFour = ViewBindings.findChildViewById(rootView, id);
      if (rowFour == null) {
        break missingId;
      }

      id = R.id.switch_one;
      SwitchMaterial switchOne = ViewBindings.findChildViewById(rootView, id);
      if (switchOne == null) {
        break missingId;
      }

      // The ids skip ahead here. Any view whose id falls in the gap is not bound, so its absence
      // causes no error.
      id = R.id.row_five;
      ListRowView rowFive = ViewBindings.findChildViewById(rootView, id);
      if (rowFive == null) {
        break missingId;
      }

      id = R.id.switch_two;
      SwitchMaterial switchTwo = ViewBindings.findChildViewById(rootView, id);
      if (switchTwo == null) {
        break missingId;
      }

      id = R.id.switch_three;
      SwitchMaterial switchThree = ViewBindings.findChildViewById(rootView, id);
      if (switchThree == null) {
        break missingId;
      }

      id = R.id.row_six;
      ListRowView rowSix = ViewBindings.findChildViewById(rootView, id);
      if (rowSix == null) {
        break missingId;
      }

      id = R.id.row_seven;
      ListRowView rowSeven = ViewBindings.findChildViewById(rootView, id);
      if (rowSeven == null) {
        break missingId;
      }

      // The root is cast only after every lookup has succeeded, so a missing view is reported
      // before a root of the wrong type.
      return new DownloadSettingsBinding((LinearLayout) rootView, titleText, iconOne, iconTwo, rowOne,
          subtitleText, iconThree, iconFour, rowTwo, sectionText, rowThree, rowFour, switchOne,
          rowFive, switchTwo, switchThree, rowSix, rowSeven);
    }
    // The resource name is resolved only on failure, using the id of the first lookup that
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, because the block's last statement returns; the message names
    // a single id even when several views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
