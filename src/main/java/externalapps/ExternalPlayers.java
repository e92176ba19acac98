/*
 * Static helpers around a PlayerApp's package list: which package is installed, decided through
 * the InstallChecker passed in, and the store addresses for installing the app.
 */
package externalapps;

import app.links.PlayerApp;

/**
 * Install state, package and store addresses of the external apps (VLC, MX Player, ADM).
 */
public final class ExternalPlayers {

    private ExternalPlayers() {
    }

    public static boolean isInstalled(PlayerApp player, InstallChecker checker) {
        return resolvePackage(player, checker) != null;
    }

    /**
     * The first of the app's package names that is installed, or null when none is.
     */
    public static String resolvePackage(PlayerApp player, InstallChecker checker) {
        // Order matters: the first installed entry wins, so an app with several package names
        // resolves to the earliest one listed.
        for (String packageName : player.packages) {
            if (checker.isInstalled(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    /** The app's page in the Play Store app. */
    public static String primaryUrl(PlayerApp player) {
        // Every store address uses the first package name, whichever one is installed, so the
        // package array must not be empty here.
        return "market://details?id=" + player.packages[0];
    }

    /** The app's Play Store web page, for devices without the store app. */
    public static String primaryFallbackUrl(PlayerApp player) {
        return "https://play.google.com/store/apps/details?id=" + player.packages[0];
    }

    /** The app's page in the Bazaar store app. */
    public static String secondaryUrl(PlayerApp player) {
        return "bazaar://details?id=" + player.packages[0];
    }

    /** The app's Bazaar web page, for devices without the store app. */
    public static String secondaryFallbackUrl(PlayerApp player) {
        return "https://cafebazaar.ir/app/" + player.packages[0];
    }
}
