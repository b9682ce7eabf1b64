/*
 * Drives the JavaFX window of SolvelixClientLauncher from test threads. main() is started once on
 * a daemon thread to bring up the toolkit. Each test then writes data/connections.json, opens a
 * fresh launcher with chosen start parameters and works its controls through fx(), which runs code
 * on the FX thread and waits up to 20 seconds for the result. Dialogs are found among the showing
 * windows and answered by firing their buttons, and outcomes are checked against the saved JSON.
 * The last two tests reuse the server of DownloaderTest and helpers from StarterTest to launch a
 * real codebase from start to finish.
 */
package com.solvelix.connect.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.javafx.application.ParametersImpl;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherTest {

    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The start() parameters used when a test gives none. The launch test that asks for this JVM
     * and the console sets the fourth and seventh entries to true.
     */
    static final String[] stayOpen = { "", "", "", "false", "false", "false", "false", "true" };
    /**
     * Two stored connections: the first uses the default Java and icon ruby.png and has no
     * javaHomeBundledValue, and the second uses a bundled Java and an icon that does not exist.
     */
    static final String two = "[{\"id\":\"a\",\"name\":\"Old\",\"address\":\"https://old:1\",\"javaHome\":\"DEFAULT\",\"heapSize\":\"1g\",\"icon\":\"ruby.png\",\"sslProtocols\":\"\",\"sslCipherSuites\":\"\"},"
            + "{\"id\":\"b\",\"name\":\"Two\",\"address\":\"https://two:2\",\"javaHome\":\"BUNDLED\",\"javaHomeBundledValue\":\"Java 17\",\"heapSize\":\"512m\",\"icon\":\"no-such.png\",\"sslProtocols\":\"\",\"sslCipherSuites\":\"\"}]";
    List<SolvelixClientLauncher> opened = new ArrayList<>();

    // main() registers the icons and starts JavaFX; its own window is hidden, and each test opens its own.
    @BeforeAll
    static void startMain() throws Exception {
        // A filled icon map means main() already ran in this JVM, and JavaFX can be launched only
        // once per JVM.
        if (SolvelixClientLauncher.icons.isEmpty()) {
            Thread main = new Thread(() -> {
                try {
                    SolvelixClientLauncher.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Daemon, because main() blocks while the toolkit runs and must not keep the test JVM
            // alive.
            main.setDaemon(true);
            main.start();
            // Read from this thread: fx() throws until launch() has started the toolkit.
            await(() -> !Window.getWindows().isEmpty());
            hideWindows();
        }
    }

    @AfterEach
    void close() throws Exception {
        hideWindows();
        // Clears the stored preferences so the connection selected in one test does not decide the
        // selection in the next.
        SolvelixClientLauncher.preferences.clear();
    }

    static void hideWindows() throws Exception {
        fx(() -> {
            // Copies the list first, because hiding a window removes it from Window.getWindows()
            // during the loop.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    static <V> V fx(Callable<V> callable) throws Exception {
        // The FutureTask carries the result or exception back to the calling thread; get throws
        // TimeoutException if the FX thread has not run the task within 20 seconds.
        FutureTask<V> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so that
        // a condition that never held fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    // Starts the launcher with start()'s parameters, after writing data/connections.json when given
    SolvelixClientLauncher open(String connections, String... parameters) throws Exception {
        // With null, the data on disk is left as it is, so a second launcher in the same test sees
        // what the first one saved.
        if (connections != null) {
            FileUtils.deleteDirectory(new File("data"));
            FileUtils.writeStringToFile(new File("data/connections.json"), connections, "UTF-8");
        }
        SolvelixClientLauncher launcher = new SolvelixClientLauncher();
        // ParametersImpl is the JavaFX runtime's internal store behind getParameters();
        // registering it lets start() read these values as if they came from the command line.
        ParametersImpl.registerParameters(launcher, new ParametersImpl(parameters.length > 0 ? parameters : stayOpen));
        fx(() -> {
            launcher.start(new Stage());
            return null;
        });
        opened.add(launcher);
        return launcher;
    }

    static JsonNode saved() throws Exception {
        return mapper.readTree(new File("data/connections.json"));
    }

    static <T extends Node> T find(Parent root, Class<T> type, String text) {
        for (Node node : root.getChildrenUnmodifiable()) {
            // When text is null a node matches on its type alone. When text is given, only a
            // Button whose label equals it can match, because the text of any other node is taken
            // as null.
            if (type.isInstance(node) && (text == null || text.equals(node instanceof Button ? ((Button) node).getText() : null))) {
                return type.cast(node);
            }
            // Searches depth first, so the first match in child order wins.
            T found = node instanceof Parent ? find((Parent) node, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void press(SolvelixClientLauncher launcher, String button) throws Exception {
        fx(() -> {
            find(launcher.stage.getScene().getRoot(), Button.class, button).fire();
            return null;
        });
    }

    // The dialog that is showing, or null
    static DialogPane dialog() throws Exception {
        // reduce keeps the later element of each pair, so the result is the last showing dialog in
        // the window list.
        return fx(() -> Window.getWindows().stream().filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane).map(window -> (DialogPane) window.getScene().getRoot()).reduce((first, last) -> last).orElse(null));
    }

    static void answer(DialogPane dialog, String text, ButtonType button) throws Exception {
        fx(() -> {
            if (text != null) {
                // Only the first text field found in the dialog is filled in.
                find(dialog, TextField.class, null).setText(text);
            }
            ((Button) dialog.lookupButton(button)).fire();
            return null;
        });
    }

    @Test
    void opensWithMigratedConnectionsAndTheLastSelected() throws Exception {
        SolvelixClientLauncher.preferences.put("selectedConnectionId", "b");
        SolvelixClientLauncher launcher = open(two);

        assertFalse(launcher.stage.getIcons().isEmpty());
        assertEquals(2, launcher.connectionTable.getItems().size());
        assertEquals("b", launcher.selectionModel.getSelectedItem().getId());
        assertEquals("https://two:2", launcher.addressField.getText());
        // The first connection was stored without javaHomeBundledValue and is saved back with Java
        // 17 after loading.
        assertEquals("Java 17", saved().get(0).get("javaHomeBundledValue").asText());
        // The missing icon no-such.png of connection b is replaced with one of the registered
        // icons.
        assertTrue(SolvelixClientLauncher.icons.containsKey(launcher.connectionTable.getItems().get(1).getIcon()));

        fx(() -> {
            launcher.selectionModel.select(0);
            return null;
        });
        // The row just selected is remembered, so a second launcher over the same data opens with
        // connection a selected.
        assertEquals("a", open(null).selectionModel.getSelectedItem().getId());
    }

    @Test
    void newConnectionsGetAFreeName() throws Exception {
        SolvelixClientLauncher launcher = open("[{\"id\":\"a\",\"name\":\"New Connection 1\",\"javaHome\":\"DEFAULT\",\"javaHomeBundledValue\":\"Java 17\"}]");

        press(launcher, "New");
        DialogPane dialog = dialog();
        // New Connection 1 is already taken, so the suggested name is New Connection 2.
        assertEquals("New Connection 2", find(dialog, TextField.class, null).getText());
        answer(dialog, " new connection 1 ", ButtonType.OK);

        // The name typed in is trimmed and matches the taken name regardless of case, so Copy 1 is
        // appended to it.
        assertEquals("new connection 1 Copy 1", launcher.selectionModel.getSelectedItem().getName());
        assertEquals("new connection 1 Copy 1", saved().get(1).get("name").asText());
        // A new connection is saved with the bundled Java by default.
        assertEquals("BUNDLED", saved().get(1).get("javaHome").asText());
    }

    @Test
    void saveIsEnabledOnlyWhenTheFormDiffers() throws Exception {
        SolvelixClientLauncher launcher = open(two);
        // The heap preset combo is the only combo box whose first item is a HeapPreset.
        ComboBox<HeapPreset> heapCombo = (ComboBox<HeapPreset>) launcher.stage.getScene().getRoot().lookupAll(".combo-box").stream().filter(node -> ((ComboBox<?>) node).getItems().get(0) instanceof HeapPreset).findFirst().get();
        assertTrue(launcher.saveButton.isDisabled());

        fx(() -> {
            launcher.heapField.setText("768M");
            return null;
        });
        assertFalse(launcher.saveButton.isDisabled());
        // 768M matches no preset, so the combo switches to Custom.
        assertEquals("Custom", heapCombo.getValue().toString());

        fx(() -> {
            heapCombo.getSelectionModel().select(2);
            return null;
        });
        // Choosing the third preset writes its value, 1g, into the text field.
        assertEquals("1g", launcher.heapField.getText());
        fx(() -> {
            launcher.heapField.setText("512M");
            return null;
        });
        // Text that matches a preset, here 512M, selects that preset regardless of case.
        assertEquals("512 MB", heapCombo.getValue().toString());
        assertFalse(launcher.saveButton.isDisabled());

        fx(() -> {
            launcher.heapField.setText("1g");
            return null;
        });
        // Back at the stored 1g, the form equals the saved connection again, so Save is disabled
        // again.
        assertTrue(launcher.saveButton.isDisabled());

        fx(() -> {
            launcher.heapField.setText("768m");
            return null;
        });
        press(launcher, "Save");
        assertTrue(launcher.saveButton.isDisabled());
        // The heap size is stored as typed, 768m, and Save disables once the form matches what was
        // saved.
        assertEquals("768m", saved().get(0).get("heapSize").asText());
    }

    @Test
    void saveAsSuggestsHostAndPortAndDeleteAsksFirst() throws Exception {
        SolvelixClientLauncher launcher = open(two);
        fx(() -> {
            launcher.addressField.setText("https://host.example:9443");
            return null;
        });

        press(launcher, "Save As...");
        DialogPane dialog = dialog();
        // The suggested name is the host and port taken from the address field.
        assertEquals("host.example:9443", find(dialog, TextField.class, null).getText());
        answer(dialog, null, ButtonType.OK);
        assertEquals("host.example:9443", launcher.selectionModel.getSelectedItem().getName());
        assertEquals("https://host.example:9443", saved().get(2).get("address").asText());

        press(launcher, "Delete");
        // Cancel leaves all three connections saved.
        answer(dialog(), null, ButtonType.CANCEL);
        assertEquals(3, saved().size());
        press(launcher, "Delete");
        answer(dialog(), null, ButtonType.OK);
        assertEquals(2, saved().size());
        // After the selected third connection is deleted, the selection moves to Two.
        assertEquals("Two", launcher.selectionModel.getSelectedItem().getName());
    }

    @Test
    void renamingRefusesANameInUse() throws Exception {
        SolvelixClientLauncher launcher = open(two);
        // Column 1 holds the names; its commit handler is called directly with a built edit event
        // for row 0.
        TableColumn<Connection, String> nameColumn = (TableColumn<Connection, String>) launcher.connectionTable.getColumns().get(1);

        for (String name : new String[] { " two ", " Renamed " }) {
            fx(() -> {
                nameColumn.getOnEditCommit().handle(new CellEditEvent<>(launcher.connectionTable, new TablePosition<>(launcher.connectionTable, 0, nameColumn), TableColumn.editCommitEvent(), name));
                return null;
            });
            // " two " trims to a name that another connection already uses, so row 0 stays Old; "
            // Renamed " is accepted and saved trimmed.
            assertEquals(name.equals(" two ") ? "Old" : "Renamed", saved().get(0).get("name").asText());
        }
    }

    @Test
    void iconChooserOffersBuiltInAndUserIcons() throws Exception {
        SolvelixClientLauncher launcher = open(two);
        // A file in data/icons is offered as a user icon after the built-in ones, which makes one
        // more choice than there are registered icons.
        FileUtils.copyURLToFile(SolvelixClientLauncher.class.getResource("images/ruby.png"), new File("data/icons/mine.png"));

        fx(() -> {
            launcher.iconButton.fire();
            return null;
        });
        DialogPane dialog = dialog();
        List<Node> choices = find(dialog, FlowPane.class, null).getChildren();
        assertEquals(SolvelixClientLauncher.icons.size() + 1, choices.size());

        fx(() -> {
            ((Button) choices.get(choices.size() - 1)).fire();
            return null;
        });
        // Picking an icon closes the dialog and marks the form as changed.
        assertNull(dialog());
        assertEquals("mine.png", launcher.icon);
        assertFalse(launcher.saveButton.isDisabled());
        press(launcher, "Save");
        assertEquals("mine.png", saved().get(0).get("icon").asText());
    }

    @Test
    void formFollowsTheSelectedConnection() throws Exception {
        SolvelixClientLauncher launcher = open("[{\"id\":\"c\",\"name\":\"Custom\",\"javaHome\":\"/opt/java\",\"javaHomeBundledValue\":\"Java 17\",\"javaFxHome\":\"/opt/fx\",\"heapSize\":\"2g\",\"showJavaConsole\":true,"
                + "\"sslProtocolsCustom\":true,\"sslProtocols\":\"TLSv1.2\",\"sslCipherSuitesCustom\":true,\"sslCipherSuites\":\"TLS_AES_128_GCM_SHA256\",\"useLegacyDHSettings\":true}]");

        assertTrue(launcher.customJavaRadio.isSelected());
        assertEquals("/opt/java", launcher.customJavaField.getText());
        assertFalse(launcher.customJavaField.isDisabled());
        assertTrue(launcher.bundledCombo.isDisabled());
        assertEquals("/opt/fx", launcher.javaFxHomeField.getText());
        assertTrue(launcher.consoleYesRadio.isSelected());
        assertTrue(launcher.sslCustomRadio.isSelected());
        assertEquals("TLSv1.2", launcher.sslProtocolsField.getText());
        assertFalse(launcher.sslProtocolsField.isDisabled());
        assertTrue(launcher.sslCiphersCustomRadio.isSelected());
        assertTrue(launcher.legacyDhYesRadio.isSelected());
        assertTrue(launcher.saveButton.isDisabled());

        // The default lists, however spaced, are stored as "".
        fx(() -> {
            launcher.sslProtocolsField.setText(" TLSv1.3 ,TLSv1.2 ");
            launcher.sslCiphersField.setText(String.join(", ", SslDefaults.cipherSuites));
            return null;
        });
        assertEquals("", launcher.getSslProtocols());
        assertEquals("", launcher.getSslCipherSuites());
        assertFalse(launcher.saveButton.isDisabled());

        // The tooltip text is polled until something follows "workstation: ", since it is not
        // necessarily filled in when the form opens.
        await(() -> fx(() -> launcher.defaultJavaRadio.getTooltip().getText().matches(".*workstation: .+")));
    }

    @Test
    void helpAndUnknownOptions() throws Exception {
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // JavaFX JARs go on the module path and the other entries on the class path, so a separate
        // JVM can run the launcher's main class.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("javafx-") ? modules : classes).add(entry);
        }

        for (String option : new String[] { "-h", "-x" }) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls", "-cp", String.join(File.pathSeparator, classes), SolvelixClientLauncher.class.getName(), option).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());

            // -h exits with 0 and -x with 1. Both print the usage, and only -x reports the
            // unrecognized option.
            assertEquals(option.equals("-h") ? 0 : 1, process.waitFor(), output);
            assertTrue(output.contains("usage: launch") && output.contains("-a,--address <arg>"), output);
            assertEquals(option.equals("-x"), output.contains("Unrecognized option: -x"), output);
        }
    }

    static void launch(SolvelixClientLauncher launcher, String address) throws Exception {
        fx(() -> {
            launcher.addressField.setText(address);
            launcher.defaultJavaRadio.setSelected(true);
            // launchFromForm works from the address and Java choice set just before it on the FX
            // thread.
            launcher.launchFromForm();
            return null;
        });
    }

    @Test
    void launchesTheAdministratorAndAlwaysTrustsTheServer() throws Exception {
        // The server of DownloaderTest is started here because its setup does not run for this
        // class; it is stopped in the finally block.
        DownloaderTest.startServer();
        try {
            new DownloaderTest().clean();
            StarterTest.installWrapper();
            Path first = StarterTest.output("first.txt");
            Path second = StarterTest.output("second.txt");
            DownloaderTest.jar("app.jar", DownloaderTest.keys + "/server.p12", "server", null);
            // The first argument is the output file that Probe.await reads back below.
            DownloaderTest.jnlp("webstart.jnlp", null, List.of(first.toString(), "exit"), "app.jar");

            SolvelixClientLauncher launcher = open(null);
            launch(launcher, DownloaderTest.address);
            await(() -> dialog() != null);
            DialogPane prompt = dialog();
            assertEquals("Untrusted Certificate", prompt.getHeaderText());
            fx(() -> {
                // Ticking the check box asks for the certificate to be kept, and it is later found
                // in the user trust store under the alias localhost.
                find(prompt, CheckBox.class, null).setSelected(true);
                return null;
            });
            answer(prompt, null, ButtonType.YES);

            assertEquals(first + " exit", Probe.await(first)[0]);
            // Waits until the launcher is no longer busy before it reads the trust store.
            await(() -> !launcher.busy.get());
            assertTrue(UserTrustStore.load().containsAlias("localhost"));

            // The next launch, in this JVM with the console (-v -j), asks nothing.
            DownloaderTest.jnlp("webstart.jnlp", null, List.of(second.toString()), "app.jar");
            SolvelixClientLauncher again = open(null, "", "", "", "true", "false", "false", "true", "true");
            launch(again, DownloaderTest.address);

            assertEquals(second.toString(), Probe.await(second)[0]);
            assertNull(dialog());
            await(() -> !again.busy.get());
            // The console frame is looked up by its title and must be showing; all frames are then
            // disposed so none stay open after this test.
            assertTrue(List.of(Frame.getFrames()).stream().anyMatch(frame -> frame.getTitle().equals("Java Console") && frame.isShowing()));
            List.of(Frame.getFrames()).forEach(Frame::dispose);
        } finally {
            DownloaderTest.stopServer();
        }
    }

    @Test
    void cancelStopsQuietlyAndFailuresAreShown() throws Exception {
        DownloaderTest.startServer();
        new DownloaderTest().clean();
        DownloaderTest.jnlp("webstart.jnlp", null, "slow.jar");
        Files.writeString(new File(DownloaderTest.site, "slow.jar").toPath(), "");
        KeyStore trustStore = UserTrustStore.load();
        // Trusting the server certificate in advance means no prompt appears before the slow
        // request.
        trustStore.setCertificateEntry("server", DownloaderTest.store("server.p12").getCertificate("server"));
        UserTrustStore.save(trustStore);

        SolvelixClientLauncher launcher = open(null);
        launch(launcher, DownloaderTest.address);
        await(() -> DownloaderTest.requests.contains("/slow.jar"));
        // Cancel is pressed while the slow download is in progress, and it has to end without any
        // dialog.
        press(launcher, "Cancel");
        await(() -> !launcher.busy.get());
        assertNull(dialog());

        // With the server stopped, the next launch fails, and the error dialog's text begins with
        // the download message.
        DownloaderTest.stopServer();
        launch(launcher, DownloaderTest.address);
        await(() -> dialog() != null);
        assertEquals("Error Downloading / Verifying Codebase", dialog().getHeaderText());
        assertTrue(((TextArea) dialog().getContent()).getText().startsWith("Unable to download " + DownloaderTest.address + "/webstart.jnlp"));
    }
}
