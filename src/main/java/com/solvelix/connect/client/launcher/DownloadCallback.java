package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;

/**
 * What the codebase downloader reports to, and asks, the launcher.
 */
interface DownloadCallback {

    // Download progress, from 0 to 1
    void setProgress(double progress);

    // Sets the status text
    void setStatus(String status);

    // Adds a keyed status message
    void addMessage(String key, String message);

    // Removes a keyed status message
    void removeMessage(String key);

    // Whether to accept a JAR that failed digest verification
    boolean acceptIncorrectDigest(String resourceUrl);

    // Whether to accept a signer with a self-signed certificate
    boolean acceptSelfSigned(String resourceUrl, X509Certificate cert);

    // Whether to accept an untrusted certificate
    boolean acceptUntrusted(String resourceUrl, X509Certificate cert);
}
