package com.solvelix.connect.client.launcher;

import java.net.URL;
import java.util.List;

/**
 * A downloaded and verified codebase: its main class, its arguments and its local JAR files.
 */
class Codebase {

    private final String mainClass;
    private final List<String> arguments;
    private final List<URL> jars;

    /**
     * The lists are stored as given, so a later change by the caller shows through the getters.
     */
    Codebase(String mainClass, List<String> arguments, List<URL> jars) {
        this.mainClass = mainClass;
        this.arguments = arguments;
        this.jars = jars;
    }

    String getMainClass() {
        return mainClass;
    }

    List<String> getArguments() {
        return arguments;
    }

    List<URL> getJars() {
        return jars;
    }
}
