/*
 * Fills one inflated rating badge view from a BadgeFactory.Badge. It sets the value and subtitle
 * text first, then the logo, likes icon, backgrounds and value colour according to the badge type.
 * ScoresRow calls it for each badge view it inflates.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.details2.BadgeFactory;

abstract class RatingBadge {
   static void bindRating(View view, BadgeFactory.Badge badge) {
      TextView logoView = view.findViewById(R.id.logo_view);
      ImageView likesIcon = view.findViewById(R.id.likes_icon);
      TextView valueView = view.findViewById(R.id.value_view);
      TextView subtitleView = view.findViewById(R.id.subtitle_view_04fa);
      valueView.setText(badge.value);
      subtitleView.setText(badge.subtitle);
      int visibility;
      // An empty subtitle hides its view; a null subtitle throws.
      if (badge.subtitle.isEmpty()) {
         visibility = View.GONE;
      } else {
         visibility = View.VISIBLE;
      }

      subtitleView.setVisibility(visibility);
      // First resets the logo, likes icon and both backgrounds to a neutral state, so each type
      // branch only sets what differs from it.
      logoView.setVisibility(View.VISIBLE);
      likesIcon.setVisibility(View.GONE);
      logoView.setBackgroundResource(0);
      view.setBackgroundResource(R.drawable.bg_rating_badge);
      Context context;
      int colorRes;
      // Each branch also picks the context and colour for the value text. Every named type uses
      // list_text_unchecked.
      switch (badge.type) {
      case IMDB:
         logoView.setText(R.string.badge_imdb);
         logoView.setBackgroundResource(R.drawable.bg_rating_logo);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.rating_logo_text));
         context = view.getContext();
         colorRes = R.color.list_text_unchecked;
         break;
      // Likes badges hide the text logo and show likes_icon instead.
      case LIKES:
         logoView.setVisibility(View.GONE);
         likesIcon.setVisibility(View.VISIBLE);
         context = view.getContext();
         colorRes = R.color.list_text_unchecked;
         break;
      case METACRITIC:
         logoView.setText(R.string.badge_rt);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.rating_logo_text_light));
         context = view.getContext();
         colorRes = R.color.list_text_unchecked;
         break;
      case ROTTEN:
         logoView.setText(R.string.badge_mc);
         logoView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.rating_logo_text_light));
         context = view.getContext();
         colorRes = R.color.list_text_unchecked;
         break;
      // Any other type hides the logo, switches to the highlight background and colours the value
      // gold.
      default:
         logoView.setVisibility(View.GONE);
         view.setBackgroundResource(R.drawable.bg_rating_badge_highlight);
         context = view.getContext();
         colorRes = R.color.rating_badge_gold;
      }

      valueView.setTextColor(ContextCompat.getColor(context, colorRes));
   }
}
