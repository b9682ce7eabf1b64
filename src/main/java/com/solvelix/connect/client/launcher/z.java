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
class z implements Callable<Alert> {

    private final SolvelixClientLauncher a;
    private final String b;
    private final X509Certificate c;
    private final ChangeListener<ButtonType> d;

    z(SolvelixClientLauncher a, String b, X509Certificate c, ChangeListener<ButtonType> d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public Alert call() throws Exception {
        Alert alert = y.a(a, "Self-Signed Certificate", "The JAR " + b + " is signed with a self-signed certificate.\n\n" + a(c) + "\n\nAccept it anyway?", d);
        alert.show();
        return alert;
    }

    // The certificate's subject, issuer, validity and SHA-256 fingerprint
    static String a(X509Certificate cert) throws Exception {
        return "Subject: " + cert.getSubjectX500Principal().getName() + "\nIssuer: " + cert.getIssuerX500Principal().getName() + "\nValid: " + cert.getNotBefore() + " to " + cert.getNotAfter() + "\nSHA-256: " + HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }
}
