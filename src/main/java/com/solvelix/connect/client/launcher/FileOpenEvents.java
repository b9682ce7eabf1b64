package com.solvelix.connect.client.launcher;

import java.awt.Desktop;

/**
 * On macOS, hands the files that the OS opens with the launcher to the handler.
 */
class FileOpenEvents {

    static void register(OpenHandler handler) {
        // Without desktop or APP_OPEN_FILE support, this registers nothing.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
            Desktop.getDesktop().setOpenFileHandler(event -> handler.openFiles(event.getFiles()));
        }
    }
}
