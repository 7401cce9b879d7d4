/*
 * Paints a right-pointing arrow: a shaft along y + 8 across the full 16-pixel width, and two head
 * strokes from (x + 12, y + 4) and (x + 12, y + 12) that meet at the tip (x + 16, y + 8).
 */
package galvatix.popup;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;

/**
 * Arrow for creating new transitions.
 */
public class TransitionIcon extends PopupIcon {

    public static final TransitionIcon ICON = new TransitionIcon();

    protected TransitionIcon() {}

    @Override
    public void paintIcon(final Component c, final Graphics gg, final int x,
            final int y) {
        Graphics2D g2 = (Graphics2D) gg;
        g2.setColor(GraphicsSettings.DEFAULT_ICON_FOREGROUND);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                GraphicsSettings.antialiasing);
        g2.drawLine(x, y + 8, x + SIZE , y + 8);
        g2.drawLine(x + 12, y + 4, x + SIZE , y + 8);
        g2.drawLine(x + 12, y + SIZE - 4, x + SIZE , y + 8);
    }
}
