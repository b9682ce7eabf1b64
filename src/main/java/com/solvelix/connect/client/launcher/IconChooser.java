/*
 * Lays out one button per icon in a wrapping pane: the given map's values first, then one for each
 * regular file in data/icons at construction time. Pressing a button sets its file name as the
 * result and closes; Cancel goes through the converter, which yields null.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/**
 * The icon chooser: a button for each built-in icon and each file in data/icons. The result is the
 * picked icon's name, or null when cancelled.
 */
class IconChooser extends Dialog<String> {

    IconChooser(Stage owner, Map<String, ConnectionIcon> icons) {
        initOwner(owner);
        setTitle("Choose Icon");
        setHeaderText("Choose an icon for this connection:");

        List<ConnectionIcon> choices = new ArrayList<>(icons.values());
        // listFiles returns null when data/icons is missing or unreadable, so the chooser then
        // shows only the given icons.
        File[] files = new File("data/icons").listFiles(File::isFile);

        if (files != null) {
            for (File file : files) {
                // A user file is looked up by its file name, the same way a stored icon name is.
                choices.add(SolvelixClientLauncher.iconFor(file.getName()));
            }
        }

        FlowPane pane = new FlowPane(6, 6);
        // Rows wrap at about 300 pixels, with 6-pixel gaps between buttons.
        pane.setPrefWrapLength(300);

        for (ConnectionIcon icon : choices) {
            Button button = new Button(null, new ImageView(SolvelixClientLauncher.loadIcon(icon)));
            button.setTooltip(new Tooltip(icon.fileName));
            button.setOnAction(event -> {
                // The result is the file name, which the button's tooltip also shows instead of
                // the icon's own tooltip text.
                setResult(icon.fileName);
                close();
            });
            pane.getChildren().add(button);
        }

        getDialogPane().setContent(pane);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Cancel is the only dialog button, so the converter returns null for it; a picked icon
        // sets the result directly.
        setResultConverter(buttonType -> null);
    }
}
