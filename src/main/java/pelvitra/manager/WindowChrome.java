/*
 * Supplies the title-bar behaviour of an undecorated stage: its buttons, moving by a header node,
 * and resizing through scene event filters. Maximised state lives only in the stage's properties
 * map under RESTORE_BOUNDS, whose value is the bounds to restore. Dragging and resizing both read
 * that key and stand down while the window is maximised, and the maximise glyph listens to the
 * same map. controls and draggable take a Supplier, so the stage is fetched when an event fires
 * rather than when the chrome is built.
 */
package pelvitra.manager;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * The title bar of an undecorated window: minimise, maximise and close buttons, moving by the
 * header, and resizing from the window's edges.
 */
final class WindowChrome {
    /**
     * Width in pixels of the band along each scene edge where the pointer starts a resize instead
     * of reaching the content.
     */
    private static final double EDGE = 6;
    /**
     * Properties key whose presence means the stage is maximised; its value is the Rectangle2D the
     * stage had before maximising.
     */
    private static final String RESTORE_BOUNDS = "pelvitra.restoreBounds";

    private WindowChrome() {}

    /**
     * Each handler calls stage.get() when it fires, and the glyph listener is attached through
     * runLater, so the supplier only has to return a stage once the current FX pulse has passed.
     */
    static Node controls(Supplier<Stage> stage, Runnable close, boolean maximizable) {
        Button minimise = button("\u2014", "Minimise");
        minimise.setOnAction(event -> stage.get().setIconified(true));
        Button maximise = button("\u25a1", "Maximise");
        maximise.setOnAction(event -> toggleMaximised(stage.get()));
        // The glyph follows the stage, which a double-click on the header maximises too.
        Platform.runLater(() -> stage.get().getProperties().addListener((MapChangeListener<Object, Object>) change ->
                maximise.setText(maximised(stage.get()) ? "\u2750" : "\u25a1")));
        Button closer = button("\u2715", "Close");
        closer.getStyleClass().add("window-close");
        closer.setOnAction(event -> close.run());
        // When maximizable is false, the maximise button is still built and listened to but is
        // left out of the box.
        HBox box = maximizable ? new HBox(minimise, maximise, closer) : new HBox(minimise, closer);
        box.setAlignment(Pos.TOP_RIGHT);
        box.getStyleClass().add("window-controls");
        return box;
    }

    static void draggable(Node node, Supplier<Stage> stage, boolean maximizeOnDoubleClick) {
        // Pointer position relative to the stage's top-left corner, taken on press so the same
        // point stays under the pointer; a press at screen (500, 300) on a stage at (400, 280)
        // stores (100, 20).
        double[] offset = new double[2];
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            offset[0] = event.getScreenX() - stage.get().getX();
            offset[1] = event.getScreenY() - stage.get().getY();
        });
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            // Only primary-button drags move the window, and a maximised window is not moved,
            // since it holds the screen's visual bounds until it is restored.
            if (event.getButton() != MouseButton.PRIMARY || maximised(stage.get())) return;
            stage.get().setX(event.getScreenX() - offset[0]);
            stage.get().setY(event.getScreenY() - offset[1]);
        });
        // A primary double-click toggles maximising, and its change to the properties map also
        // updates the maximise glyph.
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (maximizeOnDoubleClick && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                toggleMaximised(stage.get());
            }
        });
    }

    /** Resizes from the edges and corners, never below the stage's minimum size. */
    static void resizable(Stage stage, Scene scene) {
        // [0] horizontal edge (-1 left, 1 right), [1] vertical edge (-1 top, 1 bottom), then the
        // pointer and the window bounds at the press.
        double[] drag = new double[8];
        // Filters on the scene see every mouse event before any node does, so the edge band is
        // checked ahead of the content.
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
            int[] edge = edge(scene, event);
            scene.setCursor(cursor(edge[0], edge[1]));
        });
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            int[] edge = edge(scene, event);
            // A maximised window records no edge, so no resize begins and the press reaches the
            // content as usual.
            drag[0] = maximised(stage) ? 0 : edge[0];
            drag[1] = maximised(stage) ? 0 : edge[1];
            drag[2] = event.getScreenX();
            drag[3] = event.getScreenY();
            drag[4] = stage.getX();
            drag[5] = stage.getY();
            drag[6] = stage.getWidth();
            drag[7] = stage.getHeight();
            // Consuming a press on an edge keeps the nodes beneath, a draggable header included,
            // from reacting to it as well.
            if (drag[0] != 0 || drag[1] != 0) event.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            // A drag that began away from the edges is left unconsumed, so header dragging and
            // content still get it.
            if (drag[0] == 0 && drag[1] == 0) return;
            event.consume();
            // The edge's sign turns pointer motion into growth: dragging the left edge 30 pixels
            // left gives -1 × -30, so the width grows by 30. The minimum size stops shrinking.
            double width = Math.max(stage.getMinWidth(), drag[6] + drag[0] * (event.getScreenX() - drag[2]));
            double height = Math.max(stage.getMinHeight(), drag[7] + drag[1] * (event.getScreenY() - drag[3]));
            // JavaFX on GTK drops a resize that comes with a move unless both sizes are passed, so
            // on the left and top edges the size that stays is passed again, a fraction of a
            // pixel apart.
            if (drag[0] < 0 || drag[1] < 0) {
                // The unchanged size alternates between drag[6] - 0.25 and drag[6], depending on
                // whether the stage still has its press size, so each call passes a value that
                // differs from the current one.
                if (drag[0] == 0) width = stage.getWidth() == drag[6] ? drag[6] - 0.25 : drag[6];
                if (drag[1] == 0) height = stage.getHeight() == drag[7] ? drag[7] - 0.25 : drag[7];
            }
            stage.setWidth(width);
            stage.setHeight(height);
            // On the left and top edges the opposite side stays fixed because the origin moves by
            // the clamped size change: x 100, width 800 and new width 830 give x 70.
            if (drag[0] < 0) stage.setX(drag[4] + drag[6] - width);
            if (drag[1] < 0) stage.setY(drag[5] + drag[7] - height);
        });
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            // The release is consumed only if a resize was under way, and the edges are then
            // cleared so the next drag starts fresh.
            if (drag[0] != 0 || drag[1] != 0) event.consume();
            drag[0] = 0;
            drag[1] = 0;
        });
    }

    private static int[] edge(Scene scene, MouseEvent event) {
        // Less than EDGE from the left or top gives -1, and within EDGE of the right or bottom
        // gives 1; a point at (3, 3) is therefore the top-left corner (-1, -1).
        int horizontal = event.getSceneX() < EDGE ? -1 : event.getSceneX() > scene.getWidth() - EDGE ? 1 : 0;
        int vertical = event.getSceneY() < EDGE ? -1 : event.getSceneY() > scene.getHeight() - EDGE ? 1 : 0;
        return new int[] {horizontal, vertical};
    }

    private static Cursor cursor(int horizontal, int vertical) {
        if (horizontal == 0 && vertical == 0) return Cursor.DEFAULT;
        if (horizontal == 0) return vertical < 0 ? Cursor.N_RESIZE : Cursor.S_RESIZE;
        if (vertical == 0) return horizontal < 0 ? Cursor.W_RESIZE : Cursor.E_RESIZE;
        if (horizontal < 0) return vertical < 0 ? Cursor.NW_RESIZE : Cursor.SW_RESIZE;
        return vertical < 0 ? Cursor.NE_RESIZE : Cursor.SE_RESIZE;
    }

    private static Button button(String text, String name) {
        Button button = new Button(text);
        button.getStyleClass().add("window-button");
        button.setAccessibleText(name);
        // Left out of focus traversal, so keyboard focus stays in the window's content instead of
        // landing on the title-bar buttons.
        button.setFocusTraversable(false);
        return button;
    }

    private static boolean maximised(Stage stage) {
        return stage.getProperties().get(RESTORE_BOUNDS) != null;
    }

    /**
     * An undecorated window is maximised to the visual bounds of its screen by hand, so the task
     * bar stays visible; the earlier bounds come back on restore.
     */
    private static void toggleMaximised(Stage stage) {
        // Removing the key both returns the saved bounds and marks the stage as no longer
        // maximised, and the map change refreshes the glyph.
        if (stage.getProperties().remove(RESTORE_BOUNDS) instanceof Rectangle2D bounds) {
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
            return;
        }
        // The current bounds are stored before the move so that restore can return to them. The
        // target is the first screen that meets those bounds, or the primary screen when none
        // does, and its visual bounds are used.
        stage.getProperties().put(RESTORE_BOUNDS, new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()));
        Rectangle2D screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())
                .stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
        stage.setX(screen.getMinX());
        stage.setY(screen.getMinY());
        stage.setWidth(screen.getWidth());
        stage.setHeight(screen.getHeight());
    }
}
