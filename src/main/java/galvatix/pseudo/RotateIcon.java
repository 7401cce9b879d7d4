/*
 * Paints a 16 by 16 grid of dots for a popup menu icon, taking one value per grid cell from a
 * packed byte string and marking the cell only when that value is below 255. The constructor is
 * private, so the static ICON is the only instance.
 */
package galvatix.pseudo;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;
import galvatix.popup.PopupIcon;

/**
 * Provides a rotate state icon
 *
 * @param ROTATE_ICON   data to build rotate icon
 * @param CIRCLE_STROKE stroke to create specific circle end
 */
class RotateIcon extends PopupIcon {
    private static final byte[] ROTATE_ICON =
            ("````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````````1%\"!1%\"!1%\"!1%\"!56&2&B97````````````````````````````````````:W>H````````````````````````56&2````````````````````````````:W>H````````````````````````````````A9'\"````````````````````:W>H````````````````````````````````````````:W>H````````````````A)#!````````````````````````````````````````5V.4````````````````:W>H````````````````````````````-T-T````````:G:G````````1%\"!````5V.4````````````````````````````````<W^P````-T-T````56&2````````:G:G````````````````````````````````````:W>H:W>H5V.4````````````2U>(````````````````````````````````````````56&2````````````````:W>H````````````````````````````````````````````````````````````````56&2````````````````````````````````````````````````````````````````A)#!````````````````````````````````````````````````````````````````1%\"!1%\"!:W>H>H:W5V.41%\"!````````````````````````````````````````````````````````````````````````````````````````").getBytes();
    /**
     * This stroke outlines every zero-size rectangle the paint loop draws, so its width and round
     * caps set the look of each dot.
     */
    private static final BasicStroke CIRCLE_STROKE = new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    public static final RotateIcon ICON = new RotateIcon();

    private RotateIcon() {
    }

    /**
     * Paints the icon at given position on graphics component c.
     *
     * @param c the component
     * @param g the Graphics
     * @param x the x position
     * @param y the y position
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D graphics = (Graphics2D) g;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
        // Row runs from 0 to 15 and col from 1 to 16, which gives 16 by 16 cells. Pos is the
        // offset of the current cell's bytes in ROTATE_ICON.
        int row = 0, col = 1, pos = 0, size = 17, data;
        graphics.setStroke(CIRCLE_STROKE);
        graphics.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
        while (row < size - 1) {
            // Shifts bind looser than minus, so this is ((first byte - 33) << 2) | ((second byte -
            // 33) >> 4). Only the first two of each cell's four bytes are read.
            data = ROTATE_ICON[pos] - 33 << 2 | ROTATE_ICON[pos + 1] - 33 >> 4;
            pos += 4;
            if (data < 255) {
                // A rectangle of width and height 0 draws a single stroked point at the cell.
                graphics.drawRect(x + col, y + row, 0, 0);
            }
            col++;
            // After col 16 the loop wraps to col 1 of the next row, and it stops once row reaches
            // size - 1, that is 16.
            if (col == size) {
                col = 1;
                row++;
            }
        }
    }
}
