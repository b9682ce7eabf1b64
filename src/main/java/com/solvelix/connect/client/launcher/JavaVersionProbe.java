package com.solvelix.connect.client.launcher;

import java.io.File;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Asks a Java installation for its version and home.
 */
class JavaVersionProbe {

    // Runs the java of the given home, or the one on the PATH when it is null
    JavaVersion probe(String javaHome) throws Exception {
        String java = javaHome == null ? "java" : javaHome + File.separator + "bin" + File.separator + "java";
        // Both options print to stderr, which is merged into the one stream read below.
        Process process = new ProcessBuilder(java, "-XshowSettings:properties", "-version").redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child.
        String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());

        if (process.waitFor() != 0) {
            throw new Exception("Unable to run " + java + ": " + output);
        }

        return new JavaVersion(property(output, "java.version"), property(output, "java.home"));
    }

    private static String property(String output, String name) {
        // "    java.version = 17.0.2" gives "17.0.2". (?m) lets ^ and $ match each line.
        Matcher matcher = Pattern.compile("(?m)^\\s*" + Pattern.quote(name) + " = (.*)$").matcher(output);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
