package com.solvelix.connect.client.launcher;

/**
 * The version and home that a Java installation reports.
 */
class s {

    private final String a;
    private final String b;

    s(String a, String b) {
        this.a = a;
        this.b = b;
    }

    String a() {
        return a;
    }

    String b() {
        return b;
    }
}
