/*
 * Builds a horizontal list row from the view_list_row layout with a leading icon, a title, an
 * optional subtitle and a trailing icon. Styled attributes choose the icon (index 2), the title
 * (4) and the subtitle (3), an error tint for the title (1) and whether the trailing icon shows
 * (0). After XML inflation the trailing icon is moved behind any children declared inside the row.
 */
package com.zenledor.android.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.inbox.StyleableIds;

import com.zenledor.android.R;

public final class ListRowView extends LinearLayout {
  private final ImageView trailingIcon;
  private final TextView subView;
  private final TextView titleView;

  public ListRowView(Context context) {
    // Code-created rows get the same setup; obtainStyledAttributes with null attrs yields the
    // default values.
    this(context, null);
  }

  public ListRowView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.list_row_min_height));
    final int padding = getResources().getDimensionPixelSize(R.dimen.list_row_padding_h);
    setPadding(padding, 0, padding, 0);

    // Attaches the layout's views to this row; it must run before the findViewById lookups below.
    LayoutInflater.from(context).inflate(R.layout.view_list_row, this);

    final ImageView leadingIcon = findViewById(R.id.listRowIcon);
    titleView = findViewById(R.id.listRowTitle);
    subView = findViewById(R.id.listRowSub);
    trailingIcon = findViewById(R.id.listRowTrailingIcon);

    final TypedArray styled = context.obtainStyledAttributes(attrs, StyleableIds.ListRowView);
    try {
      final int iconRes = styled.getResourceId(2, 0);
      // A resource id of 0 means no icon was set, so the icon view is hidden instead.
      if (iconRes != 0) {
        leadingIcon.setImageResource(iconRes);
      } else {
        leadingIcon.setVisibility(GONE);
      }
      titleView.setText(styled.getText(4));
      setSub(styled.getText(3));
      // When set, the title is recoloured with status_error.
      if (styled.getBoolean(1, false)) titleView.setTextColor(ContextCompat.getColor(context, R.color.status_error));
      trailingIcon.setVisibility(styled.getBoolean(0, false) ? VISIBLE : GONE);
    } finally {
      styled.recycle();
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Move the trailing icon after any children added from XML.
    removeView(trailingIcon);
    addView(trailingIcon);
  }

  public void setSub(CharSequence sub) {
    subView.setText(sub);
    // A null or empty subtitle hides the view, so the title can centre on its own.
    subView.setVisibility(sub == null || sub.length() == 0 ? GONE : VISIBLE);
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }
}
