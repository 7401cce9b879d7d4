/*
 * Paints a state symbol: a rounded rectangle with corner arcs of 4, spanning the full width from y
 * + 2 to y + 14 and crossed by a header line at y + 5; the protected constructor lets subclasses
 * extend it.
 */
package galvatix.popup;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;

/**
 * Icon drawn when creating an atomic or complex state.
 */
public class StateIcon extends PopupIcon {

    static final StateIcon ICON = new StateIcon();

    protected StateIcon() {}

    @Override
    public void paintIcon(final Component c, final Graphics gg, final int x,
            final int y) {
        final Graphics2D g2 = (Graphics2D) gg;
        g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                GraphicsSettings.antialiasing);
        g2.drawRoundRect(x, y + 2, SIZE, SIZE - 4, SIZE / 4, SIZE / 4);
        g2.drawLine(x, y + 4 + 2 - 1, x + SIZE , y + 4 + 2 - 1);
    }
}
