package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;

/**
 * What the codebase downloader reports to, and asks, the launcher.
 */
interface Q {

    // Download progress, from 0 to 1
    void a(double progress);

    // Sets the status text
    void a_2(String status);

    // Adds a keyed status message
    void a(String key, String message);

    // Removes a keyed status message
    void b(String key);

    // Whether to accept a JAR that failed digest verification
    boolean a(String resourceUrl);

    // Whether to accept a signer with a self-signed certificate
    boolean a(String resourceUrl, X509Certificate cert);

    // Whether to accept an untrusted certificate
    boolean b(String resourceUrl, X509Certificate cert);
}
