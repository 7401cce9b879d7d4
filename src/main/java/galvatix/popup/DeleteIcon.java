/*
 * Paints a red cross whose two fat diagonals span the 16-pixel icon square, available both as a
 * shared icon and as a static helper that draws on any Graphics.
 */
package galvatix.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;
import galvatix.state.State;

/**
 * Icon drawn when deleting something.
 */
public class DeleteIcon extends PopupIcon {

    public static final DeleteIcon ICON = new DeleteIcon();

    private DeleteIcon() {}

    /**
     * The antialiasing hint, colour and stroke set here stay on the passed Graphics after the
     * method returns.
     */
    public static void paintCross(Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                GraphicsSettings.antialiasing);
        g2.setColor(Color.RED);
        g2.setStroke(State.FAT);
        g2.drawLine(x, y, x + SIZE, y + SIZE);
        g2.drawLine(x, y + SIZE, x + SIZE, y);
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x,
            final int y) {
        paintCross(g, x, y);
    }
}
