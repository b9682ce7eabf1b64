package com.solvelix.connect.client.launcher;

import java.awt.Desktop;

/**
 * On macOS, hands the files that the OS opens with the launcher to the handler.
 */
class K {

    static void a(O handler) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
            Desktop.getDesktop().setOpenFileHandler(event -> handler.a(event.getFiles()));
        }
    }
}
