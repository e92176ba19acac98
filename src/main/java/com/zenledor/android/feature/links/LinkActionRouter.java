/*
 * Decides, for a chosen link, whether to act at once or ask the user, using option lists fixed at
 * construction from entitlement checks and two flags. Playback goes through choosePlayer and
 * playWithChosen, and external actions go through showOptions and chooseExternal. Each path either
 * calls the listener directly with a remembered choice from the shared selection store or asks it
 * to show a picker. The picker's answer comes back through the choose methods, which can store it
 * for next time.
 */
package com.zenledor.android.feature.links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.links.LinkItem;
import app.links.PlayerApp;
import app.links.SelectionHolder;
import app.links.ShareTarget;

import entitlements.Entitlements;

/** Resolves a user intent against saved preferences into a handler callback. */
public final class LinkActionRouter {
    /**
     * Store of remembered choices: its subtitle slot holds a ShareTarget and its link slot holds a
     * PlayerApp, and both are read and written here.
     */
    private final SelectionHolder selection;

    /**
     * Callbacks from LinkActionRouter, so each decision point
     * (play in player, show player dialog, act on link, show action dialog)
     * has an explicit, named contract.
     */
    public interface LinkActionListener {
        void showPlayerDialog(LinkItem link,List<PlayerApp> players);
        void performAction(ShareTarget target, LinkItem link);
        void showActionDialog(LinkItem link,List<ShareTarget> targets);
        void playInPlayer(PlayerApp player,LinkItem link);
    }

    private final LinkActionListener listener;
    private final List<PlayerApp> playerOptions;
    private final List<ShareTarget> externalOptions;

    public LinkActionRouter(SelectionHolder selection,
                            LinkActionListener listener,
                            boolean appDownloadEnabled,
                            boolean admDownloadEnabled,
                            Entitlements entitlements) {
        this.selection = selection;
        this.listener = listener;
        List<PlayerApp> players = new ArrayList<>();
        // In-app playback is always offered first; VLC and MX, then TV, follow only when their
        // entitlements are on.
        players.add(PlayerApp.IN_APP);
        if (entitlements.isEnabled(Entitlements.Feature.EXTERNAL_PLAYERS)) {
            Collections.addAll(players, PlayerApp.VLC, PlayerApp.MX);
        }
        if (entitlements.isEnabled(Entitlements.Feature.SEND_TO_TV)) {
            players.add(PlayerApp.TV);
        }
        this.playerOptions = Collections.unmodifiableList(players);

        List<ShareTarget> targets = new ArrayList<>();
        // Without the downloads entitlement no external option exists and showOptions does
        // nothing. With it, browser and copy are always offered.
        if (entitlements.isEnabled(Entitlements.Feature.DOWNLOADS)) {
            if (appDownloadEnabled) targets.add(ShareTarget.APP);
            if (admDownloadEnabled) targets.add(ShareTarget.ADM);
            targets.add(ShareTarget.BROWSER);
            targets.add(ShareTarget.COPY);
        }
        this.externalOptions = Collections.unmodifiableList(targets);
    }

    public List<ShareTarget> availableExternalOptions() {
        return externalOptions;
    }

    public void showOptions(LinkItem link) {
        if (externalOptions.isEmpty()) return;
        ShareTarget dlTarget = selection.getSubtitle();
        // A remembered target is used only while it is still offered, so one removed by a flag or
        // entitlement brings the dialog back.
        if (dlTarget != null && externalOptions.contains(dlTarget)) {
            listener.performAction(dlTarget, link);
        } else {
            listener.showActionDialog(link,externalOptions);
        }
    }

    public void chooseExternal(LinkItem link,ShareTarget target,boolean remember) {
        if (remember) selection.setSubtitle(target);
        listener.performAction(target, link);
    }

    public void choosePlayer(LinkItem link) {
        // Links for which isNotDubAudio is false get no playback at all.
        if(!link.isNotDubAudio())
            return;
        // When only in-app playback is offered it plays at once, without reading a remembered
        // player or asking.
        if (playerOptions.size()==1) {
            listener.playInPlayer(playerOptions.get(0),link);
            return;
        }
        PlayerApp playerOpt = selection.getLink();
        if(playerOpt!=null && playerOptions.contains(playerOpt)) {
            listener.playInPlayer(playerOpt,link);
        }
        else {
            listener.showPlayerDialog(link, playerOptions);
        }
    }

    public void playWithChosen(LinkItem link, PlayerApp chosen,boolean remember) {
        if (remember) selection.setLink(chosen);
        listener.playInPlayer(chosen,link);
    }

    public List<PlayerApp> getPlayerOptions() {
        return playerOptions;
    }
}
