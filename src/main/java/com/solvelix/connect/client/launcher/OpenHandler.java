package com.solvelix.connect.client.launcher;

import java.io.File;
import java.util.List;

/**
 * Takes the JNLP files or addresses that are handed to the launcher to open.
 */
interface OpenHandler {

    void openFiles(List<File> files);

    /**
     * openFiles takes files the OS hands over. open takes command-line style values.
     */
    void open(String[] args);
}
