package galvatix.transition;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import galvatix.GraphicsSettings;
import galvatix.LinePoint;
import galvatix.ModelArea;

/**
 * This class manages the connection between a transition and its textfield.
 */
class ConnectionLine extends LineS2P {

    private final ExternalTextfield FIELD;

    private static final int BORDER_PADDING = 7;

    /**
     * Instantiates this line.
     * @param field textfield
     * @param src source
     */
    ConnectionLine(ExternalTextfield field, LinePoint src) {
        // The field is both the owner and the source of this line, with a throwaway transition and
        // no model area; the line is laid out at once from src.
        super(new TempTransition(), field, src, null);
        FIELD = field;
        computePoint(src);
        setToolTipText(null);
    }

    @Override
    protected void initListener() {

    }

    /**
     * Changes the destination.
     * @param dest Line or point the Textfield ist then connected with.
     */
    void setDestination(LinePoint dest) {
        // Same destination: return early so the line is not recomputed.
        if (dest == this.dest) {
            return;
        }
        this.dest = dest;
        compute(this.dest);
    }

    /**
     * Moves this line with the parent vertex.
     */
    void moveWithParent() {
        // Keep the old end, recompute, then shift the start and the field by the end's
        // displacement so the field keeps its offset from the line.
        int x = END.x, y = END.y;
        compute(dest);
        START.x += -x + END.x;
        START.y += -y + END.y;
        FIELD.moveAlone(FIELD.getX() - x + END.x, FIELD.getY() - y + END.y);
        compute(FIELD);
    }

    /**
     * Draws the connection line.
     * @param g graphics
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                GraphicsSettings.antialiasing);
        // Lines shorter than 10 px are not drawn at all.
        if (Point2D.distance(START.x, START.y, END.x, END.y) < 10) {
            return;
        }
        // For state 2 or 3 the diagonal runs bottom-left to top-right, otherwise top-left to
        // bottom-right, inset from the bounds.
        boolean reverse = state == 2 ||
                state == 3;
        g2.setColor(Color.lightGray);
        if (reverse) {
            g2.drawLine(BORDER_PADDING - 1, getHeight() - (BORDER_PADDING - 1),
                    getWidth() - (BORDER_PADDING - 1), BORDER_PADDING - 1);
        } else {
            g2.drawLine(BORDER_PADDING - 1, BORDER_PADDING - 1,
                    getWidth() - BORDER_PADDING,
                    getHeight() - BORDER_PADDING);
        }
    }

    @Override
    public void print(Graphics g) {
        // A field with empty text prints no connection line.
        if (!FIELD.getText().isEmpty()) {
            super.print(g);
        }
    }

    @Override
    protected Line createLine(Transition transition,
            LinePoint src, LinePoint dest,
            ModelArea area) {
        return null;
    }
}
