/*
 * Point-to-point line of a link that paints itself dotted and keeps every line it creates of the
 * same dotted kind, whether split off at an inserted vertex or made by createLine.
 */
package galvatix.comment;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import galvatix.LinePoint;
import galvatix.ModelArea;
import galvatix.transition.Line;
import galvatix.transition.LineP2P;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;

/**
 * Dotted Line being drawn from points to points.
 */
public class DottedLineP2P extends LineP2P {

    public DottedLineP2P(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        super(transition, src, dest, area);
    }

    @Override
    protected LineP2P getInsertedLineP2P(Vertex vertex) {
        // The split-off piece runs from the inserted vertex to this line's end.
        return new DottedLineP2P(transition, vertex, dest, MODELAREA);
    }

    @Override
    public void paint(Graphics g) {
        paintDottedLine(this, g);
    }

    @Override
    protected boolean moveSrc(MouseEvent e) {
        // Answers false for any mouse event instead of using the base handling.
        return false;
    }

    @Override
    protected Line createLine(Transition transition, LinePoint src, LinePoint dest, ModelArea area) {
        return new DottedLineP2P(transition, src, dest, area);
    }

}
