package app.player.menu;

import android.content.Context;

import androidx.core.util.Consumer;

import app.links.LinkItem;
import app.links.StreamSelector;

import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinkSelection;
import com.zenledor.android.feature.watch.WatchSections;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the quality picker: the links of the current server, then a header and the links of
 * the other servers. The playing link is selected; ranked servers and the recommended one are
 * starred.
 */
final class QualityOptions {

    private QualityOptions() {
    }

    static List<SettingsItem> build(Context context, WatchSections sections,
                                    StreamSelector.RankLookup ranks,
                                    LinkSelection.Candidate recommended,
                                    Consumer<LinkItem> onPick) {
        List<SettingsItem> items = new ArrayList<>();
        for (LinkItem item : sections.primaryItems) {
            items.add(toItem(context, sections, ranks, recommended, item, onPick));
        }
        if (sections.hasSecondary()) {
            items.add(new SettingsItem(context.getString(R.string.servers_label), "", false, null));
            for (LinkItem item : sections.secondaryItems) {
                items.add(toItem(context, sections, ranks, recommended, item, onPick));
            }
        }
        return items;
    }

    /** Position of the header above the other servers' links (0 when there is none). */
    static int selectedIndex(WatchSections sections) {
        return sections.hasSecondary() ? sections.primaryItems.size() : 0;
    }

    private static SettingsItem toItem(Context context, WatchSections sections,
                                       StreamSelector.RankLookup ranks,
                                       LinkSelection.Candidate recommended,
                                       LinkItem item, Consumer<LinkItem> onPick) {
        String title = WatchSections.formatLabel(item);
        String server = context.getString(R.string.links_server_format, String.valueOf(item.serverId));
        boolean starred = ranks.rankOf(item.serverId) != null
                || (recommended != null && recommended.id == item.serverId);
        return new SettingsItem(title, starred ? "\u2605 " + server : server,
                item.id == sections.profileId, () -> onPick.accept(item));
    }
}
