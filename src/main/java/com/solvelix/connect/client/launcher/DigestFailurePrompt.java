/*
 * Builds and shows a Yes/No warning for a JAR whose digest check failed and returns the open
 * Alert; the user's answer reaches the caller only through the listener on the result property.
 * The static alert helper is shared with SelfSignedPrompt, and call must run on the JavaFX
 * application thread, since it creates and shows a window.
 */
package com.solvelix.connect.client.launcher;

import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Asks whether to accept a JAR that failed digest verification.
 */
class DigestFailurePrompt implements Callable<Alert> {

    private final SolvelixClientLauncher launcher;
    private final String url;
    private final ChangeListener<ButtonType> listener;

    DigestFailurePrompt(SolvelixClientLauncher launcher, String url, ChangeListener<ButtonType> listener) {
        this.launcher = launcher;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public Alert call() {
        Alert alert = alert(launcher, "Digest Verification Failed", "The JAR " + url + " failed digest verification. It may have been altered after it was signed.\n\nAccept it anyway?", listener);
        // show returns at once, so the answer arrives later through the listener.
        alert.show();
        return alert;
    }

    // A YES/NO warning owned by the launcher's window that reports its answer to the listener
    static Alert alert(SolvelixClientLauncher launcher, String title, String text, ChangeListener<ButtonType> listener) {
        Alert alert = new Alert(AlertType.WARNING, text, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setResizable(true);
        // Owned by the launcher's stage, so the warning stays above that window.
        alert.initOwner(launcher.stage);
        // Added before the alert is shown, so no answer can be missed.
        alert.resultProperty().addListener(listener);
        return alert;
    }
}
