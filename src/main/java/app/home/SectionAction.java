package app.home;

import android.content.Context;

import app.browse.BrowseQuery;
import app.deeplink.Navigator;

/** Where a home section's header or see-more card leads. */
public final class SectionAction {

    public enum Target { NONE, CONTINUE, GENRES, CATALOG }

    public final Target target;
    private final HomeSection section;

    private SectionAction(Target target, HomeSection section) {
        this.target = target;
        this.section = section;
    }

    /**
     * Continue-watching and genre rows lead to their own screens; poster, top-10 and new-episode
     * rows lead to the catalog of their preset, and only when they have one.
     */
    public static SectionAction of(HomeSection section) {
        switch (section.type) {
            case CONTINUE_WATCHING:
                return new SectionAction(Target.CONTINUE, section);
            case GENRES:
                return new SectionAction(Target.GENRES, section);
            case POSTER_ROW:
            case TOP10:
            case NEW_EPISODES:
                return new SectionAction(section.preset == null ? Target.NONE : Target.CATALOG, section);
            default:
                return new SectionAction(Target.NONE, section);
        }
    }

    /** Opens the catalog of the section's preset; a top-10 row keeps its selected tab as the type. */
    public void open(Context context) {
        if (target != Target.CATALOG) return;
        BrowseQuery filter = BrowseQuery.defaultFilter();
        if (section.type == HomeSection.SectionType.TOP10) {
            filter = filter.toBuilder().setType(section.selectedTab).build();
        }
        Navigator.openCatalog(context, section.title, section.preset, filter);
    }
}
