package com.solvelix.connect.client.launcher;

/**
 * A max heap preset: its value (such as 512m) and the label that the combo shows.
 */
class HeapPreset {

    final String value;
    final String label;

    HeapPreset(SolvelixClientLauncher launcher, String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * The combo shows the label, while value is the -Xmx amount.
     */
    @Override
    public String toString() {
        return label;
    }
}
