package com.solvelix.connect.client.launcher;

/**
 * A max heap preset: its value (such as 512m) and the label that the combo shows.
 */
class E {

    final String a;
    final String b;

    E(SolvelixClientLauncher launcher, String a, String b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return b;
    }
}
