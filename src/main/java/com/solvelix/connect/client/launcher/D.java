package com.solvelix.connect.client.launcher;

/**
 * A bundled Java choice: its path and the label that the combo shows and connections store.
 */
class D {

    final String a;
    final String b;

    D(SolvelixClientLauncher launcher, String a, String b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return b;
    }
}
