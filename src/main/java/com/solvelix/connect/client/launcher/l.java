package com.solvelix.connect.client.launcher;

import java.awt.Desktop;

/**
 * Where the desktop supports it, hands a URI that the OS opens with the launcher to the handler.
 */
class l {

    static void a(O handler) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
            Desktop.getDesktop().setOpenURIHandler(event -> handler.a(new String[] { event.getURI().toString() }));
        }
    }
}
