/*
 * Builds and shows, when called, the alert that asks whether to accept a server certificate that
 * is not trusted, with a check box whose state is copied into the caller's persist flag. The text
 * names the URL and describes the certificate, and the caller's listener is passed on with it.
 * call() returns the alert already showing, so the answer reaches the caller later through that
 * listener rather than as the return value.
 */
package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Asks whether to accept a certificate that is not trusted, and whether to always trust it.
 */
class UntrustedCertificatePrompt implements Callable<Alert> {

    private final SolvelixClientLauncher launcher;
    private final String url;
    private final X509Certificate cert;
    private final AtomicBoolean persist;
    private final ChangeListener<ButtonType> listener;

    UntrustedCertificatePrompt(SolvelixClientLauncher launcher, String url, X509Certificate cert, AtomicBoolean persist, ChangeListener<ButtonType> listener) {
        this.launcher = launcher;
        this.url = url;
        this.cert = cert;
        this.persist = persist;
        this.listener = listener;
    }

    @Override
    public Alert call() throws Exception {
        Alert alert = DigestFailurePrompt.alert(launcher, "Untrusted Certificate", "The certificate for " + url + " is not trusted.\n\n" + SelfSignedPrompt.describe(cert) + "\n\nAccept it anyway?", listener);
        CheckBox always = new CheckBox("Always trust this certificate");
        // Each toggle overwrites persist, so whoever reads the flag sees the last state of the
        // box.
        always.selectedProperty().addListener((property, oldValue, newValue) -> persist.set(newValue));
        // A content node takes the place of the plain content text, so the text is read back from
        // the alert and shown as a Label above the check box, 10 pixels apart.
        alert.getDialogPane().setContent(new VBox(10, new Label(alert.getContentText()), always));
        alert.show();
        return alert;
    }
}
