package com.solvelix.connect.client.launcher;

/**
 * An icon: its file name, its tooltip, whether it is scaled to 20x20 and whether it is a user file
 * under data/icons.
 */
public class F {

    final String a;
    final String b;
    final boolean a_2;
    final boolean b_2;

    public F(String a, String b, boolean a_2, boolean b_2) {
        this.a = a;
        this.b = b;
        this.a_2 = a_2;
        this.b_2 = b_2;
    }

    public String a() {
        return a;
    }
}
