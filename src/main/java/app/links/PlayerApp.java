package app.links;

import com.zenledor.android.R;

/** Players a link can be opened in, and the external apps (VLC, MX Player, ADM) links are handed to */
public enum PlayerApp {
    /**
     * Constants are compared by identity; their declaration order sets ordinal() values.
     */
    IN_APP,
    VLC("VLC", R.string.external_app_install_player, R.drawable.ic_play_triangle,
            R.color.external_vlc_start, R.color.external_vlc_end, "org.videolan.vlc"),
    MX("MX Player", R.string.external_app_install_player, R.drawable.ic_play_triangle,
            R.color.external_mx_start, R.color.external_mx_end,
            "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro"),
    TV,
    /** Advanced Download Manager: a download target only, never offered as a player. */
    ADM("ADM", R.string.external_app_install_downloader, R.drawable.ic_download_arrow,
            R.color.external_adm_start, R.color.external_adm_end,
            "com.dv.adm", "com.dv.adm.pay", "com.dv.adm.old");

    /** Name shown for an external app; null for IN_APP and TV. */
    public final String displayName;
    /** Install prompt title, formatted with displayName. */
    public final int labelRes;
    public final int iconRes;
    public final int startColorRes;
    public final int endColorRes;
    /** Package names the external app is published under, the preferred one first. */
    public final String[] packages;

    PlayerApp() {
        this(null, 0, 0, 0, 0);
    }

    PlayerApp(String displayName, int labelRes, int iconRes, int startColorRes, int endColorRes, String... packages) {
        this.displayName = displayName;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.startColorRes = startColorRes;
        this.endColorRes = endColorRes;
        this.packages = packages;
    }
}
