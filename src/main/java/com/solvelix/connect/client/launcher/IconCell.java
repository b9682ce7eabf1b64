/*
 * Renders a connection's icon name as an image with that icon's tooltip, using the launcher's
 * static iconFor and loadIcon, and turns a click into selecting that row and launching through the
 * launcher's form.
 */
package com.solvelix.connect.client.launcher;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * The icon cell of the connection table. A click on the icon selects its row and launches it.
 */
class IconCell extends TableCell<Connection, String> {

    IconCell(SolvelixClientLauncher launcher) {
        setOnMouseClicked(event -> {
            // Clicks on empty filler rows, and clicks while the launcher is busy, do nothing.
            if (!isEmpty() && !launcher.busy.get()) {
                // Selection comes first, so launchFromForm runs with this row selected.
                getTableView().getSelectionModel().select(getIndex());
                launcher.launchFromForm();
            }
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused as rows change, so an empty or null item must clear the old graphic and
        // tooltip.
        if (empty || item == null) {
            setGraphic(null);
            setTooltip(null);
        } else {
            ConnectionIcon icon = SolvelixClientLauncher.iconFor(item);
            setGraphic(new ImageView(SolvelixClientLauncher.loadIcon(icon)));
            setTooltip(new Tooltip(icon.tooltip));
        }
    }
}
