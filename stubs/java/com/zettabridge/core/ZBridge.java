// Stand-in for ZettaBridge's com.zettabridge.core.ZBridge (the ARM32-on-ARM64 translator's Java entry),
// which no registry serves. The translator itself is not rebuilt: libraries are left as they are and
// activation reports that no translator is present on this host.
package com.zettabridge.core;

public final class ZBridge {
    private static volatile String reportFile;

    private ZBridge() {
    }

    public static void setReportFile(String path) {
        reportFile = path;
    }

    /** The real translator patches a guest library in place; with no translator there is nothing to patch. */
    public static void fixGuestLibrary(String path) {
    }

    public static void activatePluginInNamespace(String root, int targetSdkVersion, ClassLoader loader, String nativeLibraryDir) {
        throw new UnsupportedOperationException("No ARM32 translator on this host");
    }
}
