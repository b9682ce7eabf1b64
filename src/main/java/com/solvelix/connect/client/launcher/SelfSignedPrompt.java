/*
 * Shows the shared Yes/No warning from DigestFailurePrompt.alert for a JAR signed with a
 * self-signed certificate, adding the certificate's details from describe so the user can check
 * its fingerprint. The answer reaches the caller through the listener, and call must run on the
 * JavaFX application thread, since it shows a window.
 */
package com.solvelix.connect.client.launcher;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Asks whether to accept a JAR signed with a self-signed certificate.
 */
class SelfSignedPrompt implements Callable<Alert> {

    private final SolvelixClientLauncher launcher;
    private final String url;
    private final X509Certificate cert;
    private final ChangeListener<ButtonType> listener;

    SelfSignedPrompt(SolvelixClientLauncher launcher, String url, X509Certificate cert, ChangeListener<ButtonType> listener) {
        this.launcher = launcher;
        this.url = url;
        this.cert = cert;
        this.listener = listener;
    }

    @Override
    public Alert call() throws Exception {
        // describe runs before the alert exists, so if it throws, no alert is shown.
        Alert alert = DigestFailurePrompt.alert(launcher, "Self-Signed Certificate", "The JAR " + url + " is signed with a self-signed certificate.\n\n" + describe(cert) + "\n\nAccept it anyway?", listener);
        alert.show();
        return alert;
    }

    // The certificate's subject, issuer, validity and SHA-256 fingerprint
    static String describe(X509Certificate cert) throws Exception {
        // The fingerprint is SHA-256 over the certificate's DER encoding, printed as uppercase hex
        // pairs joined by colons, such as AB:01:...; the validity dates use Date's default text
        // form.
        return "Subject: " + cert.getSubjectX500Principal().getName() + "\nIssuer: " + cert.getIssuerX500Principal().getName() + "\nValid: " + cert.getNotBefore() + " to " + cert.getNotAfter() + "\nSHA-256: " + HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }
}
