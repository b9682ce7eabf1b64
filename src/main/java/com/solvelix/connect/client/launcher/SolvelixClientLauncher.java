/*
 * Runs a JavaFX desktop launcher that keeps a table of saved connection profiles, downloads and
 * verifies a remote codebase for the chosen address, and then starts the Administrator, either in
 * a separate JVM or in a thread of this JVM. main parses the command line and hands eight
 * positional strings to start, which builds the form and reads or writes profiles in
 * data/connections.json. startLaunch copies the form into fields and starts a background thread
 * running run(). That thread calls back through setProgress, addMessage and the accept* prompts,
 * which marshal onto the FX thread. The busy and launching flags gate form events and Cancel while
 * a launch is in progress.
 */
package com.solvelix.connect.client.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * The Application entry point, the DownloadCallback that receives progress, status and certificate
 * decisions from the downloader, and the Runnable that the codebase thread executes.
 */
public class SolvelixClientLauncher extends Application implements DownloadCallback, Runnable {

    /**
     * Shown in the window title only.
     */
    private static String version = "1.4.2";
    static Logger logger = LogManager.getLogger(SolvelixClientLauncher.class);
    /**
     * Per-user preference node; it holds the last address, the last selected connection id and the
     * close-after-launch choice between runs.
     */
    static Preferences preferences = Preferences.userNodeForPackage(SolvelixClientLauncher.class);
    /**
     * Built-in icons keyed by file name; insertion order is registration order, which is the order
     * handed to IconChooser and used by randomIcon.
     */
    static Map<String, ConnectionIcon> icons = new LinkedHashMap<>();

    private ObjectMapper mapper = new ObjectMapper();
    Stage stage;
    private Thread codebaseThread;

    /**
     * True from the moment startLaunch claims a launch until resetAfterLaunch; while set,
     * selection, combo, text and button handlers return early so launch-time changes to the form
     * do not rewrite the profiles.
     */
    AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set once the codebase is downloaded and the Administrator is being started; the Cancel
     * handler ignores clicks while it is true.
     */
    private AtomicBoolean launching = new AtomicBoolean(false);
    /**
     * Inverse of the use-same-jvm option; decides whether run() spawns a new JVM or loads the jars
     * in this one.
     */
    private boolean separateJvm = true;
    private boolean closeAfterLaunching = true;
    private boolean addressProvided;
    private String address;
    private String javaHome;
    private String javaFxHome;
    private String heapSize;
    private boolean showJavaConsole;
    private String sslProtocols;
    private String sslCipherSuites;
    private boolean legacyDhSettings;
    private boolean allowIncorrectDigest;
    private boolean allowSelfSigned;
    /**
     * Status messages keyed by caller; refreshMessage always shows the value that was inserted
     * last.
     */
    private Map<String, String> messages = new LinkedHashMap<>();
    private ObservableList<Connection> connectionItems = FXCollections.observableArrayList();
    /**
     * Per-launch answers to certificate prompts, so the same certificate is asked about once per
     * launch; all four sets are emptied by resetAfterLaunch.
     */
    private Set<X509Certificate> selfSignedAccepted = new HashSet<>();
    private Set<X509Certificate> selfSignedRejected = new HashSet<>();
    private Set<X509Certificate> untrustedAccepted = new HashSet<>();
    private Set<X509Certificate> untrustedRejected = new HashSet<>();
    private OpenHandler handler;
    /**
     * Optional second bundled runtime; when this directory exists a "Java 8" option is offered and
     * old profiles are migrated to it.
     */
    private File bundledJre8Dir = new File(System.getProperty("user.dir") + File.separator + "jre8");
    /**
     * Set by loadConnections when it had to fill in a missing field, so start writes the migrated
     * list back.
     */
    private boolean connectionsUpdated;

    /**
     * Answer of the last certificate or digest dialog, written by the dialog listener on the FX
     * thread and read by the waiting synchronized accept* method after its latch opens.
     */
    private boolean confirmed = false;

    TableView<Connection> connectionTable;
    /**
     * Kept so the table's selection model can be restored after setControlsDisabled replaces it
     * with null during a launch.
     */
    TableViewSelectionModel<Connection> selectionModel;
    private Label addressLabel;
    TextField addressField;
    private Button launchButton;
    private Label javaHomeLabel;
    RadioButton bundledRadio;
    ComboBox<BundledJava> bundledCombo;
    RadioButton defaultJavaRadio;
    RadioButton customJavaRadio;
    TextField customJavaField;
    private Label javaFxHomeLabel;
    TextField javaFxHomeField;
    private Label heapLabel;
    TextField heapField;
    private ComboBox<HeapPreset> heapCombo;
    private Label consoleLabel;
    RadioButton consoleYesRadio;
    RadioButton consoleNoRadio;
    private Label iconLabel;
    Button iconButton;
    /**
     * File name of the icon currently shown in the form; it is copied into a profile on Save and
     * Save As.
     */
    String icon;
    private Separator separator;
    private Label sslProtocolsLabel;
    RadioButton sslDefaultRadio;
    RadioButton sslCustomRadio;
    TextField sslProtocolsField;
    private Label sslCiphersLabel;
    RadioButton sslCiphersDefaultRadio;
    RadioButton sslCiphersCustomRadio;
    TextField sslCiphersField;
    private Label legacyDhLabel;
    RadioButton legacyDhYesRadio;
    RadioButton legacyDhNoRadio;
    private Separator separator2;
    private Text statusText;
    private ProgressBar progressBar;
    private ProgressIndicator progressIndicator;
    private Button cancelButton;
    private CheckBox closeAfterLaunchBox;
    private Button newButton;
    Button saveButton;
    Button saveAsButton;
    Button deleteButton;

    public static void main(String args[]) throws Exception {
        // Options are defined with short and long names; BasicParser accepts either, e.g. "-m 1g"
        // or "--max-heap-size 1g".
        logger.info("Arguments: " + Arrays.toString(args));

        // Load the font families on the Swing event thread before JavaFX starts
        SwingUtilities.invokeAndWait(() -> Font.getFamilies());

        Options options = new Options();

        Option addOpt = new Option("a", "address", true, "The address to connect to Solvelix Connect with.");
        options.addOption(addOpt);

        Option heapOpt = new Option("m", "max-heap-size", true, "The client-side max heap size to use when launching the Administrator.");
        options.addOption(heapOpt);

        Option javaOpt = new Option("j", "java-console", false, "If specified, the Administrator will be launched with a Java console dialog.");
        options.addOption(javaOpt);

        Option digestOpt = new Option("d", "allow-incorrect-digest", false, "Allows JARs that fail digest verification. This should only be used for development/testing purposes.");
        options.addOption(digestOpt);

        Option selfSignedOpt = new Option("k", "allow-self-signed", false, "Allows JARs signed with self-signed certificates to be verified. This should only be used for development/testing purposes.");
        options.addOption(selfSignedOpt);

        Option sameVmOpt = new Option("v", "use-same-jvm", false, "If specified, the Administrator will be launched using the same JVM as the launcher. Useful when you don't have access to a launcher script.");
        options.addOption(sameVmOpt);

        Option stayOpenOpt = new Option("o", "stay-open", false, "If specified, the launcher will stay open after launching the Administrator.");
        options.addOption(stayOpenOpt);

        Option helpOpt = new Option("h", "help", false, "Prints this help message.");
        options.addOption(helpOpt);

        CommandLineParser parser = new BasicParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            formatter.printHelp("launch", options);
            System.exit(1);
            return;
        }

        if (cmd.hasOption(helpOpt.getOpt())) {
            formatter.printHelp("launch", options);
            System.exit(0);
            return;
        }

        String address = cmd.getOptionValue(addOpt.getOpt());
        String jnlpFile = "";
        String heapSize = cmd.getOptionValue(heapOpt.getOpt());
        boolean showJavaConsole = cmd.hasOption(javaOpt.getOpt());
        boolean allowIncorrectDigest = cmd.hasOption(digestOpt.getOpt());
        boolean allowSelfSigned = cmd.hasOption(selfSignedOpt.getOpt());
        boolean useSameJvm = cmd.hasOption(sameVmOpt.getOpt());
        // The launcher stays open if either the flag is given or the stored preference says not to
        // close; the value travels to start and is inverted there into closeAfterLaunching.
        boolean stayOpen = cmd.hasOption(stayOpenOpt.getOpt()) || !preferences.getBoolean("closeAfterLaunching", true);

        // A leading non-option argument is accepted only when no --address was given; it is
        // treated as an address when it parses as a URI with a non-file scheme, otherwise as a
        // JNLP file path.
        if (StringUtils.isBlank(address) && ArrayUtils.isNotEmpty(args) && !StringUtils.startsWith(args[0], "-")) {
            try {
                URI uri = new URI(args[0]);

                if (StringUtils.isNotBlank(uri.getScheme())) {
                    if (StringUtils.equalsIgnoreCase(uri.getScheme(), "file")) {
                        jnlpFile = uri.getPath();
                    } else {
                        address = uri.toString();
                    }
                } else {
                    jnlpFile = args[0];
                }
            } catch (Exception e) {
                // Not a valid URI, so treat the argument as a JNLP file path
                jnlpFile = args[0];
            }
        }

        // A JVM system property enables self-signed acceptance as well, whatever its value, so it
        // works when the command line cannot be changed.
        if (System.getProperty("allow-self-signed") != null) {
            allowSelfSigned = true;
        }

        // The boolean pair marks these as built-in resources loaded at their own size; loadIcon
        // reads the flags back.
        registerIcon(new ConnectionIcon("lightning.png", "Click on the cute little spark to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("pepper.png", "Click on the spicy boi to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("piece_of_cake.png", "Click on the black forest lie to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("ruby.png", "Click on the chaos emerald to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("half_moon.png", "Click on Mac Tonight to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("fruit_lime.png", "Click on the file-sharing fruit to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("egyptian_pyramid.png", "Click on the government secret to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("double_rainbow.png", "What does it mean? Click to launch the Administrator now and find out!", false, false));
        registerIcon(new ConnectionIcon("pogchamp.png", "Click on the wombo combo to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("kappa.png", "Click on the sarcastic grey face (no space) to launch the Administrator now!", false, false));
        registerIcon(new ConnectionIcon("parrot.gif", "Click on birb to launch the Administrator now!", true, false));
        registerIcon(new ConnectionIcon("partyparrot.gif", "Click on the excited party birb to launch the Administrator now!", true, false));

        // Keeps the JavaFX runtime alive after the launcher window closes, which run() relies on
        // when it closes the stage but the Administrator keeps running in this JVM.
        Platform.setImplicitExit(false);
        // Parameters are positional and always passed as eight strings, blanks for missing values;
        // start reads them back by index, so the order here and there must stay the same.
        launch(SolvelixClientLauncher.class, new String[] {
                StringUtils.defaultString(address), StringUtils.defaultString(jnlpFile), StringUtils.defaultString(heapSize), Boolean.toString(showJavaConsole), Boolean.toString(allowIncorrectDigest), Boolean.toString(allowSelfSigned), Boolean.toString(useSameJvm), Boolean.toString(stayOpen)
        });
    }

    /**
     * Reads the positional parameters, builds the table and form, loads profiles, shows the
     * window, then either launches at once for a command-line address or restores the last
     * selected profile, and finally registers open handlers and opens any JNLP path.
     */
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        stage.setTitle("Solvelix Connect Administrator Launcher (" + version + ")");
        stage.getIcons().add(new Image(getClass().getResource("images/launcher_32.png").toExternalForm()));

        String startAddress = null;
        String jnlpFile = null;
        List<String> parameters;
        if (CollectionUtils.isNotEmpty(parameters = getParameters().getRaw())) {
            startAddress = parameters.get(0);

            if (parameters.size() > 1) {
                jnlpFile = parameters.get(1);
            }
            if (parameters.size() > 2) {
                heapSize = parameters.get(2);
            }
            if (parameters.size() > 3) {
                // Indexes 3 to 7 are boolean strings; index 6 is "use same JVM" and index 7 is
                // "stay open", so both are negated into the fields.
                showJavaConsole = Boolean.parseBoolean(parameters.get(3));
            }
            if (parameters.size() > 4) {
                allowIncorrectDigest = Boolean.parseBoolean(parameters.get(4));
            }
            if (parameters.size() > 5) {
                allowSelfSigned = Boolean.parseBoolean(parameters.get(5));
            }
            if (parameters.size() > 6) {
                separateJvm = !Boolean.parseBoolean(parameters.get(6));
            }
            if (parameters.size() > 7) {
                closeAfterLaunching = !Boolean.parseBoolean(parameters.get(7));
            }
        }

        // A non-blank address from the command line switches the launcher into direct-launch mode
        // and stops it from overwriting the stored last address.
        addressProvided = StringUtils.isNotBlank(startAddress);
        // Covers both a blank -m value and a missing parameter list.
        heapSize = StringUtils.defaultIfBlank(heapSize, "512m");

        BorderPane root = new BorderPane();

        SplitPane splitPane = new SplitPane();
        splitPane.setDividerPositions(0.3f);
        root.setCenter(splitPane);

        connectionTable = new TableView<Connection>();
        connectionTable.setPlaceholder(new Label("No saved connections"));
        connectionTable.setEditable(true);

        TableColumn<Connection, String> iconCol = new TableColumn<Connection, String>("");
        iconCol.setCellFactory(col -> {
            return new IconCell(SolvelixClientLauncher.this);
        });
        iconCol.setCellValueFactory(new PropertyValueFactory<Connection, String>("icon"));
        iconCol.setMinWidth(26);
        iconCol.setMaxWidth(26);
        connectionTable.getColumns().add(iconCol);

        TableColumn<Connection, String> nameCol = new TableColumn<Connection, String>("Connections");
        nameCol.setCellValueFactory(new PropertyValueFactory<Connection, String>("name"));
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Renames a row unless another row (different id) already has the trimmed name ignoring
        // case; on a clash the old name is kept and refresh redraws it, and the list is saved in
        // both cases.
        nameCol.setOnEditCommit(edit -> {
            String newName = StringUtils.trim(edit.getNewValue());
            boolean nameExists = false;

            if (edit.getRowValue() != null) {
                for (Connection connection : connectionItems) {
                    if (!StringUtils.equals(connection.getId(), edit.getRowValue().getId()) && StringUtils.equalsIgnoreCase(connection.getName(), newName)) {
                        nameExists = true;
                        break;
                    }
                }
            }

            if (!nameExists) {
                edit.getRowValue().setName(newName);
            }

            connectionTable.refresh();
            saveConnections();
        });
        connectionTable.getColumns().add(nameCol);

        // The hidden columns expose the rest of each profile's properties to the table but are not
        // shown.
        TableColumn<Connection, String> uuidColumn = new TableColumn<Connection, String>("Id");
        uuidColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("id"));
        uuidColumn.setVisible(false);
        connectionTable.getColumns().add(uuidColumn);

        TableColumn<Connection, String> addressColumn = new TableColumn<Connection, String>("Address");
        addressColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("address"));
        addressColumn.setVisible(false);
        connectionTable.getColumns().add(addressColumn);

        TableColumn<Connection, String> javaHomeColumn = new TableColumn<Connection, String>("Java Home");
        javaHomeColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("javaHome"));
        javaHomeColumn.setVisible(false);
        connectionTable.getColumns().add(javaHomeColumn);

        TableColumn<Connection, String> heapSizeColumn = new TableColumn<Connection, String>("Heap Size");
        heapSizeColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("heapSize"));
        heapSizeColumn.setVisible(false);
        connectionTable.getColumns().add(heapSizeColumn);

        TableColumn<Connection, String> javaConsoleColumn = new TableColumn<Connection, String>("Show Java Console");
        javaConsoleColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("showJavaConsole"));
        javaConsoleColumn.setVisible(false);
        connectionTable.getColumns().add(javaConsoleColumn);

        TableColumn<Connection, String> sslProtocolsCustomColumn = new TableColumn<Connection, String>("Custom SSL Protocols");
        sslProtocolsCustomColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslProtocolsCustom"));
        sslProtocolsCustomColumn.setVisible(false);
        connectionTable.getColumns().add(sslProtocolsCustomColumn);

        TableColumn<Connection, String> sslProtocolsColumn = new TableColumn<Connection, String>("SSL Protocols");
        sslProtocolsColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslProtocols"));
        sslProtocolsColumn.setVisible(false);
        connectionTable.getColumns().add(sslProtocolsColumn);

        TableColumn<Connection, String> sslCipherSuitesCustomColumn = new TableColumn<Connection, String>("Custom SSL Cipher Suites");
        sslCipherSuitesCustomColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslCipherSuitesCustom"));
        sslCipherSuitesCustomColumn.setVisible(false);
        connectionTable.getColumns().add(sslCipherSuitesCustomColumn);

        TableColumn<Connection, String> sslCipherSuitesColumn = new TableColumn<Connection, String>("SSL Cipher Suites");
        sslCipherSuitesColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslCipherSuites"));
        sslCipherSuitesColumn.setVisible(false);
        connectionTable.getColumns().add(sslCipherSuitesColumn);

        TableColumn<Connection, String> legacyDhSettingsColumn = new TableColumn<Connection, String>("Use Legacy DH Settings");
        legacyDhSettingsColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("useLegacyDHSettings"));
        legacyDhSettingsColumn.setVisible(false);
        connectionTable.getColumns().add(legacyDhSettingsColumn);

        // Fills the form from the newly selected profile and remembers its id; ignored while busy,
        // because setControlsDisabled swaps the selection model during a launch.
        connectionTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Connection>() {
            @Override
            public void changed(ObservableValue<? extends Connection> observable, Connection oldSelection, Connection newSelection) {
                if (!busy.get()) {
                    if (newSelection != null) {
                        preferences.put("selectedConnectionId", newSelection.getId());
                        addressField.setText(StringUtils.trimToEmpty(newSelection.getAddress()));
                        // "DEFAULT" and "BUNDLED" are sentinel javaHome values rather than paths,
                        // so the custom path field is cleared for them.
                        customJavaField.setText(StringUtils.trimToEmpty(newSelection.getJavaHome()).equals("DEFAULT") || StringUtils.trimToEmpty(newSelection.getJavaHome()).equals("BUNDLED") ? "" : StringUtils.trimToEmpty(newSelection.getJavaHome()));
                        javaFxHomeField.setText(StringUtils.trimToEmpty(newSelection.getJavaFxHome()));
                        heapField.setText(StringUtils.trimToEmpty(newSelection.getHeapSize()));
                        icon = StringUtils.trimToEmpty(newSelection.getIcon());

                        // A blank icon leaves the previous graphic on the button; a failing image
                        // load clears it and is only logged.
                        if (StringUtils.isNotBlank(icon)) {
                            try {
                                iconButton.setGraphic(new ImageView(loadIcon(iconFor(icon))));
                            } catch (Exception e) {
                                iconButton.setGraphic(null);
                                logger.error(e);
                            }
                        }

                        if (newSelection.isShowJavaConsole()) {
                            consoleYesRadio.setSelected(true);
                        } else {
                            consoleNoRadio.setSelected(true);
                        }

                        if (StringUtils.trimToEmpty(newSelection.getJavaHome()).equals("DEFAULT")) {
                            defaultJavaRadio.setSelected(true);
                        } else if (StringUtils.trimToEmpty(newSelection.getJavaHome()).equals("BUNDLED")) {
                            bundledRadio.setSelected(true);
                            selectBundledJava(StringUtils.trimToEmpty(newSelection.getJavaHomeBundledValue()));
                        } else {
                            customJavaRadio.setSelected(true);
                        }

                        if (newSelection.isSslProtocolsCustom()) {
                            sslCustomRadio.setSelected(true);
                        } else {
                            sslDefaultRadio.setSelected(true);
                        }

                        sslProtocolsField.setText(StringUtils.trimToEmpty(newSelection.getSslProtocols()));

                        if (newSelection.isSslCipherSuitesCustom()) {
                            sslCiphersCustomRadio.setSelected(true);
                        } else {
                            sslCiphersDefaultRadio.setSelected(true);
                        }

                        sslCiphersField.setText(StringUtils.trimToEmpty(newSelection.getSslCipherSuites()));

                        if (newSelection.isUseLegacyDHSettings()) {
                            legacyDhYesRadio.setSelected(true);
                        } else {
                            legacyDhNoRadio.setSelected(true);
                        }

                        deleteButton.setDisable(false);
                        launchButton.requestFocus();
                    } else {
                        deleteButton.setDisable(true);
                    }

                    // Each setText above fires a listener that calls updateSaveButton while the
                    // form is half filled, so the dependent fields are recomputed and Save is
                    // disabled again once the form matches the profile.
                    updateBundledCombo();
                    updateCustomJavaField();
                    updateJavaFxField();
                    updateSslProtocolsField();
                    updateSslCiphersField();
                    saveButton.setDisable(true);
                }
            }
        });

        // Profiles are added after the selection listener is installed, and written back at once
        // when loadConnections migrated any entry.
        connectionItems.addAll(loadConnections());
        connectionTable.setItems(connectionItems);

        if (connectionsUpdated) {
            saveConnections();
        }

        selectionModel = connectionTable.getSelectionModel();
        connectionTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        connectionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        splitPane.getItems().add(connectionTable);

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT);
        grid.setHgap(10);
        grid.setVgap(10);

        addressLabel = new Label("Address:");
        addressLabel.setMinWidth(55);
        grid.add(addressLabel, 0, 0);

        // Without a command-line address the form starts from the last launched address, or a
        // local default on first run.
        if (!addressProvided) {
            startAddress = preferences.get("address", "https://localhost:8443");
        }

        addressField = new TextField(startAddress);
        addressField.setPrefWidth(388);

        // Enter in the address field launches exactly as the Launch button does.
        addressField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                launchFromForm();
            }
        });

        addressField.textProperty().addListener((val, oldVal, newVal) -> updateSaveButton());

        grid.add(addressField, 1, 0);

        GridPane.setHgrow(addressField, Priority.ALWAYS);

        launchButton = new Button("Launch");
        launchButton.setMinWidth(63);
        launchButton.setOnAction(event -> launchFromForm());
        grid.add(launchButton, 2, 0);

        javaHomeLabel = new Label("Java Home:");

        ToggleGroup javaHomeGroup = new ToggleGroup();

        bundledRadio = new RadioButton("Bundled: ");
        bundledRadio.setOnAction(event -> updateJavaHomeState());
        bundledRadio.setToggleGroup(javaHomeGroup);

        // The primary bundled runtime is expected in the "jre" directory under the working
        // directory and is always offered; the Java 8 option is added only if its directory
        // exists.
        BundledJava bundledJre17 = new BundledJava(this, System.getProperty("user.dir") + File.separator + "jre", "Java 17");

        if (bundledJre8Dir.isDirectory()) {
            bundledRadio.setTooltip(new Tooltip("Use the same Java Runtime Environment bundled with this application, available options: Java 17, Java 8."));
            BundledJava bundledJre8 = new BundledJava(this, bundledJre8Dir.getCanonicalPath(), "Java 8");
            bundledCombo = new ComboBox<>(FXCollections.observableArrayList(bundledJre17, bundledJre8));
        } else {
            bundledRadio.setTooltip(new Tooltip("Use the same Java Runtime Environment bundled with this application, available options: Java 17."));
            bundledCombo = new ComboBox<>(FXCollections.observableArrayList(bundledJre17));
        }

        bundledCombo.setTooltip(new Tooltip("If you are using Solvelix Connect version 3.6 or below, then the bundled OpenJDK may not work and you may need to use Oracle's official Java 8 distribution instead"));
        // Changing the bundled runtime can differ from the saved profile, so Save is re-evaluated
        // unless a launch is running.
        bundledCombo.setOnAction(event -> {
            if (!busy.get()) {
                updateSaveButton();
            }
        });
        bundledCombo.getSelectionModel().select(bundledJre17);

        HBox bundledBox = new HBox(bundledRadio, bundledCombo);
        bundledBox.setSpacing(10);
        bundledBox.setAlignment(Pos.BASELINE_LEFT);
        grid.add(bundledBox, 0, 1, 3, 1);

        defaultJavaRadio = new RadioButton("Default");
        defaultJavaRadio.setTooltip(new Tooltip("Use the default Java Runtime Environment you already have installed on your workstation."));
        defaultJavaRadio.setOnAction(event -> updateJavaHomeState());
        defaultJavaRadio.setToggleGroup(javaHomeGroup);

        // Probing the default Java runs off the FX thread; its home, or its version when no home
        // is reported, is added to the tooltip later through runLater, and any failure leaves the
        // shorter tooltip in place.
        new Thread(() -> {
            try {
                JavaVersion versionJavaHome = new JavaVersionProbe().probe(null);
                String defaultText = StringUtils.defaultIfBlank(versionJavaHome.getHome(), versionJavaHome.getVersion());
                Platform.runLater(() -> defaultJavaRadio.setTooltip(new Tooltip("Use the default Java Runtime Environment you already have installed on your workstation: " + defaultText)));
            } catch (Exception e) {
            }
        }).start();

        customJavaRadio = new RadioButton("Custom:");
        customJavaRadio.setTooltip(new Tooltip("Use a custom Java Runtime Environment."));
        customJavaRadio.setOnAction(event -> updateJavaHomeState());
        customJavaRadio.setToggleGroup(javaHomeGroup);

        customJavaField = new TextField();
        customJavaField.textProperty().addListener((val, oldVal, newVal) -> updateSaveButton());
        HBox.setHgrow(customJavaField, Priority.ALWAYS);

        HBox javaHomeRow = new HBox(javaHomeLabel, defaultJavaRadio, bundledBox, customJavaRadio, customJavaField);
        javaHomeRow.setSpacing(10);
        javaHomeRow.setAlignment(Pos.BASELINE_LEFT);

        grid.add(javaHomeRow, 0, 1, 3, 1);

        javaFxHomeLabel = new Label("Custom JavaFX Home:");

        javaFxHomeField = new TextField();
        javaFxHomeField.setTooltip(new Tooltip("Optional, only set this if you need to use a custom JavaFX installation."));
        javaFxHomeField.textProperty().addListener((val, oldVal, newVal) -> updateSaveButton());
        HBox.setHgrow(javaFxHomeField, Priority.ALWAYS);

        HBox javaFxHomeRow = new HBox(javaFxHomeLabel, javaFxHomeField);
        javaFxHomeRow.setSpacing(10);
        javaFxHomeRow.setAlignment(Pos.BASELINE_LEFT);

        grid.add(javaFxHomeRow, 0, 2, 3, 1);

        heapLabel = new Label("Max Heap Size:");
        heapField = new TextField(heapSize);

        // Typing a heap size moves the preset combo to the matching entry or to Custom, and
        // re-evaluates Save.
        heapField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!busy.get()) {
                selectMatchingHeap();
                updateSaveButton();
            }
        });

        HeapPreset heap256m = new HeapPreset(this, "256m", "256 MB");
        HeapPreset heap512m = new HeapPreset(this, "512m", "512 MB");
        HeapPreset heap1g = new HeapPreset(this, "1g", "1 GB");
        HeapPreset heap2g = new HeapPreset(this, "2g", "2 GB");
        HeapPreset heap4g = new HeapPreset(this, "4g", "4 GB");
        // The Custom preset carries an empty value; choosing it leaves the heap field text
        // untouched.
        HeapPreset heapCustom = new HeapPreset(this, "", "Custom");

        heapCombo = new ComboBox<>(FXCollections.observableArrayList(heap256m, heap512m, heap1g, heap2g, heap4g, heapCustom));
        // Picking a preset other than Custom writes its value into the heap field, which in turn
        // fires the field listener above.
        heapCombo.setOnAction(event -> {
            if (!busy.get()) {
                HeapPreset heap = heapCombo.getSelectionModel().getSelectedItem();

                if (heap != null && !StringUtils.equals(heap.label, "Custom")) {
                    heapField.setText(heap.value);
                }

                updateSaveButton();
            }
        });
        // Aligns the combo with the initial heap text, e.g. "512m" selects the 512 MB preset and
        // "768m" selects Custom.
        selectMatchingHeap();

        HBox heapRow = new HBox(heapLabel, heapField, heapCombo);
        heapRow.setSpacing(10);
        heapRow.setAlignment(Pos.BASELINE_LEFT);

        grid.add(heapRow, 0, 3, 3, 1);

        consoleLabel = new Label("Show Java Console:");

        ToggleGroup consoleGroup = new ToggleGroup();

        consoleYesRadio = new RadioButton("Yes");
        consoleYesRadio.setOnAction(event -> updateSaveButton());
        consoleYesRadio.setToggleGroup(consoleGroup);

        // The starting choice comes from the -j option; a selected profile later overrides it.
        consoleNoRadio = new RadioButton("No");
        (showJavaConsole ? consoleYesRadio : consoleNoRadio).setSelected(true);
        consoleNoRadio.setOnAction(event -> updateSaveButton());
        consoleNoRadio.setToggleGroup(consoleGroup);

        HBox console = new HBox(consoleLabel, consoleYesRadio, consoleNoRadio);
        console.setSpacing(10);
        console.setAlignment(Pos.BASELINE_LEFT);
        grid.add(console, 0, 4, 3, 1);

        iconLabel = new Label("Icon:");

        iconButton = new Button();
        iconButton.setMinWidth(20);
        iconButton.setMaxWidth(20);
        iconButton.setMinHeight(20);
        iconButton.setMaxHeight(20);
        // Opens the icon chooser without blocking; when a non-null result arrives the icon and
        // button graphic are updated.
        iconButton.setOnAction(event -> {
            if (!busy.get()) {
                IconChooser dialog = new IconChooser(stage, icons);
                dialog.show();

                dialog.resultProperty().addListener((observable, oldValue, newValue) -> {
                    String value;

                    if ((value = dialog.getResult()) != null) {
                        icon = value;

                        try {
                            iconButton.setGraphic(new ImageView(loadIcon(iconFor(icon))));
                        } catch (Exception e) {
                            iconButton.setGraphic(null);
                            logger.error("Unable to update icon button.", e);
                        }

                        // Save is enabled here directly because updateSaveButton does not compare
                        // the icon, so a changed icon would otherwise never enable it.
                        saveButton.setDisable(false);
                    }
                });
            }
        });

        HBox iconBox = new HBox(iconLabel, iconButton);
        iconBox.setSpacing(10);
        HBox.setMargin(iconLabel, new Insets(2, 0, 0, 0));
        grid.add(iconBox, 0, 5, 3, 1);

        // A new form gets a random icon, possibly one from data/icons, until a profile is
        // selected.
        ConnectionIcon iconEntry = randomIcon();

        this.icon = iconEntry.getFileName();
        iconButton.setGraphic(new ImageView(loadIcon(iconEntry)));

        separator = new Separator();
        grid.add(separator, 0, 6, 3, 1);

        sslProtocolsLabel = new Label("SSL Protocols:");

        ToggleGroup sslProtocolsGroup = new ToggleGroup();

        sslDefaultRadio = new RadioButton("Default");
        sslDefaultRadio.setOnAction(event -> updateSslProtocolsState());
        sslDefaultRadio.setToggleGroup(sslProtocolsGroup);

        sslCustomRadio = new RadioButton("Custom:");
        sslCustomRadio.setOnAction(event -> updateSslProtocolsState());
        sslCustomRadio.setToggleGroup(sslProtocolsGroup);

        sslProtocolsField = new TextField();
        sslProtocolsField.textProperty().addListener((val, oldVal, newVal) -> updateSaveButton());

        HBox.setHgrow(sslProtocolsField, Priority.ALWAYS);

        HBox sslProtocolsBox = new HBox(sslProtocolsLabel, sslDefaultRadio, sslCustomRadio, sslProtocolsField);
        sslProtocolsBox.setSpacing(10);
        sslProtocolsBox.setAlignment(Pos.BASELINE_LEFT);

        grid.add(sslProtocolsBox, 0, 7, 3, 1);

        // Both SSL settings and the legacy DH choice start at their defaults; a selected profile
        // overrides them.
        sslDefaultRadio.setSelected(true);

        sslCiphersLabel = new Label("SSL Cipher Suites:");

        ToggleGroup sslCiphersGroup = new ToggleGroup();

        sslCiphersDefaultRadio = new RadioButton("Default");
        sslCiphersDefaultRadio.setOnAction(event -> updateSslCiphersState());
        sslCiphersDefaultRadio.setToggleGroup(sslCiphersGroup);

        sslCiphersCustomRadio = new RadioButton("Custom:");
        sslCiphersCustomRadio.setOnAction(event -> updateSslCiphersState());
        sslCiphersCustomRadio.setToggleGroup(sslCiphersGroup);

        sslCiphersField = new TextField();
        sslCiphersField.textProperty().addListener((val, oldVal, newVal) -> updateSaveButton());

        HBox.setHgrow(sslCiphersField, Priority.ALWAYS);

        HBox sslCiphers = new HBox(sslCiphersLabel, sslCiphersDefaultRadio, sslCiphersCustomRadio, sslCiphersField);
        sslCiphers.setSpacing(10);
        sslCiphers.setAlignment(Pos.BASELINE_LEFT);

        grid.add(sslCiphers, 0, 8, 3, 1);

        sslCiphersDefaultRadio.setSelected(true);

        legacyDhLabel = new Label("Use Legacy DH Settings:");

        ToggleGroup legacyDhGroup = new ToggleGroup();

        Tooltip legacyDhTooltip = new Tooltip("Enable legacy Diffie-Hellman settings that allow smaller key sizes.\nThis may be needed when connecting to older 2.x versions of Solvelix Connect.");

        legacyDhYesRadio = new RadioButton("Yes");
        legacyDhYesRadio.setTooltip(legacyDhTooltip);
        legacyDhYesRadio.setOnAction(event -> updateSaveButton());
        legacyDhYesRadio.setToggleGroup(legacyDhGroup);

        legacyDhNoRadio = new RadioButton("No");
        legacyDhNoRadio.setTooltip(legacyDhTooltip);
        legacyDhNoRadio.setOnAction(event -> updateSaveButton());
        legacyDhNoRadio.setToggleGroup(legacyDhGroup);

        HBox legacyDhRow = new HBox(legacyDhLabel, legacyDhYesRadio, legacyDhNoRadio);
        legacyDhRow.setSpacing(10);
        legacyDhRow.setAlignment(Pos.BASELINE_LEFT);

        grid.add(legacyDhRow, 0, 9, 3, 1);

        legacyDhNoRadio.setSelected(true);

        separator2 = new Separator();
        grid.add(separator2, 0, 10, 3, 1);

        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressIndicator = new ProgressIndicator(-1);
        progressIndicator.setPrefHeight(20);
        HBox progressBox = new HBox(progressBar, progressIndicator);
        HBox.setHgrow(progressBar, Priority.ALWAYS);
        progressBox.setAlignment(Pos.CENTER);
        grid.add(progressBox, 0, 11, 2, 1);

        GridPane.setHgrow(progressBox, Priority.ALWAYS);

        cancelButton = new Button("Cancel");
        // Cancel only works before the launch phase: it interrupts the downloader thread and hides
        // the progress row, while busy and the controls are reset by run()'s failure path once the
        // interruption surfaces there.
        cancelButton.setOnAction(event -> {
            if (!launching.get()) {
                if (codebaseThread != null && codebaseThread.isAlive()) {
                    codebaseThread.interrupt();
                }

                setProgressVisible(false);
            }
        });
        cancelButton.setPrefWidth(63);
        grid.add(cancelButton, 2, 11);

        statusText = new Text();
        VBox statusTextBox = new VBox(statusText);
        statusTextBox.setPrefWidth(450);
        grid.add(statusTextBox, 0, 12, 3, 1);

        newButton = new Button("New");
        // Proposes the first free "New Connection N" name, counting from 1, and creates an empty
        // profile with the bundled Java 17 runtime and a 512m heap after the dialog returns a
        // non-blank name.
        newButton.setOnAction(event -> {
            if (!busy.get()) {
                int i = 1;
                String connectionName;
                while (connectionNameExists(connectionName = "New Connection " + (i++))) {
                }

                TextInputDialog dialog = new TextInputDialog(connectionName);
                dialog.setTitle("New Connection");
                dialog.setHeaderText("Enter a name for this connection:");
                dialog.initOwner(stage);
                dialog.show();

                dialog.resultProperty().addListener((property, oldName, newName) -> {
                    String trimmedName;

                    if (newName != null && StringUtils.isNotBlank(trimmedName = StringUtils.trim(newName))) {
                        int copy = 1;
                        String uniqueName = trimmedName;

                        // A taken name gets a numbered suffix, e.g. "Prod" becomes "Prod Copy 1",
                        // then "Prod Copy 2" if that is taken too.
                        while (connectionNameExists(uniqueName)) {
                            uniqueName = trimmedName + " Copy " + (copy++);
                        }

                        addConnection(uniqueName, "", "BUNDLED", "Java 17", "", "512m", randomIcon().fileName, false, "", false, "");
                    }
                });
            }
        });

        saveButton = new Button("Save");
        saveButton.setDisable(true);
        // Copies every form value, including the icon, into the selected profile and writes the
        // whole list to disk.
        saveButton.setOnAction(event -> {
            Connection selectedConnection;
            if (!busy.get() && (selectedConnection = selectionModel.getSelectedItem()) != null) {
                selectedConnection.setAddress(addressField.getText());
                selectedConnection.setJavaHome(getJavaHomeSelection());
                selectedConnection.setJavaHomeBundledValue(bundledCombo.getValue().toString());
                selectedConnection.setJavaFxHome(javaFxHomeField.getText());
                selectedConnection.setHeapSize(heapField.getText());
                selectedConnection.setIcon(icon);
                selectedConnection.setShowJavaConsole(consoleYesRadio.isSelected());
                selectedConnection.setSslProtocolsCustom(sslCustomRadio.isSelected());
                selectedConnection.setSslProtocols(getSslProtocols());
                selectedConnection.setSslCipherSuitesCustom(sslCiphersCustomRadio.isSelected());
                selectedConnection.setSslCipherSuites(getSslCipherSuites());
                selectedConnection.setUseLegacyDHSettings(legacyDhYesRadio.isSelected());

                connectionTable.refresh();
                saveButton.setDisable(true);
                saveConnections();
            }
        });

        saveAsButton = new Button("Save As...");
        // The form values are captured when the button is clicked, before the name dialog opens,
        // so edits made while the dialog is shown are not part of the new profile.
        saveAsButton.setOnAction(event -> {
            if (!busy.get()) {
                String address = addressField.getText();
                String javaHome = getJavaHomeSelection();
                String javaHomeBundled = bundledCombo.getValue().toString();
                String javaFxHome = javaFxHomeField.getText();
                String maxHeap = heapField.getText();
                String icon = SolvelixClientLauncher.this.icon;
                boolean showConsole = consoleYesRadio.isSelected();
                boolean sslCustom = sslCustomRadio.isSelected();
                String sslProtocols = getSslProtocols();
                boolean sslCustomCiphers = sslCiphersCustomRadio.isSelected();
                String sslCipherSuites = getSslCipherSuites();
                boolean legacyDh = legacyDhYesRadio.isSelected();

                int i = 1;
                String connectionName = null;

                try {
                    URI u = new URI(address);
                    if (!StringUtils.equalsIgnoreCase(u.getScheme(), "file")) {
                        connectionName = u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
                    }
                } catch (Exception e) {
                }

                // A blank or already used suggestion falls back to the first free "New Connection
                // N".
                if (StringUtils.isBlank(connectionName) || connectionNameExists(connectionName)) {
                    while (connectionNameExists(connectionName = "New Connection " + (i++))) {
                    }
                }

                TextInputDialog dialog = new TextInputDialog(connectionName);
                dialog.setTitle("Save Connection");
                dialog.setHeaderText("Enter a name for this connection:");
                dialog.initOwner(stage);
                dialog.show();

                dialog.resultProperty().addListener((property, oldName, newName) -> {
                    String trimmedName;

                    if (newName != null && StringUtils.isNotBlank(trimmedName = StringUtils.trim(newName))) {
                        int copy = 1;
                        String uniqueName = trimmedName;

                        while (connectionNameExists(uniqueName)) {
                            uniqueName = trimmedName + " Copy " + (copy++);
                        }

                        Connection newConnection = new Connection(UUID.randomUUID().toString(), uniqueName, address, javaHome, javaHomeBundled, javaFxHome, maxHeap, icon, showConsole, sslCustom, sslProtocols, sslCustomCiphers, sslCipherSuites, legacyDh);
                        connectionTable.getItems().add(newConnection);
                        connectionTable.refresh();
                        saveConnections();

                        // Selecting the new profile fires the selection listener, which reloads
                        // the form from it and disables Save.
                        selectionModel.select(newConnection);
                    }
                });
            }
        });

        deleteButton = new Button("Delete");
        deleteButton.setDisable(true);
        // After a confirmed delete the same index is selected again, which now holds the next row,
        // or the last row when the deleted one was last; e.g. deleting index 2 of three rows
        // selects index 1.
        deleteButton.setOnAction(event -> {
            if (!busy.get()) {
                // The index and item are read before the dialog opens so the listener removes
                // exactly the row that was selected when Delete was clicked.
                int oldIndex = selectionModel.getSelectedIndex();
                Connection oldConnection;
                if ((oldConnection = selectionModel.getSelectedItem()) != null) {
                    Alert alert = new Alert(AlertType.CONFIRMATION);
                    alert.setTitle("Delete Connection");
                    alert.setHeaderText("Delete this connection?");
                    alert.initOwner(stage);
                    alert.show();

                    alert.resultProperty().addListener((property, oldValue, newValue) -> {
                        if (newValue != null && newValue == ButtonType.OK) {
                            connectionTable.getItems().remove(oldConnection);
                            connectionTable.refresh();
                            saveConnections();

                            if (oldIndex < connectionTable.getItems().size()) {
                                selectionModel.select(oldIndex);
                            } else if (connectionTable.getItems().size() > 0) {
                                selectionModel.select(connectionTable.getItems().size() - 1);
                            }
                        }
                    });
                }
            }
        });

        closeAfterLaunchBox = new CheckBox("Close this window after launching");
        closeAfterLaunchBox.setSelected(this.closeAfterLaunching);
        // The choice is stored immediately, and main reads it on the next start to decide whether
        // to stay open.
        closeAfterLaunchBox.setOnAction(event -> {
            preferences.putBoolean("closeAfterLaunching", closeAfterLaunchBox.isSelected());
        });
        HBox launchBox = new HBox(closeAfterLaunchBox);
        launchBox.setAlignment(Pos.BOTTOM_LEFT);
        launchBox.setPadding(new Insets(0, 0, 4, 0));

        HBox buttons = new HBox(newButton, saveButton, saveAsButton, deleteButton);
        buttons.setSpacing(10);
        buttons.setAlignment(Pos.BOTTOM_RIGHT);

        AnchorPane bottomPane = new AnchorPane(launchBox, buttons);
        AnchorPane.setLeftAnchor(launchBox, 0.0);
        AnchorPane.setBottomAnchor(launchBox, 0.0);
        AnchorPane.setRightAnchor(buttons, 0.0);

        VBox vbox = new VBox(grid, bottomPane);
        vbox.setPadding(new Insets(12, 12, 12, 12));
        VBox.setVgrow(grid, Priority.ALWAYS);
        splitPane.getItems().add(vbox);

        setProgressVisible(false);

        Scene scene = new Scene(root, 1000, 500);

        // Closing the window ends the whole JVM; this is needed because implicit exit is off.
        stage.setOnCloseRequest(event -> {
            System.exit(0);
        });
        stage.setScene(scene);
        stage.show();
        stage.toFront();

        // Bundled Java is the default choice; selecting a profile below replaces it through the
        // selection listener.
        bundledRadio.setSelected(true);

        // A command-line address launches immediately with the form values and no profile
        // selected, so none of the saved profiles is applied.
        if (addressProvided) {
            connectionTable.getSelectionModel().clearSelection();
            addressField.requestFocus();
            launchFromForm();
        } else {
            // Otherwise the profile whose id was stored on the last selection is restored, or the
            // first row when that id is no longer present.
            String lastConnectionId = preferences.get("selectedConnectionId", null);

            Connection lastConnectionItem = null;
            if (lastConnectionId != null) {
                for (Connection connection : connectionTable.getItems()) {
                    if (StringUtils.equals(lastConnectionId, connection.getId())) {
                        lastConnectionItem = connection;
                        break;
                    }
                }
            }

            if (lastConnectionItem != null) {
                connectionTable.getSelectionModel().select(lastConnectionItem);
                launchButton.requestFocus();
            } else if (CollectionUtils.isNotEmpty(connectionTable.getItems())) {
                connectionTable.getSelectionModel().select(0);
            }
        }

        handler = new LaunchingOpenHandler(this);

        // On macOS a hidden menu bar puts a Meta+O "Open JNLP File" item into the system menu, and
        // files opened through the OS are routed to the same handler.
        if (SystemUtils.IS_OS_MAC) {
            Menu fileMenu = new Menu("File");
            MenuItem openJnlpFile = new MenuItem("Open JNLP File...");
            openJnlpFile.setAccelerator(KeyCombination.keyCombination("Meta+O"));

            openJnlpFile.setOnAction(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open JNLP File");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JNLP Files", "*.jnlp"));
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
                File selectedFile = fileChooser.showOpenDialog(stage);

                if (selectedFile != null) {
                    handler.openFiles(Arrays.asList(selectedFile));
                }
            });

            fileMenu.getItems().add(openJnlpFile);

            MenuBar menuBar = new MenuBar(fileMenu);
            menuBar.setUseSystemMenuBar(true);
            root.getChildren().add(menuBar);
            menuBar.setVisible(false);

            FileOpenEvents.register(handler);
        }

        UriOpenEvents.register(handler);

        // A JNLP path from the command line is opened through the handler once the window is
        // ready.
        if (jnlpFile != null) {
            handler.open(new String[] { jnlpFile });
        }
    }

    // Updates the download progress bar
    @Override
    public synchronized final void setProgress(double p) {
        // Called from the downloader thread, so the UI change is posted to the FX thread.
        Platform.runLater(() -> progressBar.setProgress(p));
    }

    // Updates the status text
    @Override
    public synchronized final void setStatus(String message) {
        Platform.runLater(() -> statusText.setText(message));
    }

    // Adds a keyed status message and shows the latest one
    @Override
    public synchronized final void addMessage(String key, String message) {
        // Re-putting an existing key keeps its original position in the map, so it does not become
        // the shown message.
        messages.put(key, message);
        refreshMessage();
    }

    // Removes a keyed status message and shows the latest remaining one
    @Override
    public synchronized final void removeMessage(String key) {
        messages.remove(key);
        refreshMessage();
    }

    /**
     * Shows the value of the most recently inserted key, e.g. after put(a), put(b), put(a) the
     * status is b's text; an empty map leaves the status text unchanged.
     */
    private void refreshMessage() {
        if (!messages.isEmpty()) {
            String message = "";

            for (Iterator<String> iterator = messages.values().iterator(); iterator.hasNext();) {
                message = iterator.next();
            }

            setStatus(message);
        }
    }

    // Asks the user whether to accept a resource that failed digest verification
    @Override
    public synchronized final boolean acceptIncorrectDigest(String resourceUrl) {
        try {
            // Without the -d option a failed digest is refused without asking.
            if (allowIncorrectDigest) {
                confirmed = false;

                // The calling downloader thread blocks on the latch until the dialog's result
                // listener records the answer; only a YES button counts as acceptance.
                CountDownLatch latch = new CountDownLatch(1);
                ChangeListener<ButtonType> dialogListener = (property, oldValue, newValue) -> {
                    confirmed = (newValue != null && newValue == ButtonType.YES);
                    latch.countDown();
                };

                runOnFxThread(new DigestFailurePrompt(this, resourceUrl, dialogListener));
                latch.await();

                return confirmed;
            }

            return false;
        } catch (Throwable t) {
            // Any failure, including an interrupt while waiting, is rethrown unchecked to the
            // caller.
            throw sneakyThrow(t);
        }
    }

    // Asks the user whether to accept a resource signed with a self-signed certificate
    @Override
    public synchronized final boolean acceptSelfSigned(String resourceUrl, X509Certificate cert) {
        try {
            // Self-signed certificates are refused outright unless -k or the system property
            // enabled them; otherwise an earlier answer for the same certificate is reused.
            if (allowSelfSigned) {
                if (selfSignedRejected.contains(cert)) {
                    return false;
                } else if (selfSignedAccepted.contains(cert)) {
                    return true;
                } else {
                    confirmed = false;

                    CountDownLatch latch = new CountDownLatch(1);
                    ChangeListener<ButtonType> dialogListener = (property, oldValue, newValue) -> {
                        confirmed = (newValue != null && newValue == ButtonType.YES);
                        latch.countDown();
                    };

                    runOnFxThread(new SelfSignedPrompt(this, resourceUrl, cert, dialogListener));
                    latch.await();

                    // The answer is cached per certificate until resetAfterLaunch, so many jars
                    // signed with one certificate raise a single prompt.
                    if (confirmed) {
                        selfSignedAccepted.add(cert);
                    } else {
                        selfSignedRejected.add(cert);
                    }

                    return confirmed;
                }
            }

            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Asks the user whether to accept an untrusted certificate, optionally storing it in the trust store
    @Override
    public synchronized final boolean acceptUntrusted(String resourceUrl, X509Certificate cert) {
        try {
            // Unlike the self-signed check this one is not gated by an option; the user is always
            // asked once per certificate per launch.
            if (untrustedRejected.contains(cert)) {
                return false;
            } else if (untrustedAccepted.contains(cert)) {
                return true;
            } else {
                confirmed = false;

                CountDownLatch latch = new CountDownLatch(1);
                ChangeListener<ButtonType> dialogListener = (property, oldValue, newValue) -> {
                    confirmed = (newValue != null && newValue == ButtonType.YES);
                    latch.countDown();
                };

                // The prompt sets this flag when the user asks for the certificate to be kept, and
                // it is read only after the latch has opened.
                AtomicBoolean persist = new AtomicBoolean(false);

                runOnFxThread(new UntrustedCertificatePrompt(this, resourceUrl, cert, persist, dialogListener));
                latch.await();

                if (confirmed) {
                    untrustedAccepted.add(cert);

                    if (persist.get()) {
                        KeyStore trustStore = UserTrustStore.load();
                        String alias = "";

                        // The alias is the first CN of the certificate subject, e.g. CN=host gives
                        // "host"; a subject without a CN or a parsing failure leaves it blank.
                        try {
                            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
                            RDN[] cn = x500name.getRDNs(BCStyle.CN);
                            if (cn != null && cn.length > 0) {
                                alias = IETFUtils.valueToString(cn[0].getFirst().getValue());
                            }
                        } catch (Exception e) {
                        }

                        if (StringUtils.isBlank(alias)) {
                            alias = "user-cert-" + UUID.randomUUID().toString();
                        }

                        // An existing alias is never overwritten: "host" becomes "host-" followed
                        // by a random UUID when "host" is already in the store.
                        if (trustStore.containsAlias(alias)) {
                            alias += "-" + UUID.randomUUID().toString();
                        }

                        trustStore.setCertificateEntry(alias, cert);
                        UserTrustStore.save(trustStore);
                    }
                } else {
                    untrustedRejected.add(cert);
                }

                return confirmed;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs the callable directly when already on the FX thread; otherwise it posts a FutureTask
     * and blocks until the FX thread has run it, with get rethrowing the callable's failure
     * wrapped in an ExecutionException.
     */
    private static Object runOnFxThread(Callable callable) throws Throwable {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        } else {
            FutureTask futureTask = new FutureTask(callable);
            Platform.runLater(futureTask);

            return futureTask.get();
        }
    }

    /**
     * Body of the codebase thread: validates the Java and JavaFX directories, downloads and
     * verifies the codebase, starts the Administrator, then either closes the launcher or resets
     * the form; any failure shows an error dialog unless it was an interrupt from Cancel.
     */
    @Override
    public void run() {
        String bundledJavaHome = "";

        try {
            // Only a custom path is checked on disk; the two sentinel values are resolved
            // elsewhere.
            if (!StringUtils.equals(javaHome, "DEFAULT") && !StringUtils.equals(javaHome, "BUNDLED")) {
                if (StringUtils.isBlank(javaHome)) {
                    throw new Exception("Java home directory is blank.");
                }

                File javaHomeFile = new File(javaHome);
                if (!javaHomeFile.exists() || !javaHomeFile.isDirectory()) {
                    throw new Exception("Error reading Java home directory: " + javaHome);
                }
            }

            if (StringUtils.equals(javaHome, "BUNDLED")) {
                // For the bundled choice the combo's label, such as "Java 17", is what is passed
                // on to the separate JVM starter.
                bundledJavaHome = bundledCombo.getValue().toString();
            }

            // A blank JavaFX home means none is used; a non-blank one must be an existing
            // directory.
            if (StringUtils.isNotBlank(javaFxHome)) {
                File javaFxHomeFile = new File(javaFxHome);

                if (!javaFxHomeFile.exists() || !javaFxHomeFile.isDirectory()) {
                    throw new Exception("Error reading JavaFX home directory: " + javaFxHome);
                }
            }

            long start = System.nanoTime();

            CodebaseDownloader downloader = new CodebaseDownloader(sslProtocols, sslCipherSuites);
            // Blocks until the codebase is downloaded and verified, calling back into this object
            // for progress, status and certificate decisions.
            Codebase codebase = downloader.download(address, false, this);

            logger.info("Time to download/verify codebase: " + ((System.nanoTime() - start) / 1e9) + " seconds");

            // Past the download the launch can no longer be cancelled.
            Platform.runLater(() -> cancelButton.setDisable(true));

            // The launch works from local copies of the fields; separateJvm in particular is
            // captured by the runLater lambda below.
            boolean separateJvm = this.separateJvm;
            String javaHome = this.javaHome;
            String javaFxHome = this.javaFxHome;
            String heapSize = this.heapSize;
            boolean showJavaConsole = this.showJavaConsole;
            String sslProtocols = this.sslProtocols;
            String sslCipherSuites = this.sslCipherSuites;
            boolean legacyDhSettings = this.legacyDhSettings;

            // Set before starting so the Cancel handler stops interrupting, and cleared again if
            // starting fails.
            launching.set(true);

            try {
                if (separateJvm) {
                    new SeparateJvmStarter().start(codebase, javaHome, bundledJavaHome, javaFxHome, heapSize, showJavaConsole, sslProtocols, sslCipherSuites, legacyDhSettings);
                } else {
                    String mainClass = codebase.getMainClass();
                    List<String> args = new ArrayList<>(codebase.getArguments());
                    List<URL> urls = new ArrayList<>(codebase.getJars());

                    // With the console option the wrapper class becomes the entry point and
                    // receives the real main class and "true" ahead of the codebase's own
                    // arguments: after both add(0, ...) calls the list reads [realMainClass,
                    // "true", arg1, ...].
                    if (showJavaConsole) {
                        mainClass = "com.solvelix.connect.client.launcher.ui.SolvelixWrapper";
                        args.add(0, Boolean.toString(true));
                        args.add(0, codebase.getMainClass());

                        // The wrapper jar is looked up under lib first and then under dist/lib
                        // relative to the working directory.
                        File wrapperJar = new File("lib/solvelix-client-launcher-wrapper.jar");
                        if (!wrapperJar.exists()) {
                            wrapperJar = new File("dist/lib/solvelix-client-launcher-wrapper.jar");
                        }

                        urls.add(wrapperJar.toURI().toURL());
                    }

                    Thread thread = new MainClassThread(mainClass, args);
                    // The jars, plus the wrapper jar when added, are given to the new thread as
                    // its context class loader.
                    thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[urls.size()])));
                    thread.start();
                }
            } catch (Exception e) {
                launching.set(false);
                throw e;
            }

            // Waits two seconds before closing or resetting the launcher.
            Thread.sleep(2000);
            logger.info("Done launching...");

            Platform.runLater(() -> {
                if (closeAfterLaunching) {
                    try {
                        stage.close();
                        com.sun.glass.ui.Application.GetApplication().setEventHandler(null);
                    } catch (Throwable e) {
                        logger.error(e);
                    }

                    // The JVM is ended only when the Administrator runs in its own process; in
                    // same-JVM mode only the window is closed so the Administrator keeps running.
                    if (separateJvm) {
                        logger.info("Shutting down launcher...");
                        System.exit(0);
                    }
                } else {
                    resetAfterLaunch();
                }
            });
        } catch (Throwable e) {
            // An interrupt comes from Cancel, so the thread's interrupt flag is restored and no
            // error dialog is shown.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                logger.error(e);
            }

            Platform.runLater(() -> {
                if (!(e instanceof InterruptedException)) {
                    // The dialog text is the exception message followed by every stack frame, one
                    // per line.
                    StringBuilder text = new StringBuilder(StringUtils.defaultString(e.getMessage()));

                    for (String line : ExceptionUtils.getStackFrames(e)) {
                        if (StringUtils.isNotEmpty(text)) {
                            text.append('\n');
                        }

                        text.append(line);
                    }

                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setHeight(550);
                    alert.setWidth(550);
                    alert.setResizable(true);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error Downloading / Verifying Codebase");
                    TextArea textArea = new TextArea(text.toString());
                    textArea.setEditable(false);
                    alert.getDialogPane().setContent(textArea);
                    alert.initOwner(stage);
                    alert.show();
                }

                // Runs for both errors and cancellation so the form always becomes usable again.
                resetAfterLaunch();
            });
        }
    }

    /**
     * Launches with the current form values, remembering the address for the next start only when
     * it did not come from the command line, and writes the profile list first.
     */
    final void launchFromForm() {
        String address = addressField.getText();

        if (!addressProvided) {
            preferences.put("address", address);
        }

        saveConnections();
        startLaunch(address, closeAfterLaunchBox.isSelected(), getJavaHomeSelection(), javaFxHomeField.getText(), heapField.getText());
    }

    private void startLaunch(final String address, final boolean closeAfterLaunching, final String javaHome, final String javaFxHome, final String maxHeap) {
        // A second launch is ignored while the downloader thread is alive or busy is already set;
        // getAndSet claims busy atomically, so two quick clicks start one thread.
        if (codebaseThread == null || !codebaseThread.isAlive()) {
            if (!busy.getAndSet(true)) {
                addressField.setText(address);
                progressBar.setProgress(0);
                setControlsDisabled(true);
                cancelButton.setDisable(false);

                // These fields are the hand-off to run(), which reads them on the new thread.
                this.address = address;
                this.closeAfterLaunching = closeAfterLaunching;
                this.javaHome = javaHome;
                this.javaFxHome = javaFxHome;
                // Only a null heap becomes 512m; an empty field is passed on as empty.
                this.heapSize = StringUtils.defaultString(maxHeap, "512m");
                this.showJavaConsole = consoleYesRadio.isSelected();
                // Default SSL choices are sent as empty strings, and so is custom text equal to
                // the defaults (see getSslProtocols).
                this.sslProtocols = sslCustomRadio.isSelected() ? getSslProtocols() : "";
                this.sslCipherSuites = sslCiphersCustomRadio.isSelected() ? getSslCipherSuites() : "";
                this.legacyDhSettings = legacyDhYesRadio.isSelected();

                codebaseThread = new Thread(SolvelixClientLauncher.this, "Codebase Downloader Thread");
                codebaseThread.start();

                setProgressVisible(true);
            }
        }
    }

    /**
     * Returns the launcher to its idle state after a failed, cancelled or stay-open launch;
     * clearing the certificate caches makes the next launch ask again.
     */
    private void resetAfterLaunch() {
        selfSignedAccepted.clear();
        selfSignedRejected.clear();
        untrustedAccepted.clear();
        untrustedRejected.clear();

        connectionTable.setSelectionModel(selectionModel);
        setControlsDisabled(false);
        saveButton.setDisable(true);
        setProgressVisible(false);
        busy.set(false);

        Connection selectedConnection;
        if ((selectedConnection = selectionModel.getSelectedItem()) != null) {
            selectionModel.select(selectedConnection);
        }
    }

    /**
     * Enables Save only when a row is selected and at least one compared form value differs from
     * that profile; the icon is not compared here.
     */
    final void updateSaveButton() {
        if (!busy.get()) {
            int selectedIndex = selectionModel.getSelectedIndex();
            Connection selectedConnection = selectionModel.getSelectedItem();

            if (selectedIndex >= 0 && selectedConnection != null) {
                boolean addressChanged = !StringUtils.equals(selectedConnection.getAddress(), addressField.getText());
                boolean javaHomeChanged = !StringUtils.equals(selectedConnection.getJavaHome(), getJavaHomeSelection());
                boolean javaHomeBundledChanged = !StringUtils.equals(selectedConnection.getJavaHomeBundledValue(), bundledCombo.getValue().toString());
                // A profile without a JavaFX home is treated as empty text so it matches an empty
                // field.
                boolean javaFxHomeChanged = !StringUtils.equals(StringUtils.defaultString(selectedConnection.getJavaFxHome()), javaFxHomeField.getText());
                boolean maxHeapChanged = !StringUtils.equals(selectedConnection.getHeapSize(), heapField.getText());
                boolean showJavaConsoleChanged = selectedConnection.isShowJavaConsole() != consoleYesRadio.isSelected();
                boolean sslProtocolsCustomChanged = selectedConnection.isSslProtocolsCustom() != sslCustomRadio.isSelected();
                boolean sslProtocolsChanged = !StringUtils.equals(selectedConnection.getSslProtocols(), getSslProtocols());
                boolean sslCipherSuitesCustomChanged = selectedConnection.isSslCipherSuitesCustom() != sslCiphersCustomRadio.isSelected();
                boolean sslCipherSuitesChanged = !StringUtils.equals(selectedConnection.getSslCipherSuites(), getSslCipherSuites());
                boolean legacyDhChanged = selectedConnection.isUseLegacyDHSettings() != legacyDhYesRadio.isSelected();

                saveButton.setDisable(!addressChanged && !javaHomeChanged && !javaHomeBundledChanged && !javaFxHomeChanged && !maxHeapChanged && !showJavaConsoleChanged && !sslProtocolsCustomChanged && !sslProtocolsChanged && !sslCipherSuitesCustomChanged && !sslCipherSuitesChanged && !legacyDhChanged);
            }
        }
    }

    /**
     * Replacing the table's selection model with null stops row selection changes during a launch;
     * the update* calls then recompute the controls whose state depends on radios, e.g. on
     * re-enable the bundled combo stays disabled unless Bundled is selected.
     */
    private void setControlsDisabled(boolean disabled) {
        if (disabled) {
            connectionTable.setSelectionModel(null);
        } else {
            connectionTable.setSelectionModel(selectionModel);
        }

        addressField.setDisable(disabled);
        launchButton.setDisable(disabled);
        newButton.setDisable(disabled);
        saveButton.setDisable(disabled);
        saveAsButton.setDisable(disabled);
        deleteButton.setDisable(disabled);
        closeAfterLaunchBox.setDisable(disabled);

        javaHomeLabel.setDisable(disabled);
        bundledRadio.setDisable(disabled);
        bundledCombo.setDisable(disabled);
        updateBundledCombo();
        defaultJavaRadio.setDisable(disabled);
        customJavaRadio.setDisable(disabled);
        customJavaField.setDisable(disabled);
        updateCustomJavaField();

        javaFxHomeLabel.setDisable(disabled);
        javaFxHomeField.setDisable(disabled);
        updateJavaFxField();

        heapLabel.setDisable(disabled);
        heapField.setDisable(disabled);
        heapCombo.setDisable(disabled);

        consoleLabel.setDisable(disabled);
        consoleYesRadio.setDisable(disabled);
        consoleNoRadio.setDisable(disabled);
        iconLabel.setDisable(disabled);
        iconButton.setDisable(disabled);

        sslProtocolsLabel.setDisable(disabled);
        sslDefaultRadio.setDisable(disabled);
        sslCustomRadio.setDisable(disabled);
        sslProtocolsField.setDisable(disabled);
        updateSslProtocolsField();

        sslCiphersLabel.setDisable(disabled);
        sslCiphersDefaultRadio.setDisable(disabled);
        sslCiphersCustomRadio.setDisable(disabled);
        sslCiphersField.setDisable(disabled);
        updateSslCiphersField();

        legacyDhLabel.setDisable(disabled);
        legacyDhYesRadio.setDisable(disabled);
        legacyDhNoRadio.setDisable(disabled);
    }

    /**
     * Reads profiles from data/connections.json; a missing or unreadable file is logged and gives
     * an empty list, and a parse error keeps the profiles read before it.
     */
    private List<Connection> loadConnections() {
        List<Connection> connections = new ArrayList<>();

        String json = null;

        try {
            json = FileUtils.readFileToString(new File("data/connections.json"), "UTF-8");
        } catch (Exception e) {
            logger.error("Unable to read connections from file.", e);
        }

        if (StringUtils.isNotBlank(json)) {
            try {
                ArrayNode array = (ArrayNode) mapper.readTree(json);
                boolean defaultToJava8Bundled = bundledJre8Dir.isDirectory();

                for (Iterator it = array.elements(); it.hasNext();) {
                    ObjectNode node = (ObjectNode) it.next();

                    // Entries without javaHomeBundledValue get "Java 8" when the jre8 directory
                    // exists and "Java 17" otherwise, and are flagged for rewriting.
                    if (node.findValue("javaHomeBundledValue") == null) {
                        connectionsUpdated = true;

                        if (defaultToJava8Bundled) {
                            node.put("javaHomeBundledValue", "Java 8");
                        } else {
                            node.put("javaHomeBundledValue", "Java 17");
                        }
                    }

                    // Each node is written back to a string and read as a Connection so the value
                    // filled in above is included.
                    connections.add(mapper.readValue(mapper.writeValueAsString(node), Connection.class));
                }
            } catch (Exception e) {
                logger.error("Unable to deserialize connections from JSON.", e);
            }
        }

        // A blank icon, or one whose image fails to load, is replaced by a random icon so every
        // row can render.
        for (Connection connection : connections) {
            if (StringUtils.isBlank(connection.getIcon())) {
                connection.setIcon(randomIcon().fileName);
            }

            try {
                loadIcon(iconFor(connection.getIcon()));
            } catch (Exception e) {
                logger.error("Unable to load icon image: " + connection.getIcon(), e);
                connection.setIcon(randomIcon().fileName);
            }
        }

        return connections;
    }

    /**
     * Overwrites data/connections.json with all current rows; when serialisation fails nothing is
     * written, so the file keeps its previous content.
     */
    private void saveConnections() {
        ArrayNode array;
        String json = null;

        try {
            array = mapper.createArrayNode();

            for (Connection connection : connectionTable.getItems()) {
                array.addPOJO(connection);
            }

            json = mapper.writeValueAsString(array);
        } catch (Exception e) {
            logger.error("Unable to serialize connections to JSON.", e);
        }

        if (StringUtils.isNotBlank(json)) {
            try {
                FileUtils.writeStringToFile(new File("data/connections.json"), json, "UTF-8", false);
            } catch (Exception e) {
                logger.error("Unable to save connections to file.", e);
            }
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisible(visible);
        progressIndicator.setVisible(visible);
        cancelButton.setVisible(visible);
        statusText.setVisible(visible);
    }

    /**
     * Returns a sentinel for the two preset choices and the custom path text otherwise; profiles
     * store this value in javaHome.
     */
    private String getJavaHomeSelection() {
        if (bundledRadio.isSelected()) {
            return "BUNDLED";
        } else if (defaultJavaRadio.isSelected()) {
            return "DEFAULT";
        } else {
            return customJavaField.getText();
        }
    }

    /**
     * Creates a profile with a fresh UUID, the console and legacy DH options off, saves the list
     * and selects the new row so the form shows it.
     */
    final Connection addConnection(String name, String address, String javaHome, String javaHomeBundled, String javaFxHome, String maxHeap, String icon, boolean sslCustom, String sslProtocols, boolean sslCustomCiphers, String sslCipherSuites) {
        Connection newConnection = new Connection(UUID.randomUUID().toString(), name, address, javaHome, javaHomeBundled, javaFxHome, maxHeap, icon, false, sslCustom, sslProtocols, sslCustomCiphers, sslCipherSuites, false);
        connectionTable.getItems().add(newConnection);
        connectionTable.refresh();
        saveConnections();
        selectionModel.select(newConnection);
        saveButton.setDisable(true);
        return newConnection;
    }

    /**
     * Names are compared trimmed and case-insensitively, so " prod " matches "Prod".
     */
    final boolean connectionNameExists(String name) {
        name = StringUtils.trim(name);
        for (Connection connection : connectionTable.getItems()) {
            if (StringUtils.equalsIgnoreCase(name, connection.getName())) {
                return true;
            }
        }
        return false;
    }

    private void updateJavaHomeState() {
        if (!busy.get()) {
            updateBundledCombo();
            updateCustomJavaField();
            updateSaveButton();
        }
    }

    final void updateBundledCombo() {
        // The combo is usable only when its radio is enabled and neither of the other Java choices
        // is selected.
        bundledCombo.setDisable(bundledRadio.isDisabled() || defaultJavaRadio.isSelected() || customJavaRadio.isSelected());
    }

    final void updateCustomJavaField() {
        customJavaField.setDisable(bundledRadio.isSelected() || defaultJavaRadio.isSelected() || customJavaRadio.isDisabled());
    }

    final void updateJavaFxField() {
        // The JavaFX field follows the overall enabled state only, read from the custom Java
        // radio.
        javaFxHomeField.setDisable(customJavaRadio.isDisabled());
    }

    /**
     * Matches presets by value ignoring case, e.g. "1G" selects 1 GB; with no match the Custom
     * preset is selected, and an empty field matches Custom's empty value.
     */
    final void selectMatchingHeap() {
        String heapText = heapField.getText();
        HeapPreset found = null;
        HeapPreset custom = null;

        for (HeapPreset heap : heapCombo.getItems()) {
            if (StringUtils.equalsIgnoreCase(heap.value, heapText)) {
                found = heap;
            }

            if (StringUtils.equals(heap.label, "Custom")) {
                custom = heap;
            }
        }

        if (found != null) {
            heapCombo.getSelectionModel().select(found);
        } else if (custom != null) {
            heapCombo.getSelectionModel().select(custom);
        }
    }

    // Selects the bundled Java option whose label matches the given value
    void selectBundledJava(String value) {
        // Labels match ignoring case; with no match the current selection stays.
        BundledJava found = null;

        for (BundledJava bundled : bundledCombo.getItems()) {
            if (StringUtils.equalsIgnoreCase(bundled.label, value)) {
                found = bundled;
            }
        }

        if (found != null) {
            bundledCombo.getSelectionModel().select(found);
        }
    }

    private void updateSslProtocolsState() {
        if (!busy.get()) {
            updateSslProtocolsField();
            updateSaveButton();
        }
    }

    final void updateSslProtocolsField() {
        // The field is editable only while Custom is selected and the controls are enabled.
        sslProtocolsField.setDisable(!sslCustomRadio.isSelected() || sslCustomRadio.isDisabled());
    }

    private void updateSslCiphersState() {
        if (!busy.get()) {
            updateSslCiphersField();
            updateSaveButton();
        }
    }

    final void updateSslCiphersField() {
        sslCiphersField.setDisable(!sslCiphersCustomRadio.isSelected() || sslCiphersCustomRadio.isDisabled());
    }

    /**
     * Returns "" when the comma-separated text, split with surrounding whitespace removed, equals
     * the default protocol list element by element and in order; e.g. "a , b" splits to [a, b].
     * Any other text, including a reordered list, is returned trimmed.
     */
    final String getSslProtocols() {
        String sslProtocols = StringUtils.defaultString(sslProtocolsField.getText()).trim();
        return Arrays.equals(sslProtocols.split("\\s*,\\s*"), SslDefaults.protocols) ? "" : sslProtocols;
    }

    /**
     * Same rule as getSslProtocols, applied to the cipher suite field and the default suites.
     */
    final String getSslCipherSuites() {
        String sslCipherSuites = StringUtils.defaultString(sslCiphersField.getText()).trim();
        return Arrays.equals(sslCipherSuites.split("\\s*,\\s*"), SslDefaults.cipherSuites) ? "" : sslCipherSuites;
    }

    private static void registerIcon(ConnectionIcon icon) {
        icons.put(icon.fileName, icon);
    }

    /**
     * Unregistered names, such as files the user placed in data/icons, get an entry with both
     * flags true, so loadIcon reads them from that directory and scales them.
     */
    public static ConnectionIcon iconFor(String name) {
        ConnectionIcon entry;
        if ((entry = icons.get(name)) != null) {
            return entry;
        } else {
            return new ConnectionIcon(name, "Click here to launch the Administrator now!", true, true);
        }
    }

    /**
     * Picks uniformly from the built-ins plus the top-level files in data/icons, without recursing
     * into subdirectories; e.g. 12 built-ins and 3 files give an index from 0 to 14, since
     * Math.random() is below 1.
     */
    static ConnectionIcon randomIcon() {
        List<String> keys = new ArrayList<String>(icons.keySet());

        File iconsDir;

        if ((iconsDir = new File("data/icons")).exists() && iconsDir.isDirectory()) {
            Collection<File> files = FileUtils.listFiles(iconsDir, TrueFileFilter.TRUE, FalseFileFilter.FALSE);

            for (File file : files) {
                keys.add(file.getName());
            }
        }

        return iconFor(keys.get((int) Math.floor(Math.random() * keys.size())));
    }

    // Picks a random icon from the registered built-in icons only
    static ConnectionIcon randomBuiltInIcon() {
        List<String> keys = new ArrayList<String>(icons.keySet());
        return iconFor(keys.get((int) Math.floor(Math.random() * keys.size())));
    }

    /**
     * User icons are read from data/icons and scaled to fit 20x20 keeping the aspect ratio;
     * built-ins come from class resources at their own size. The stream is closed in finally
     * because the Image constructor has already read it, and load failures are rethrown unchecked.
     */
    public static Image loadIcon(ConnectionIcon icon) {
        InputStream input = null;

        try {
            if (icon.userFile) {
                input = new FileInputStream("data/icons/" + icon.fileName);
            } else {
                input = SolvelixClientLauncher.class.getResourceAsStream("images/" + icon.fileName);
            }

            if (icon.scaled) {
                return new Image(input, 20, 20, true, true);
            } else {
                return new Image(input);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; it always
        // throws, and callers write "throw sneakyThrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
