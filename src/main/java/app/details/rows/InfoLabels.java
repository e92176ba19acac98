/*
 * Maps each DetailsInfo.InfoType to the drawable and string resource shown for an info line.
 * InfoRow calls both methods for every line it renders.
 */
package app.details.rows;

import com.zenledor.android.R;
import app.details2.DetailsInfo;

public abstract class InfoLabels {
   public static int getInfoIcon(DetailsInfo.InfoType type) {
      switch (type) {
      case ORIGINAL_TITLE:
         return R.drawable.ic_info_label_4;
      case RELEASE:
         return R.drawable.ic_info_label_1;
      case LANGUAGES:
         return R.drawable.ic_info_label_6;
      case COUNTRIES:
         return R.drawable.ic_info_label_3;
      case COMPANIES:
         return R.drawable.ic_info_label_4;
      case WRITERS:
         return R.drawable.ic_info_label_2;
      // Any type without its own case falls back to this icon, and getInfoLabel gives it
      // info_label_other.
      default:
         return R.drawable.ic_info_label_5;
      }
   }

   public static int getInfoLabel(DetailsInfo.InfoType type) {
      switch (type) {
      case ORIGINAL_TITLE:
         return R.string.info_label_original_title;
      case RELEASE:
         return R.string.info_label_release;
      case LANGUAGES:
         return R.string.info_label_languages;
      case COUNTRIES:
         return R.string.info_label_countries;
      case COMPANIES:
         return R.string.info_label_companies;
      case WRITERS:
         return R.string.info_label_writers;
      default:
         return R.string.info_label_other;
      }
   }
}
