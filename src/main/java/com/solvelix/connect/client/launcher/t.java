package com.solvelix.connect.client.launcher;

import java.util.List;

/**
 * Runs a main class, loaded through this thread's context class loader, in the launcher's JVM.
 */
class t extends Thread {

    private final String a;
    private final List<String> b;

    t(String a, List<String> b) {
        super("Administrator Main Thread");
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        try {
            Class.forName(a, true, getContextClassLoader()).getMethod("main", String[].class).invoke(null, (Object) b.toArray(new String[0]));
        } catch (Throwable e) {
            SolvelixClientLauncher.logger.error("Unable to run " + a, e);
        }
    }
}
