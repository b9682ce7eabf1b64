package com.solvelix.connect.client.launcher.ui;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs a main class, first opening a Java console that shows what it writes to System.out and
 * System.err when asked to. The arguments are the main class, whether to show the console, and the
 * main class's own arguments.
 */
public class SolvelixWrapper {

    public static void main(String[] args) throws Throwable {
        // parseBoolean is true only for "true" in any case. Anything else leaves System.out and
        // System.err as they are.
        if (Boolean.parseBoolean(args[1])) {
            JTextArea console = new JTextArea(30, 100);
            console.setEditable(false);
            console.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

            // invokeAndWait makes sure the window exists before output is redirected to it.
            SwingUtilities.invokeAndWait(() -> {
                JFrame frame = new JFrame("Java Console");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(new JScrollPane(console));
                frame.pack();
                frame.setVisible(true);
            });

            System.setOut(tee(System.out, console));
            System.setErr(tee(System.err, console));
        }

        // Only args from index 2 on reach the main class. A missing class or main method fails
        // here.
        Class.forName(args[0], true, Thread.currentThread().getContextClassLoader()).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
    }

    // Writes to the original stream and appends the same text to the console
    private static PrintStream tee(PrintStream original, JTextArea console) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array form, so they reach the console as well.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                String text = new String(b, off, len);
                // Swing components may only be changed on the event thread, so append is queued
                // there.
                SwingUtilities.invokeLater(() -> console.append(text));
            }
        }, true);
    }
}
