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
class A implements Callable<Alert> {

    private final SolvelixClientLauncher a;
    private final String b;
    private final X509Certificate c;
    private final AtomicBoolean d;
    private final ChangeListener<ButtonType> e;

    A(SolvelixClientLauncher a, String b, X509Certificate c, AtomicBoolean d, ChangeListener<ButtonType> e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override
    public Alert call() throws Exception {
        Alert alert = y.a(a, "Untrusted Certificate", "The certificate for " + b + " is not trusted.\n\n" + z.a(c) + "\n\nAccept it anyway?", e);
        CheckBox always = new CheckBox("Always trust this certificate");
        always.selectedProperty().addListener((property, oldValue, newValue) -> d.set(newValue));
        alert.getDialogPane().setContent(new VBox(10, new Label(alert.getContentText()), always));
        alert.show();
        return alert;
    }
}
