/*
 * Tests how the launcher starts an application, by having it start Probe and then reading the file
 * that Probe writes: its arguments, maximum heap in MB, https.protocols, https.cipherSuites and
 * jdk.tls.disabledAlgorithms, one per line in that order. SeparateJvmStarter is run both for real
 * and through its command and helper methods, and MainClassThread runs the wrapper inside this
 * JVM. Tests share the working directory, where output files and lib/ are created, and those that
 * use console mode call installWrapper first so the wrapper JAR is present.
 */
package com.solvelix.connect.client.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StarterTest {

    /**
     * Directory or JAR holding the test classes, passed as the classpath so that Probe can be
     * loaded.
     */
    static final URL classes = Probe.class.getProtectionDomain().getCodeSource().getLocation();
    static final String wrapper = "com.solvelix.connect.client.launcher.ui.SolvelixWrapper";

    // The wrapper JAR where the launcher looks for it, under lib/ in the working directory
    static void installWrapper() throws Exception {
        Files.createDirectories(Path.of("lib"));
        // The build must set the wrapper.jar property; REPLACE_EXISTING lets repeated runs
        // overwrite the copy.
        Files.copy(Path.of(System.getProperty("wrapper.jar")), Path.of("lib/solvelix-client-launcher-wrapper.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    static Path output(String name) throws Exception {
        Path file = Path.of(name).toAbsolutePath();
        // A file left by an earlier run would satisfy Probe.await at once, so it is deleted before
        // the start.
        Files.deleteIfExists(file);
        return file;
    }

    @Test
    void separateJvmGetsHeapSslAndLegacyDhSettings() throws Exception {
        Path out = output("separate.txt");
        // "exit" makes Probe end its JVM; 768m becomes the child's heap, which maxMemory reports
        // slightly under 768 MB, hence the range check.
        new SeparateJvmStarter().start(new Codebase(Probe.class.getName(), List.of(out.toString(), "exit"), List.of(classes)), "DEFAULT", "", "", "768m", false, "TLSv1.2", "TLS_AES_128_GCM_SHA256", true);

        String[] lines = Probe.await(out);
        assertEquals(out + " exit", lines[0]);
        assertTrue(Integer.parseInt(lines[1]) > 700 && Integer.parseInt(lines[1]) <= 768, lines[1]);
        assertEquals("TLSv1.2", lines[2]);
        assertEquals("TLS_AES_128_GCM_SHA256", lines[3]);
        // With legacy DH on, the child drops the DH keySize entry from the disabled TLS algorithms
        // but keeps the others, such as EC keySize.
        assertFalse(lines[4].contains("DH keySize"), lines[4]);
        assertTrue(lines[4].contains("EC keySize"), lines[4]);
    }

    @Test
    void separateJvmWithConsoleRunsTheWrapper() throws Exception {
        installWrapper();
        Path out = output("console.txt");
        new SeparateJvmStarter().start(new Codebase(Probe.class.getName(), List.of(out.toString(), "exit"), List.of(classes)), "DEFAULT", "", "", "", true, "", "", false);

        assertEquals(out + " exit", Probe.await(out)[0]);
    }

    @Test
    void sameJvmConsoleShowsTheOutput() throws Exception {
        Path out = output("same.txt");
        // The wrapper takes the main class, the console flag and then the application arguments,
        // so Probe gets only out and, lacking "exit", leaves this JVM running.
        Thread thread = new MainClassThread(wrapper, List.of(Probe.class.getName(), "true", out.toString()));
        thread.setContextClassLoader(new URLClassLoader(new URL[] { classes }));
        thread.start();
        // Waits at most 20 s; Probe.await then polls up to a further 30 s (300 × 100 ms).
        thread.join(20000);

        assertEquals(out.toString(), Probe.await(out)[0]);
        List<String> consoles = new ArrayList<>();
        // Frames are inspected and disposed on the event dispatch thread; the cast chain expects
        // the console's first content component to be a scroll pane over a text area.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame.getTitle().equals("Java Console") && frame.isDisplayable()) {
                    consoles.add(((JTextArea) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0)).getViewport().getView()).getText());
                    frame.dispose();
                }
            }
        });
        // Exactly one displayable console must exist, and disposing it keeps it out of later
        // checks.
        assertEquals(1, consoles.size());
        assertTrue(consoles.get(0).contains("Probe ran"), consoles.get(0));
    }

    @Test
    void javaExecutableForEachChoice() throws Exception {
        assertEquals("java", SeparateJvmStarter.javaExecutable("DEFAULT", "Java 17"));
        // Without the bundled JRE present, each choice fails with a message naming the path it
        // looked for.
        assertTrue(assertThrows(Exception.class, () -> SeparateJvmStarter.javaExecutable("BUNDLED", "Java 8")).getMessage().contains("jre8" + File.separator + "bin"));
        assertTrue(assertThrows(Exception.class, () -> SeparateJvmStarter.javaExecutable("/no/such/java", "")).getMessage().contains("/no/such/java"));

        // An empty file at jre/bin/java under the working directory is enough for BUNDLED with
        // Java 17 to resolve to it; the finally removes it.
        Path bundled = Path.of("jre/bin/java").toAbsolutePath();
        Files.createDirectories(bundled.getParent());
        Files.writeString(bundled, "");
        try {
            assertEquals(bundled.toString(), SeparateJvmStarter.javaExecutable("BUNDLED", "Java 17"));
        } finally {
            Files.delete(bundled);
        }

        String home = System.getProperty("java.home");
        // A directory given as the choice gets bin/java appended.
        assertEquals(home + "/bin/java", SeparateJvmStarter.javaExecutable(home, ""));
    }

    @Test
    void commandLinePutsModulePathAndConsoleArgumentsInOrder() throws Exception {
        installWrapper();
        // JavaFX path /fx gives module path /fx/lib; console true appends the wrapper JAR to the
        // classpath and puts the wrapper first, then Main, "true", one, two, while empty heap and
        // TLS settings add no options.
        List<String> command = new SeparateJvmStarter().command(new Codebase("Main", List.of("one", "two"), List.of(new URL("file:/app/a.jar"))), "DEFAULT", "", "/fx", "", true, "", "", false);

        assertEquals(Arrays.asList("java", "--module-path", "/fx/lib", "--add-modules", "ALL-MODULE-PATH", "-cp", "/app/a.jar" + File.pathSeparator + new File("lib/solvelix-client-launcher-wrapper.jar").getAbsolutePath(), wrapper, "Main", "true", "one", "two"), command);
    }

    @Test
    void legacyDhDropsOnlyTheDhKeySizeEntry() {
        // The list is split on commas and trimmed, only "DH keySize < 1024" is dropped, and the
        // rest is joined with ", "; DH and DHE survive because only that entry matches.
        assertArrayEquals(new String[] { "SSLv3", "DH", "EC keySize < 224", "DHE" }, SeparateJvmStarter.withoutDhKeySize("SSLv3, DH keySize < 1024, DH,EC keySize < 224, DHE").split(", "));
    }
}
