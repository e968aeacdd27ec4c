/*
 * Lets a window be resized by dragging any edge or corner of its scene. Mouse movement only
 * updates the cursor. A press records which edges were hit and snapshots the pointer and stage
 * geometry. Each drag event then recomputes size and position from that snapshot, and release ends
 * the drag. The drag state is static, so it is shared by every stage passed in.
 */
package fr.obnorio.launcher.ui;

import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class WindowResizeHelper {

    // Taille de la zone invisible de détection des bords (en pixels)
    private static final int BORDER = 6;

    // Variables d'état du drag
    private static boolean dragging    = false;
    /**
     * Each edge is tested on its own, so a press in a corner sets two flags.
     */
    private static boolean dragLeft    = false;
    private static boolean dragRight   = false;
    private static boolean dragTop     = false;
    private static boolean dragBottom  = false;
    /**
     * Drags are measured against these press-time values, not the previous event, so small
     * rounding errors do not accumulate.
     */
    private static double  startX, startY, startStageX, startStageY, startWidth, startHeight;

    public static void makeResizable(Stage stage, Scene scene) {

        // ── Détection de la zone + changement du curseur ──────────────────
        scene.setOnMouseMoved(e -> {
            double x = e.getSceneX();
            double y = e.getSceneY();
            double w = scene.getWidth();
            double h = scene.getHeight();

            boolean left   = x < BORDER;
            boolean right  = x > w - BORDER;
            boolean top    = y < BORDER;
            boolean bottom = y > h - BORDER;

            // Corners are tested before single edges so they get a diagonal cursor; top-left and
            // bottom-right share one diagonal, top-right and bottom-left the other.
            if      (left  && top)    scene.setCursor(Cursor.NW_RESIZE);
            else if (right && top)    scene.setCursor(Cursor.NE_RESIZE);
            else if (right && bottom) scene.setCursor(Cursor.NW_RESIZE);
            else if (left  && bottom) scene.setCursor(Cursor.NE_RESIZE);
            else if (left  || right)  scene.setCursor(Cursor.H_RESIZE);
            else if (top   || bottom) scene.setCursor(Cursor.V_RESIZE);
            else                      scene.setCursor(Cursor.DEFAULT);
        });

        // ── Mousedown : on détecte si on est sur un bord ──────────────────
        scene.setOnMousePressed(e -> {
            double x = e.getSceneX();
            double y = e.getSceneY();
            double w = scene.getWidth();
            double h = scene.getHeight();

            dragLeft   = x < BORDER;
            dragRight  = x > w - BORDER;
            dragTop    = y < BORDER;
            dragBottom = y > h - BORDER;
            // A press away from every edge leaves dragging false, so the drag handler ignores it.
            dragging   = dragLeft || dragRight || dragTop || dragBottom;

            // Screen coordinates are used because scene coordinates shift when the stage moves
            // during a left or top resize.
            startX      = e.getScreenX();
            startY      = e.getScreenY();
            startStageX = stage.getX();
            startStageY = stage.getY();
            startWidth  = stage.getWidth();
            startHeight = stage.getHeight();
        });

        // ── Drag : on redimensionne ───────────────────────────────────────
        scene.setOnMouseDragged(e -> {
            if (!dragging) return;

            double dx = e.getScreenX() - startX;
            double dy = e.getScreenY() - startY;

            if (dragRight) {
                stage.setWidth(Math.max(stage.getMinWidth(), startWidth + dx));
            }
            if (dragBottom) {
                stage.setHeight(Math.max(stage.getMinHeight(), startHeight + dy));
            }
            if (dragLeft) {
                // Moving the left edge by dx changes the width by -dx, and x moves by the same
                // amount so the right edge stays put: for a width of 800 at x 100 and dx = -50,
                // the width becomes 850 and x becomes 50. Once the width is clamped at the
                // minimum, x stops moving too.
                double newWidth = Math.max(stage.getMinWidth(), startWidth - dx);
                stage.setX(startStageX + (startWidth - newWidth));
                stage.setWidth(newWidth);
            }
            if (dragTop) {
                double newHeight = Math.max(stage.getMinHeight(), startHeight - dy);
                // Same as the left edge: the bottom edge stays fixed while the top moves.
                stage.setY(startStageY + (startHeight - newHeight));
                stage.setHeight(newHeight);
            }
        });

        // ── Mouseup : on arrête le drag ───────────────────────────────────
        scene.setOnMouseReleased(e -> dragging = false);
    }
}
