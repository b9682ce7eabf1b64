package com.solvelix.connect.client.launcher;

import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Asks whether to accept a JAR that failed digest verification.
 */
class y implements Callable<Alert> {

    private final SolvelixClientLauncher a;
    private final String b;
    private final ChangeListener<ButtonType> c;

    y(SolvelixClientLauncher a, String b, ChangeListener<ButtonType> c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public Alert call() {
        Alert alert = a(a, "Digest Verification Failed", "The JAR " + b + " failed digest verification. It may have been altered after it was signed.\n\nAccept it anyway?", c);
        alert.show();
        return alert;
    }

    // A YES/NO warning owned by the launcher's window that reports its answer to the listener owned by the launcher's window and listens for its answer
    static Alert a(SolvelixClientLauncher launcher, String title, String text, ChangeListener<ButtonType> listener) {
        Alert alert = new Alert(AlertType.WARNING, text, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setResizable(true);
        alert.initOwner(launcher.stage);
        alert.resultProperty().addListener(listener);
        return alert;
    }
}
