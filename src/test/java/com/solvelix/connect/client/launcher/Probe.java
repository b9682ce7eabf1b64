package com.solvelix.connect.client.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

/**
 * The tests' stand-in Administrator: writes its arguments and settings to the file that its first
 * argument names, and exits when its second argument is "exit".
 */
public class Probe {

    public static void main(String[] args) throws Exception {
        System.out.println("Probe ran");
        Files.writeString(Path.of(args[0] + ".part"), String.join(" ", args) + "\n" + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "\n" + System.getProperty("https.protocols") + "\n" + System.getProperty("https.cipherSuites") + "\n" + Security.getProperty("jdk.tls.disabledAlgorithms"));
        // Written under a .part name and then moved, so await never reads a file before all five
        // lines are in it.
        Files.move(Path.of(args[0] + ".part"), Path.of(args[0]));

        if (args.length > 1 && args[1].equals("exit")) {
            System.exit(0);
        }
    }

    // Waits for the probe's output file and returns its lines
    static String[] await(Path file) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds. If the file is still missing after
        // that, readString throws.
        for (int i = 0; i < 300 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file).split("\n");
    }
}
