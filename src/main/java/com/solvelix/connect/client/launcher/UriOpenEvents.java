package com.solvelix.connect.client.launcher;

import java.awt.Desktop;

/**
 * Where the desktop supports it, hands a URI that the OS opens with the launcher to the handler.
 */
class UriOpenEvents {

    static void register(OpenHandler handler) {
        // Without this check, getDesktop or setOpenURIHandler throws on platforms that lack URI
        // open events.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
            Desktop.getDesktop().setOpenURIHandler(event -> handler.open(new String[] { event.getURI().toString() }));
        }
    }
}
