/*
 * Turns a verified Codebase and connection settings into a java command line and starts it as a
 * child process that shares the launcher's standard streams. command is separate from start, so
 * the arguments can be built and checked without starting anything. It picks the executable
 * through javaExecutable and, for legacy DH settings, writes a security properties file built by
 * withoutDhKeySize.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Starts a codebase in a separate JVM, whose output goes to the launcher's own.
 */
class SeparateJvmStarter {

    void start(Codebase codebase, String javaHome, String bundledJavaHome, String javaFxHome, String heapSize, boolean showJavaConsole, String sslProtocols, String sslCipherSuites, boolean legacyDhSettings) throws Exception {
        List<String> command = command(codebase, javaHome, bundledJavaHome, javaFxHome, heapSize, showJavaConsole, sslProtocols, sslCipherSuites, legacyDhSettings);
        SolvelixClientLauncher.logger.info("Launching: " + command);
        // inheritIO sends the child's output to this process's console; start returns without
        // waiting for the child.
        new ProcessBuilder(command).inheritIO().start();
    }

    // The command line that starts the codebase
    List<String> command(Codebase codebase, String javaHome, String bundledJavaHome, String javaFxHome, String heapSize, boolean showJavaConsole, String sslProtocols, String sslCipherSuites, boolean legacyDhSettings) throws Exception {
        List<String> command = new ArrayList<>();
        // The order is executable, JVM options, -cp, main class, then program arguments; an option
        // placed after the main class would reach main instead.
        command.add(javaExecutable(javaHome, bundledJavaHome));

        if (StringUtils.isNotBlank(heapSize)) {
            // Used as written once trimmed: 512m becomes -Xmx512m.
            command.add("-Xmx" + heapSize.trim());
        }

        if (StringUtils.isNotBlank(javaFxHome)) {
            // javaFxHome/lib goes on the module path with all its modules added: /opt/javafx gives
            // --module-path /opt/javafx/lib.
            command.addAll(Arrays.asList("--module-path", javaFxHome + File.separator + "lib", "--add-modules", "ALL-MODULE-PATH"));
        }

        if (StringUtils.isNotBlank(sslProtocols)) {
            command.add("-Dhttps.protocols=" + sslProtocols);
        }

        if (StringUtils.isNotBlank(sslCipherSuites)) {
            command.add("-Dhttps.cipherSuites=" + sslCipherSuites);
        }

        if (legacyDhSettings) {
            File securityFile = new File("data/legacy-dh.security").getAbsoluteFile();
            // This JVM's disabled list minus the DH size rule is written to
            // data/legacy-dh.security, replaced on each launch, and the child reads it through
            // java.security.properties, where it overrides that property.
            FileUtils.writeStringToFile(securityFile, "jdk.tls.disabledAlgorithms=" + withoutDhKeySize(Security.getProperty("jdk.tls.disabledAlgorithms")) + "\n", "UTF-8");
            command.add("-Djava.security.properties=" + securityFile.getPath());
        }

        List<String> classPath = new ArrayList<>();
        for (URL url : codebase.getJars()) {
            // The downloader's JAR URLs are file: URLs, so each becomes a local path.
            classPath.add(new File(url.toURI()).getPath());
        }

        String mainClass = codebase.getMainClass();
        List<String> args = new ArrayList<>(codebase.getArguments());

        // The console wrapper takes the real main class and whether to show the console first.
        if (showJavaConsole) {
            mainClass = "com.solvelix.connect.client.launcher.ui.SolvelixWrapper";
            // Inserting at 0 twice puts the real main class first: arguments [a] become [Main,
            // true, a].
            args.add(0, Boolean.toString(true));
            args.add(0, codebase.getMainClass());

            File wrapperJar = new File("lib/solvelix-client-launcher-wrapper.jar");
            // lib/ is tried first, then dist/lib/, both relative to the working directory; the
            // second path is used whether it exists or not.
            if (!wrapperJar.exists()) {
                wrapperJar = new File("dist/lib/solvelix-client-launcher-wrapper.jar");
            }

            classPath.add(wrapperJar.getAbsolutePath());
        }

        // Entries are joined with the platform separator, a colon on Unix and a semicolon on
        // Windows.
        command.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, classPath), mainClass));
        command.addAll(args);
        return command;
    }

    /**
     * DEFAULT is the java on the PATH. BUNDLED is jre8/ under the working directory for "Java 8"
     * and jre/ otherwise. Anything else is a Java home.
     */
    static String javaExecutable(String javaHome, String bundledJavaHome) throws Exception {
        if (StringUtils.equals(javaHome, "DEFAULT")) {
            return "java";
        }

        if (StringUtils.equals(javaHome, "BUNDLED")) {
            // The label must be exactly Java 8 for jre8; any other label, or null, gives jre, both
            // under user.dir.
            javaHome = System.getProperty("user.dir") + File.separator + (StringUtils.equals(bundledJavaHome, "Java 8") ? "jre8" : "jre");
        }

        // A null javaHome makes File resolve bin/java against the working directory.
        File java = new File(javaHome, "bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java"));

        // Only an existing regular file passes; DEFAULT is the one case left unchecked.
        if (!java.isFile()) {
            throw new Exception("Java executable not found: " + java.getPath());
        }

        return java.getPath();
    }

    // The disabled algorithms without their "DH keySize < N" entry
    static String withoutDhKeySize(String disabledAlgorithms) {
        // Null gives the empty string; "SSLv3, DH keySize < 1024, RC4" becomes "SSLv3, RC4", while
        // a DH rule with more terms after the number is kept.
        return Arrays.stream(StringUtils.defaultString(disabledAlgorithms).split(",")).map(String::trim).filter(entry -> !entry.matches("DH\\s+keySize\\s*<\\s*\\d+")).collect(Collectors.joining(", "));
    }
}
