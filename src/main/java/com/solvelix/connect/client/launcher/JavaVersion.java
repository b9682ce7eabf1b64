package com.solvelix.connect.client.launcher;

/**
 * The version and home that a Java installation reports.
 */
class JavaVersion {

    private final String version;
    private final String home;

    /**
     * Either value is null when the probe output lacked that property.
     */
    JavaVersion(String version, String home) {
        this.version = version;
        this.home = home;
    }

    String getVersion() {
        return version;
    }

    String getHome() {
        return home;
    }
}
