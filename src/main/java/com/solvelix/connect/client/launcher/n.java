package com.solvelix.connect.client.launcher;

import java.net.URL;
import java.util.List;

/**
 * A downloaded and verified codebase: its main class, its arguments and its local JAR files.
 */
class n {

    private final String a;
    private final List<String> b;
    private final List<URL> c;

    n(String a, List<String> b, List<URL> c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    String d() {
        return a;
    }

    List<String> b_2() {
        return b;
    }

    List<URL> a_2() {
        return c;
    }
}
