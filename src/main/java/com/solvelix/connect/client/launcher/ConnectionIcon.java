package com.solvelix.connect.client.launcher;

/**
 * An icon: its file name, its tooltip, whether it is scaled to 20x20 and whether it is a user file
 * under data/icons.
 */
public class ConnectionIcon {

    /**
     * fileName is what the chooser returns and what the table passes back to iconFor.
     */
    final String fileName;
    final String tooltip;
    final boolean scaled;
    final boolean userFile;

    public ConnectionIcon(String fileName, String tooltip, boolean scaled, boolean userFile) {
        this.fileName = fileName;
        this.tooltip = tooltip;
        this.scaled = scaled;
        this.userFile = userFile;
    }

    public String getFileName() {
        return fileName;
    }
}
