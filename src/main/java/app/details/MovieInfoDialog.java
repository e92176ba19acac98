package app.details;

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

/**
 * Builds the info side panel: the info rows first, then the crew. Each section's header is added
 * only when that section has entries.
 */
public abstract class MovieInfoDialog {
    private static void addHeader(LayoutInflater inflater, ViewGroup container, int textRes) {
        TextView header = (TextView) inflater.inflate(2131558630, container, false);
        header.setText(textRes);
        container.addView(header);
    }

    private static void onCrewClick(FragmentActivity activity, ItemDetails.CastMember member, View view) {
        PersonNavigator.open(activity, member);
    }

    /**
     * Returns the row so callers can attach a click handler.
     */
    private static View addRow(LayoutInflater inflater, ViewGroup container, int iconRes, String label, String value) {
        View row = inflater.inflate(2131558631, container, false);
        ((ImageView) row.findViewById(2131363561)).setImageResource(iconRes);
        ((TextView) row.findViewById(2131363562)).setText(label);
        ((TextView) row.findViewById(2131363564)).setText(value);
        container.addView(row);
        return row;
    }

    public static void show(FragmentActivity activity, ItemDetails details) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(2131558717, null, false);
        ViewGroup container = (ViewGroup) view.findViewById(2131363563);
        List<InfoRows.Row> rows = InfoRows.collect(details);
        if (!rows.isEmpty()) {
            addHeader(inflater, container, 2131886448);
            for (InfoRows.Row row : rows) {
                addRow(inflater, container, InfoIcons.icon(row.type), activity.getString(InfoIcons.label(row.type)), row.value);
            }
        }
        if (!details.cast.isEmpty()) {
            addHeader(inflater, container, 2131886433);
            for (ItemDetails.CastMember member : details.cast) {
                // Directors get one label and every other role shares the second one. Each crew
                // row opens that person's links when clicked.
                addRow(inflater, container, 2131231410,
                        activity.getString(member.role == ItemDetails.CastMember.Role.DIRECTOR ? 2131886468 : 2131886467),
                        member.name)
                        .setOnClickListener(clicked -> onCrewClick(activity, member, clicked));
            }
        }
        String title = details.title;
        // The separator and title are appended only when the title is non-null and non-empty.
        SidePanel.show(activity, 2131231333,
                title != null && !title.isEmpty() ? activity.getString(2131886462) + " \u00b7 " + details.title : activity.getString(2131886462),
                view);
    }
}
