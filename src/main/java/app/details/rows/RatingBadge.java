package app.details.rows;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.details2.BadgeFactory;

abstract class RatingBadge {
   /**
    * Shared properties are reset to defaults first, so each badge type only overrides what
    * differs. A view bound twice keeps nothing from its earlier badge.
    */
   static void bindRating(View view, BadgeFactory.Badge badge) {
      TextView logoView = (TextView) view.findViewById(2131363068);
      ImageView likesIcon = (ImageView) view.findViewById(2131363067);
      TextView valueView = (TextView) view.findViewById(2131363069);
      TextView subtitleView = (TextView) view.findViewById(2131363066);
      valueView.setText(badge.value);
      subtitleView.setText(badge.subtitle);
      int visibility;
      // An empty subtitle hides its view (8 is View.GONE); a null subtitle throws.
      if (badge.subtitle.isEmpty()) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      subtitleView.setVisibility(visibility);
      logoView.setVisibility(0);
      likesIcon.setVisibility(8);
      logoView.setBackgroundResource(0);
      view.setBackgroundResource(2131230893);
      Context context;
      int colorRes;
      switch (badge.type) {
      case IMDB:
         logoView.setText(2131886447);
         logoView.setBackgroundResource(2131230942);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), 2131100493));
         context = view.getContext();
         colorRes = 2131100545;
         break;
      // Likes show an icon in place of the text logo.
      case LIKES:
         logoView.setVisibility(8);
         likesIcon.setVisibility(0);
         context = view.getContext();
         colorRes = 2131100545;
         break;
      case METACRITIC:
         logoView.setText(2131886460);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), 2131100546));
         context = view.getContext();
         colorRes = 2131100545;
         break;
      case ROTTEN:
         logoView.setText(2131886469);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), 2131100546));
         context = view.getContext();
         colorRes = 2131100545;
         break;
      // Any other type hides the logo and uses a different background and value colour.
      default:
         logoView.setVisibility(8);
         view.setBackgroundResource(2131231017);
         context = view.getContext();
         colorRes = 2131099809;
      }

      valueView.setTextColor(ContextCompat.getColor(context, colorRes));
   }
}
