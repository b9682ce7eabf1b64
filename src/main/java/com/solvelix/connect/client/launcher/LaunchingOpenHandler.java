package com.solvelix.connect.client.launcher;

import java.io.File;
import java.net.URI;
import java.util.List;

import javafx.application.Platform;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Launches a JNLP file or address that is handed to the launcher. A path becomes its file: URI,
 * a value with a scheme stays as it is, and a blank value is ignored.
 */
class LaunchingOpenHandler implements OpenHandler {

    private final SolvelixClientLauncher launcher;

    LaunchingOpenHandler(SolvelixClientLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void openFiles(List<File> files) {
        if (files != null && !files.isEmpty()) {
            // Only the first file is opened.
            open(new String[] { files.get(0).toURI().toString() });
        }
    }

    @Override
    public void open(String[] args) {
        if (ArrayUtils.isEmpty(args) || StringUtils.isBlank(args[0])) {
            return;
        }

        String address = args[0];

        try {
            // "/tmp/a.jnlp" has no scheme and becomes file:/tmp/a.jnlp. A value that fails to
            // parse, such as one containing backslashes, is also taken as a path.
            if (StringUtils.isBlank(new URI(address).getScheme())) {
                address = new File(address).toURI().toString();
            }
        } catch (Exception e) {
            address = new File(address).toURI().toString();
        }

        // The lambda needs an effectively final copy.
        String launchAddress = address;
        // The field and the launch are touched on the FX thread, whichever thread calls open.
        Platform.runLater(() -> {
            launcher.addressField.setText(launchAddress);
            launcher.launchFromForm();
        });
    }
}
