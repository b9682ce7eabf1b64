// Stand-in for the Solvelix Connect Administrator, which can't be had here: shows, and prints,
// how the launcher started it. Built, signed and served by stubs/start-server.

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class StandInAdministrator {

    public static void main(String[] args) {
        String text = "Arguments: " + Arrays.toString(args)
                + "\nMax heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB"
                + "\nJava version: " + System.getProperty("java.version")
                + "\nJava home: " + System.getProperty("java.home")
                + "\nhttps.protocols: " + System.getProperty("https.protocols")
                + "\nhttps.cipherSuites: " + System.getProperty("https.cipherSuites")
                + "\njava.security.properties: " + System.getProperty("java.security.properties");
        System.out.println(text);

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Solvelix Connect Administrator (stand-in)");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(new JTextArea(text, 10, 70)));
            frame.pack();
            frame.setVisible(true);
        });
    }
}
