/*
 * Builds a catalog filter from the default one, narrowed to a single person, and opens the catalog
 * titled with that person's name and no second argument.
 */
package app.details2;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

import app.browse.BrowseQuery;
import app.deeplink.Navigator;

/** Opens the catalog of one cast or crew member, as a person result in search does. */
public final class PersonNavigator {

    private PersonNavigator() {
    }

    /** Directors go into the director filter and everyone else into the actor filter. */
    public static void open(Activity activity, ItemDetails.CastMember member) {
        // personId is cast to int because the filter takes a list of Integer ids; a list of one
        // limits the catalog to this person.
        List<Integer> ids = Collections.singletonList((int) member.personId);
        BrowseQuery.Builder builder = BrowseQuery.defaultFilter().toBuilder();
        // Only the DIRECTOR role goes to the director filter; every other role value falls through
        // to the actor filter.
        BrowseQuery filter = member.role == ItemDetails.CastMember.Role.DIRECTOR
                ? builder.setDirectors(ids).build()
                : builder.setActors(ids).build();
        Navigator.openCatalog(activity, member.name, null, filter);
    }
}
