package app.ui2;

/**
 * Pairs a drawable and a color resource with each status. ERROR and WARNING share an icon and
 * differ only in color.
 */
public enum StatusStyle {
    SUCCESS(2131231241, 2131100520),
    ERROR(2131231413, 2131099778),
    WARNING(2131231413, 2131100550),
    INFO(2131231401, 2131099673);

    public final int icon;
    public final int color;

    StatusStyle(int icon, int color) {
        this.icon = icon;
        this.color = color;
    }
}
