package app.details.rows;

import app.details2.DetailsInfo;

/**
 * ORIGINAL_TITLE and COMPANIES share one icon. Any type not listed gets the default icon and
 * label, and a null type throws NullPointerException.
 */
public abstract class InfoLabels {
   public static int getInfoIcon(DetailsInfo.InfoType type) {
      switch (type) {
      case ORIGINAL_TITLE:
         return 2131231323;
      case RELEASE:
         return 2131231226;
      case LANGUAGES:
         return 2131231402;
      case COUNTRIES:
         return 2131231306;
      case COMPANIES:
         return 2131231323;
      case WRITERS:
         return 2131231267;
      default:
         return 2131231329;
      }
   }

   public static int getInfoLabel(DetailsInfo.InfoType type) {
      switch (type) {
      case ORIGINAL_TITLE:
         return 2131886453;
      case RELEASE:
         return 2131886454;
      case LANGUAGES:
         return 2131886452;
      case COUNTRIES:
         return 2131886451;
      case COMPANIES:
         return 2131886450;
      case WRITERS:
         return 2131886455;
      default:
         return 2131886449;
      }
   }
}
