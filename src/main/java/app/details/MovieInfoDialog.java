/*
 * Builds a cast-and-crew side panel for an item. show inflates a container, fills it with an info
 * section and a crew section, and hands the view to SidePanel with a title. Each section gets a
 * header and is left out when its list is empty. Rows come from addRow, which inflates an icon,
 * label and value line, appends it and returns it. The crew loop uses that returned row to attach
 * a click listener that opens the person through PersonNavigator.
 */
package app.details;

import com.zenledor.android.R;
import ui.SidePanel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import model.InfoRows;
import app.details2.ItemDetails;
import app.details2.PersonNavigator;

import info.InfoIcons;

import java.util.List;

public abstract class MovieInfoDialog {
    private static void addHeader(LayoutInflater inflater, ViewGroup container, int textRes) {
        TextView header = (TextView) inflater.inflate(R.layout.movie_info_dialog, container, false);
        header.setText(textRes);
        container.addView(header);
    }

    private static void onCrewClick(FragmentActivity activity, ItemDetails.CastMember member, View view) {
        PersonNavigator.open(activity, member);
    }

    private static View addRow(LayoutInflater inflater, ViewGroup container, int iconRes, String label, String value) {
        View row = inflater.inflate(R.layout.movie_info_dialog_00e7, container, false);
        ((ImageView) row.findViewById(R.id.view_06e9)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.view_06ea)).setText(label);
        ((TextView) row.findViewById(R.id.view_06ec)).setText(value);
        container.addView(row);
        return row;
    }

    public static void show(FragmentActivity activity, ItemDetails details) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.movie_info_dialog_013d, null, false);
        ViewGroup container = view.findViewById(R.id.container_06eb);
        List<InfoRows.Row> rows = InfoRows.collect(details);
        if (!rows.isEmpty()) {
            addHeader(inflater, container, R.string.info_header);
            for (InfoRows.Row row : rows) {
                // Each row's type picks both its icon and its label string; the value is shown as
                // given.
                addRow(inflater, container, InfoIcons.icon(row.type), activity.getString(InfoIcons.label(row.type)), row.value);
            }
        }
        if (!details.cast.isEmpty()) {
            addHeader(inflater, container, R.string.info_header_crew);
            for (ItemDetails.CastMember member : details.cast) {
                // All crew rows share one icon; the label reads director for DIRECTOR and actor
                // for any other role.
                addRow(inflater, container, R.drawable.ic_info_row,
                        activity.getString(member.role == ItemDetails.CastMember.Role.DIRECTOR ? R.string.role_director : R.string.role_actor),
                        member.name)
                        .setOnClickListener(clicked -> onCrewClick(activity, member, clicked));
            }
        }
        String title = details.title;
        // A non-empty title is appended after a middle dot; a null or empty one leaves the plain
        // panel title.
        SidePanel.show(activity, R.drawable.ic_cast,
                title != null && !title.isEmpty() ? activity.getString(R.string.cast_and_crew_title) + " \u00b7 " + details.title : activity.getString(R.string.cast_and_crew_title),
                view);
    }
}
