/*
 * Detects the host operating system from the os.name property once and caches it; the isX helpers
 * compare against that cached value.
 */
package at.bestsolution.cef.util;

public class OperatingSystem {
    public enum OS {
        LINUX,
        MACOS,
        WINDOWS,
        UNKNOWN
    }

    private static OS currentOs = null;

    private OperatingSystem() {}

    public static OS getType() {
        if (currentOs == null) {
            String osName = System.getProperty("os.name").toLowerCase();

            // Checks run in order on the lowercased name, so "Mac OS X" becomes "mac os x" and
            // matches MACOS; a name matching none yields UNKNOWN.
            if (osName.contains("windows"))
                currentOs = OS.WINDOWS;
            else if (osName.contains("mac"))
                currentOs = OS.MACOS;
            else if (osName.contains("linux"))
                currentOs = OS.LINUX;
            else
                currentOs = OS.UNKNOWN;
        }
        return currentOs;
    }

    public static boolean isLinux() {
        return getType() == OS.LINUX;
    }

    public static boolean isMac() {
        return getType() == OS.MACOS;
    }

    public static boolean isWindows() {
        return getType() == OS.WINDOWS;
    }

}
