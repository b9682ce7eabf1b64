package com.solvelix.connect.client.launcher;

import java.util.List;

/**
 * Runs a main class, loaded through this thread's context class loader, in the launcher's JVM.
 */
class MainClassThread extends Thread {

    private final String mainClass;
    private final List<String> args;

    MainClassThread(String mainClass, List<String> args) {
        super("Administrator Main Thread");
        this.mainClass = mainClass;
        this.args = args;
    }

    @Override
    public void run() {
        try {
            // main is static, so the target is null. The cast to Object passes the array as one
            // argument instead of spreading it as varargs.
            Class.forName(mainClass, true, getContextClassLoader()).getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
        } catch (Throwable e) {
            SolvelixClientLauncher.logger.error("Unable to run " + mainClass, e);
        }
    }
}
