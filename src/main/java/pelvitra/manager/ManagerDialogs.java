/*
 * Builds the parts of the Manager's dialogs. create makes a dialog that is owned by a window when
 * one is given and is styled with the given stylesheet and the manager-dialog class. text and
 * scroll make read-only text areas and vertical-only scroll panes that callers place in that
 * dialog's pane.
 */
package pelvitra.manager;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/** The Manager's dialogs: owned by its window and styled with its stylesheet. */
final class ManagerDialogs {
    private ManagerDialogs() {}

    static Dialog<ButtonType> create(Window owner, String stylesheet, String title, String heading) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // A null owner leaves the dialog unowned instead of failing.
        if (owner != null) dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(heading);
        dialog.getDialogPane().getStylesheets().add(stylesheet);
        dialog.getDialogPane().getStyleClass().add("manager-dialog");
        return dialog;
    }

    /** Read-only text; prose wraps, diagnostics keep their lines. */
    static TextArea text(String value, boolean wrap) {
        TextArea text = new TextArea(value);
        text.setEditable(false);
        text.setWrapText(wrap);
        // Wrapped prose gets a smaller area (48 columns by 10 rows) than unwrapped diagnostics (80
        // by 20), which keep long lines and so need the width.
        text.setPrefColumnCount(wrap ? 48 : 80);
        text.setPrefRowCount(wrap ? 10 : 20);
        text.getStyleClass().add("dialog-text");
        return text;
    }

    static ScrollPane scroll(Node content) {
        ScrollPane scroll = new ScrollPane(content);
        // Fitting to the width with the horizontal bar off makes wrapped content reflow to the
        // viewport instead of scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("dialog-scroll");
        return scroll;
    }
}
