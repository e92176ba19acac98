/*
 * Install queries go through this, so ExternalPlayers can be given any checker.
 */
package externalapps;

/**
 * Tells whether an app with the given package name is installed on this device.
 */
public interface InstallChecker {
    boolean isInstalled(String packageName);
}
