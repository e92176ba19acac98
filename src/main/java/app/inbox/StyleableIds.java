package app.inbox;

import com.zenledor.android.R;

/**
 * The styleable arrays that the app's own views read, under the names they import. The arrays are
 * generated from res/values/attrs.xml; public.xml pins their attribute ids in the index order the
 * views use.
 */
public final class StyleableIds {
    public static final int[] OutlineNumberView = R.styleable.OutlineNumberView;
    public static final int[] ListRowView = R.styleable.ListRowView;
    public static final int[] DownloadsButton = R.styleable.DownloadsButton;
    public static final int[] FitRowLayout = R.styleable.FitRowLayout;
    public static final int[] SectionColumns = R.styleable.SectionColumns;
    public static final int[] SectionColumns_Layout = R.styleable.SectionColumns_Layout;

    private StyleableIds() {
    }
}
