package com.solvelix.connect.client.launcher;

/**
 * A bundled Java choice: its path and the label that the combo shows and connections store.
 */
class BundledJava {

    final String path;
    final String label;

    BundledJava(SolvelixClientLauncher launcher, String path, String label) {
        this.path = path;
        this.label = label;
    }

    /**
     * Combo boxes render items through toString, so this returns the label and not the path.
     */
    @Override
    public String toString() {
        return label;
    }
}
